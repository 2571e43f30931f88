/*
 * Dispatches requests by substrings of the request URI. Map-cache server requests go down the
 * chain; when the query asks for get_cache_status, the downstream output is captured, its closing
 * tag rewritten, and the result written out. Image and template requests are served from folders
 * on disk through FileIOUtil and never reach the chain, and any other URI returns without calling
 * the chain. The image and template folders are resolved lazily on first use from server-wide
 * settings, and doFilter does nothing while config is null, before init or after destroy.
 */
package oracle.lbs.util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;

/**
 * Intercept all MapViewer Server requests and process the request, according to the following rules:
 * <ol>
 *   <li> handle map tile layer requests and repackage get_cache_status response; </li>
 *   <li> handle map image requests, to display the map images in image file format in url context path + "/images/";</li>
 *   <li> handle template files requests, for JavaScript client APIs in url context path + "/templates/".</li>
 * </ol>
 */
public class LBSResourceFilter implements Filter {

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

  /**
   * Set by init and cleared by destroy; doFilter uses it as the started flag.
   */
  FilterConfig config = null;
  /**
   * Resolved on the first image request from RealWorker's config and kept with a trailing
   * separator, so later paths can simply be appended.
   */
  String saveImagesAt = null;
  String templatesRootFolder = null;
  /**
   * Stays -1 unless the expires init parameter parses as an integer; passed unchanged to
   * FileIOUtil.streamFile.
   */
  int expires = -1; // hours

  public void init(FilterConfig filterConfig) throws ServletException {
    this.config = filterConfig;
    // "12" sets 12 hours; "abc" throws NumberFormatException, which is caught and logged, leaving
    // -1.
    String _expires = config.getInitParameter("expires");
    if (_expires != null) {
      try {
        this.expires = Integer.parseInt(_expires);
        log.info("Browser cached resource images expire after " + this.expires +
                  " hours.");
      } catch (Exception ex) {
        log.warning("Invalid expires init parameter: " + _expires);
      }
    }
    log.info("*** MapViewer resource filter started. ***");
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
                                                                                                    ServletException {
    if (this.config == null)
      return;

    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse res = (HttpServletResponse)response;
    String ctxPath = req.getContextPath();
    String imageFlag = ctxPath + "/images/";
    String templateFlag = ctxPath + "/templates/";
    String mcsFlag = ctxPath + "/mcserver"; // also matches sub-paths of /mcserver
    String requestUri = req.getRequestURI();

    // Checks run in this order with indexOf, so a URI containing the mcserver prefix is treated as
    // a tile request even if it also contains /images/.
    if (requestUri.indexOf(mcsFlag) >= 0) {
      handleTileLayerRequest(request, response, filterChain);
    } else if (requestUri.indexOf(imageFlag) >= 0) {
      streamImage(req, res);
    } else if (requestUri.indexOf(templateFlag) >= 0) {
      streamTemplateFile(req, res);
    } else {
      /* other requests are not handled by this filter */
      return;
    }

  }

  private void handleTileLayerRequest(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException,
                                                                                                                        ServletException {
    String qs = ((HttpServletRequest)request).getQueryString();
    if (qs != null && qs.indexOf("xml_request") >= 0) {
      // Only query strings containing both xml_request and get_cache_status are captured; all
      // others pass through unchanged.
      if (qs.indexOf("get_cache_status") > 0) {
        // The real writer is taken before the chain runs against the wrapper, and the code treats
        // wrapper.toString() as the text the downstream servlet wrote.
        PrintWriter out = response.getWriter();
        CharResponseWrapper wrapper =
          new CharResponseWrapper((HttpServletResponse)response);
        filterChain.doFilter(request, wrapper);

        String origResponse = wrapper.toString();
        if (origResponse.indexOf("<tile_server_status>") >= 0) {
          CharArrayWriter caw = new CharArrayWriter();
          // Cuts one character before the closing tag and writes a fresh newline plus the tag,
          // dropping whatever followed it: "...<a/>\n</tile_server_status>" becomes "...<a/>"
          // followed by "\n</tile_server_status>".
          caw.write(origResponse.substring(0,
                                           origResponse.indexOf("</tile_server_status>") -
                                           1));
          caw.write("\n" + "</tile_server_status>");
          // The length is counted in bytes of the response's character encoding, so multi-byte
          // characters are sized correctly.
          response.setContentLength(caw.toString().getBytes(response.getCharacterEncoding()).length);
          out.write(caw.toString());
        } else {
          out.write(origResponse);
        }
        out.close();
      } else {
        //tile layer request
        filterChain.doFilter(request, response);
      }
    } else {
      filterChain.doFilter(request, response);
    }
  }

  private void streamImage(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    if (this.saveImagesAt == null) {
      // Returns with nothing written while the server configuration is not loaded; the field stays
      // null, so a later request tries again.
      if (RealWorker.getConfig() == null)
        return; // server not yet initialized
      saveImagesAt = RealWorker.getConfig().saveImagesAt;
      if (this.saveImagesAt != null &&
          !saveImagesAt.endsWith(File.separator)) {
        saveImagesAt = saveImagesAt + File.separator; // make sure we have a /
      }
    }

    // With context "/mv" and URI "/mv/images/a/b.png" this leaves "a/b.png", which is appended to
    // the image folder.
    String mypath =
      req.getRequestURI().substring((req.getContextPath() + "/images/").length());
    log.finest("path=" + mypath);
    String file = saveImagesAt + mypath;
    File f = new File(file);
    // Outside-folder paths such as "../x" and missing files both get 404, so the two cases look
    // the same to the client.
    if (!isUnderFolder(saveImagesAt, f) || !f.exists()) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // try to get the content type from servlet context first
    String ctype =
      config.getServletContext().getMimeType(file);
    // otherwise derive it from the file extension
    if (ctype == null) {
      ctype = this.getImageCType(mypath);
    }

    FileIOUtil.streamFile(res, file, this.expires, ctype, false);
  }

  private void streamTemplateFile(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    if (this.templatesRootFolder == null) {
      if (ServerInitListener.getTemplatesFolder() == null)
        return; // server not yet initialized
      templatesRootFolder = ServerInitListener.getTemplatesFolder();
    }

    // No separator is added to the templates folder, so the relative path is concatenated directly
    // onto it.
    String mypath =
      req.getRequestURI().substring((req.getContextPath() + "/templates/").length());
    log.finest("path=" + mypath);
    String file = templatesRootFolder + mypath;
    File f = new File(file);
    if (!isUnderFolder(templatesRootFolder, f) || !f.exists()) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // Every non-image template, including scripts and markup, is served as UTF-8 plain text.
    String ctype = "text/plain; charset=UTF-8";
    String _file = file.toLowerCase();
    boolean isImage = false;
    if (_file.endsWith(".png") || _file.endsWith(".gif") ||
        _file.endsWith(".jpg") || _file.endsWith(".jpeg")) {
      isImage = true;
      ctype = getImageCType(_file);
    }
    boolean gzip = false;
    String ae = req.getHeader("accept-encoding");
    // Only non-image files are gzipped, and only when Accept-Encoding contains "gzip" in any
    // letter case.
    if (!isImage && ae != null && ae.toLowerCase().indexOf("gzip") >= 0) {
      gzip = true;
    }
    FileIOUtil.streamFile(res, file, this.expires, ctype, gzip);
  }

  /**
   * Canonical paths resolve "..", "." and symbolic links before comparing. The prefix ends with a
   * separator, so "/data/img2/x" is not taken as inside "/data/img". A null or empty folder means
   * the current directory.
   */
  private static boolean isUnderFolder(String folder, File f) throws IOException {
    File base = new File(folder == null || folder.isEmpty() ? "." : folder);
    String basePath = base.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    String filePath = f.getCanonicalPath();
    return filePath.startsWith(prefix);
  }

  /**
   * Maps the lower-cased extension, so "MAP.PNG" gives image/png; unknown extensions give
   * application/octet-stream.
   */
  private String getImageCType(String mypath) {
    String ctype = null;
    mypath = mypath.toLowerCase();
    if (mypath.endsWith(".png"))
      ctype = "image/png";
    else if (mypath.endsWith(".gif"))
      ctype = "image/gif";
    else if (mypath.endsWith(".jpeg") || mypath.endsWith(".jpg"))
      ctype = "image/jpeg";
    else if (mypath.endsWith(".svg") || mypath.endsWith(".svgz"))
      ctype = "image/svg+xml";
    else if (mypath.endsWith(".pdf"))
      ctype = "application/pdf";
    else if (mypath.endsWith(".tif") || mypath.endsWith(".tiff"))
      ctype = "image/tiff";
    else
      ctype = "application/octet-stream";
    return ctype;
  }

  /**
   * Later doFilter calls then return at once.
   */
  public void destroy() {
    this.config = null;
  }
}
