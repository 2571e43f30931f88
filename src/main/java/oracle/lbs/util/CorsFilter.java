/*
 * Sorts each HTTP request into a CORS category from its Origin header, method and content type,
 * then answers it. Simple and actual requests get the origin echoed in Access-Control-Allow-Origin
 * and continue down the chain. Preflight requests are answered here with allow headers and never
 * reach the chain. Requests without an Origin pass through untouched, and rejected ones end with
 * 403 or 400 and an emptied buffer. init has to run first, because it fills the method, header and
 * content-type sets that classification and the handlers read; after init those sets are only
 * read.
 */
package oracle.lbs.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.mapviewer.share.util.LogFactory;

public final class CorsFilter implements Filter {

  private static final Logger log =
    LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

  /**
   * Result of getRequestType; doFilter maps INVALID_CORS to 403 Forbidden and INVALID_REQ to 400
   * Bad Request.
   */
  public enum RequestType {
    SIMPLE,
    ACTUAL,
    PRE_FLIGHT,
    NOT_CORS,
    INVALID_CORS,
    INVALID_REQ
  }

  /**
   * Fixed at true, so Access-Control-Allow-Credentials is sent whenever the Origin is listed in
   * allowedOrigins.
   */
  private final boolean supportsCredentials = true;
  /**
   * Sent as Access-Control-Max-Age in seconds: 30 * 60 = 1800.
   */
  private final long preflightExpTime = 30 * 60L; // 30 min
  private final boolean anyOriginAllowed = true;

  /**
   * Matched exactly and case-sensitively against the raw Origin header; it decides only the
   * credentials header, not whether the origin is accepted.
   */
  private final Collection<String> allowedOrigins;
  private final Collection<String> allowedHttpMethods;
  private final Collection<String> allowedHttpHeaders;
  /**
   * Every method the filter recognizes at all; only the GET and POST subset in allowedHttpMethods
   * may proceed. Both sets match case-sensitively, so "get" is not recognized.
   */
  private final Collection<String> httpMethods;
  /**
   * Compared with the whole lower-cased, trimmed Content-Type, so "text/plain; charset=UTF-8" does
   * not match and such a POST stays ACTUAL.
   */
  private final Collection<String> contentTypeValues;
  /**
   * Sent verbatim as Access-Control-Allow-Headers; it lists the same six names that init adds to
   * allowedHttpHeaders, so the two must change together.
   */
  private final String HTTP_HEADERS_STR =
    "Origin,Accept,X-Requested-With,Content-Type," + "Access-Control-Request-Method,Access-Control-Request-Headers";

  public CorsFilter() {
    allowedOrigins = new HashSet<String>();
    allowedHttpMethods = new HashSet<String>();
    // Case-insensitive ordering lets a browser's "content-type" in Access-Control-Request-Headers
    // match "Content-Type".
    allowedHttpHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    httpMethods = new HashSet<String>();
    contentTypeValues = new HashSet<String>();
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
                throws IOException, ServletException {

    if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse))
      throw new ServletException("Only HTTP requests are allowed.");
      HttpServletRequest request = (HttpServletRequest)servletRequest;
      HttpServletResponse response = (HttpServletResponse)servletResponse;

      // Classification happens before any handler, so each request takes exactly one branch below.
      CorsFilter.RequestType requestType = getRequestType(request);
      switch (requestType) {

      case SIMPLE:
      case ACTUAL:
        // handles both simple and actual cors requests
        handleSimpleAndActualCORS(request, response, filterChain);
        break;

      case PRE_FLIGHT:
        // The chain is not called here, so the downstream servlet never sees a preflight.
        handlePreflightCORS(request, response);
        break;

      case NOT_CORS:
        handleNonCORS(request, response, filterChain);
        break;

      /* handles invalid origin and invalid headers */
      case INVALID_CORS:
        handleInvalidCORS(request, response);
        break;

      case INVALID_REQ:
        handleInvalidRequest(response);
        break;

      default:
        handleInvalidRequest(response);
        break;
      }
  }

  public void init(FilterConfig filterConfig) throws ServletException {
    /* origins whose requests may carry credentials (init parameter, comma-separated) */
    String origins = filterConfig.getInitParameter("allowedOrigins");
    if (origins != null)
      for (String origin : origins.split(","))
        if (!origin.trim().isEmpty())
          allowedOrigins.add(origin.trim());
    /* allowed HTTP methods and headers, known HTTP methods and simple content types */
     allowedHttpMethods.add("GET");
     allowedHttpMethods.add("POST");
     allowedHttpHeaders.add("Origin");
     allowedHttpHeaders.add("Accept");
     allowedHttpHeaders.add("X-Requested-With");
     allowedHttpHeaders.add("Content-Type");
     allowedHttpHeaders.add("Access-Control-Request-Method");
     allowedHttpHeaders.add("Access-Control-Request-Headers");

     httpMethods.add("GET");
     httpMethods.add("POST");
     httpMethods.add("HEAD");
     httpMethods.add("OPTIONS");
     httpMethods.add("PUT");
     httpMethods.add("DELETE");
     httpMethods.add("TRACE");
     httpMethods.add("CONNECT");

     contentTypeValues.add("application/x-www-form-urlencoded");
     contentTypeValues.add("multipart/form-data");
     contentTypeValues.add("text/plain");
  }

  private RequestType getRequestType(HttpServletRequest request) {
    RequestType requestType = RequestType.INVALID_REQ;
    if (request != null) {
      String originHeader = request.getHeader("Origin");
      if (originHeader != null) {
        if (originHeader.isEmpty()) {
          requestType = RequestType.INVALID_CORS;
          log.log(Level.INFO, "Invalid CORS request with empty origin.");
        } else if (!isValidOrigin(originHeader)) {
          requestType = RequestType.INVALID_CORS;
          log.log(Level.INFO, "Invalid CORS request with invalid origin:{0}",
                  originHeader);
        } else {
          String method = request.getMethod();
          if (method != null && httpMethods.contains(method)) {

            if ("OPTIONS".equals(method)) {
              String preFlightHeader =
                request.getHeader("Access-Control-Request-Method");
              if (preFlightHeader != null && !preFlightHeader.isEmpty()) {
                requestType =
                    RequestType.PRE_FLIGHT;
              } else if (preFlightHeader != null &&
                         preFlightHeader.isEmpty()) {
                requestType = RequestType.INVALID_CORS;
                log
                    .log(Level.INFO,
                         "Invalid CORS request with empty pre-flight header.");
              } else {
                // OPTIONS with an Origin but no Access-Control-Request-Method is classed ACTUAL;
                // handleSimpleAndActualCORS then answers 403 because OPTIONS is not in
                // allowedHttpMethods.
                requestType =
                    RequestType.ACTUAL;
              }

            } else if ("GET".equals(method)) {
              requestType = RequestType.SIMPLE;
            } else if ("POST".equals(method)) {
              requestType = RequestType.ACTUAL;
              String contentType = request.getContentType();
              if (contentType != null) {
                contentType =
                    contentType.toLowerCase().trim();
                if (contentTypeValues.contains(contentType)) {
                  requestType = RequestType.SIMPLE;
                }
              }

            } else {
              // HEAD, PUT, DELETE, TRACE and CONNECT reach here and keep INVALID_REQ, giving a
              // 400.
              log.log(Level.INFO,
                      "Invalid request received. Origin={0}; Method={1}",
                      new Object[] { originHeader, method });
            }
          } else {
            log.log(Level.INFO,
                    "Invalid request received. HTTP Method not valid: {0}",
                    method);
          }

        }
      } else {
        requestType = RequestType.NOT_CORS;
      }
    } else {
      log.log(Level.INFO, "Invalid request received. Request is null.");
    }
    return requestType;
  }

  /* checks if an URI is valid */
  private static boolean isValidOrigin(String origin) {
    if (origin.contains("%"))
      return false;
    URI originURI;
    try {
      originURI = new URI(origin);
    } catch (URISyntaxException e) {
      return false;
    }
    // If scheme for the URI is null, it is not absolute
    return originURI.getScheme() != null;
  }


  /**
   * Echoes the request's Origin rather than "*", so every origin that passed isValidOrigin is
   * allowed; allowedOrigins gates only credentials. Headers are added before the chain runs, so
   * they are set before downstream code can commit the response.
   */
  private void handleSimpleAndActualCORS(HttpServletRequest request,
                                         HttpServletResponse response,
                                         FilterChain filterChain) throws IOException,
                                                                         ServletException {
    String origin = request.getHeader("Origin");
    String httpMethod = request.getMethod();

    if (!allowedHttpMethods.contains(httpMethod)) {
      // HTTP method already varified, but this is an extra check I guess
      handleInvalidCORS(request, response);
      log.log(Level.INFO,
              "Invalid CORS request. HTTP method not allowed: {0}",
              httpMethod);
      return;
    }

    response.addHeader("Access-Control-Allow-Origin", origin);

    if (supportsCredentials && allowedOrigins.contains(origin))
      response.addHeader("Access-Control-Allow-Credentials", "true");

    filterChain.doFilter(request, response);
  }


  /**
   * Runs three checks in order, any failure ending in 403 with nothing else written: the requested
   * method must be a known method after trimming, must be GET or POST, and every requested header
   * must be allowed. Only then are the allow headers added; the response goes back with its
   * default status and an empty body.
   */
  private void handlePreflightCORS(HttpServletRequest request,
                                   HttpServletResponse response) throws IOException,
                                                                        ServletException {
    String origin = request.getHeader("Origin");
    String accessControlRequestMethod =
      request.getHeader("Access-Control-Request-Method");
    // Trimming happens after the null check; " PUT " trims to "PUT", passes this known-method test
    // and fails the GET/POST test below.
    if (accessControlRequestMethod == null ||
        !httpMethods.contains(accessControlRequestMethod.trim())) {
      handleInvalidCORS(request, response);
      log.log(Level.INFO,
              "Invalid CORS request. Invalid access control request method: {0}",
              accessControlRequestMethod);
      return;

    } else
      accessControlRequestMethod = accessControlRequestMethod.trim();

    if (!allowedHttpMethods.contains(accessControlRequestMethod)) {
      handleInvalidCORS(request, response);
      log.log(Level.INFO,
              "Invalid CORS request. Invalid access control request method: {0}",
              accessControlRequestMethod);
      return;
    }

    // A missing or blank Access-Control-Request-Headers counts as valid.
    String accessControlRequestHeadersHeader =
      request.getHeader("Access-Control-Request-Headers");
    // Check if the header list is valid
    if (!isValidAccessControlRequestHeaders(accessControlRequestHeadersHeader)) {
      handleInvalidCORS(request, response);
      log.log(Level.INFO,
              "Invalid CORS request. Invalid access control request header: {0}",
              accessControlRequestHeadersHeader);
      return;
    }

    if (supportsCredentials && allowedOrigins.contains(origin))
      response.addHeader("Access-Control-Allow-Credentials", "true");

    response.addHeader("Access-Control-Allow-Origin", origin);
    response.addHeader("Access-Control-Max-Age",
                       String.valueOf(preflightExpTime));
    // Only the single requested method is echoed, not the full allowed list.
    response.addHeader("Access-Control-Allow-Methods",
                       accessControlRequestMethod);
    // After init the set holds six names, so this header is sent on every successful preflight.
    if (allowedHttpHeaders != null && !allowedHttpHeaders.isEmpty())
      response.addHeader("Access-Control-Allow-Headers", HTTP_HEADERS_STR);

    return;
  }

  /**
   * Splits on commas and trims each name; the result is false if any name is missing from
   * allowedHttpHeaders. "content-type, x-requested-with" passes, "Authorization" fails, and
   * "Accept,,Origin" fails because the empty middle entry is not in the set.
   */
  private boolean isValidAccessControlRequestHeaders(String headerStr) {
    boolean validHeaders = true;
    if (headerStr != null && !headerStr.trim().isEmpty()) {
      String[] headers = headerStr.trim().split(",");
      for (String header : headers) {
        if (!allowedHttpHeaders.contains(header.trim()))
          validHeaders = false;
      }
    }
    return validHeaders;
  }

  private void handleNonCORS(HttpServletRequest request,
                             HttpServletResponse response,
                             FilterChain filterChain) throws IOException,
                                                                ServletException {
    filterChain.doFilter(request, response);
  }

  /**
   * resetBuffer discards any unwritten body while keeping status and headers; no body is written,
   * so the client gets an empty 403.
   */
  private void handleInvalidCORS(HttpServletRequest request,
                                 HttpServletResponse response) {
    response.setContentType("text/plain");
    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    response.resetBuffer();
  }

  /**
   * Same as handleInvalidCORS but with 400, used for requests the classifier could not accept as
   * any CORS type.
   */
  private void handleInvalidRequest(HttpServletResponse response) {
    response.setContentType("text/plain");
    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    response.resetBuffer();
  }

  /**
   * Holds nothing that needs releasing.
   */
  public void destroy() {
  }
}
