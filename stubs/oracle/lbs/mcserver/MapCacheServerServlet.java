package oracle.lbs.mcserver;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

import oracle.lbs.util.MPHttpServletRequest;
import oracle.lbs.util.MPRequestAssembler;

/**
 * STAND-IN for the map cache server, another program of the product that answers /mcserver.
 * It joins multi-part requests and, once a request is complete, answers only
 * xml_request=&lt;get_cache_status .../&gt; with a tile_server_status document that echoes the
 * request's attributes.
 */
public class MapCacheServerServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        MPHttpServletRequest request = MPRequestAssembler.processRequest(req);
        if (!request.isComplete()) {
            res.setStatus(HttpServletResponse.SC_ACCEPTED); // wait for the other parts
            return;
        }
        Element cmd;
        try {
            cmd = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(request.getParameter("xml_request")))).getDocumentElement();
        } catch (Exception ex) {
            cmd = null;
        }
        if (cmd == null || !"get_cache_status".equals(cmd.getTagName())) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "only xml_request get_cache_status is served");
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tile_server_status>\n  <cache_status");
        NamedNodeMap attrs = cmd.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"")
                .append(attrs.item(i).getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
                .append('"');
        }
        sb.append("/>\n</tile_server_status>\n");
        res.setContentType("text/xml; charset=UTF-8");
        res.getWriter().write(sb.toString());
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        doGet(req, res);
    }
}
