/*
 * Starts one embedded Jetty server on a free port for all tests and sends real HTTP requests to it
 * with the JDK client. A temporary folder of saved images and templates is wired into the context
 * through init parameters. send attaches header name/value pairs, and header turns a missing
 * header into null. The CORS filter covers every path, while one shared resource filter instance
 * covers the map cache endpoint and both folders, so replies there show the effects of both
 * filters.
 */
package oracle.lbs.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.zip.GZIPInputStream;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.lbs.mcserver.MapCacheServerServlet;

/** The web filters (CORS, resources, multi-part joining) through the real listener, filters and the map cache server stand-in in an embedded Jetty. */
class WebFiltersTest {
    /**
     * Forty copies of an 11-character line, 440 characters in all; it is the template body,
     * compared as text both plain and after gzip decoding.
     */
    static final String JS = "var a = 1;\n".repeat(40);
    static Server server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("web");
        Files.createDirectories(dir.resolve("images"));
        Files.createDirectories(dir.resolve("templates"));
        Files.write(dir.resolve("images/map.png"), new byte[] {1, 2, 3});
        // secret.png lies beside the images folder, not inside it; the symbolic link made next
        // gives a path under images that points at it, and the image test expects that path to get
        // 404.
        Files.writeString(dir.resolve("secret.png"), "secret");
        Files.createSymbolicLink(dir.resolve("images/link.png"), dir.resolve("secret.png"));
        Files.writeString(dir.resolve("templates/a.js"), JS);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/mv");
        ctx.setInitParameter("saveImagesAt", dir.resolve("images").toString());
        ctx.setInitParameter("templatesFolder", dir.resolve("templates").toString());
        ctx.addEventListener(new ServerInitListener());
        FilterHolder cors = new FilterHolder(CorsFilter.class);
        cors.setInitParameter("allowedOrigins", "http://app.example");
        ctx.addFilter(cors, "/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder res = new FilterHolder(LBSResourceFilter.class);
        // An expires value of 2 comes back as Cache-Control max-age=7200 in the image test, that
        // is 2 × 3600 seconds.
        res.setInitParameter("expires", "2");
        // One holder serves three mappings, so a single filter instance with one init parameter
        // set handles the endpoint and both folders.
        for (String p : new String[] {"/mcserver", "/images/*", "/templates/*"})
            ctx.addFilter(res, p, EnumSet.of(DispatcherType.REQUEST));
        ctx.addServlet(MapCacheServerServlet.class, "/mcserver");
        // Port 0 lets the OS pick a free port; the real port can be read from the connector only
        // after start.
        server = new Server(0);
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/mv";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Every request is sent without a body, even GET and OPTIONS, on a fresh client; headers come
     * in name, value order, and headers() is called only when there are any.
     */
    static HttpResponse<byte[]> send(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
            .method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0)
            b.headers(headers);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String header(HttpResponse<?> r, String name) {
        return r.headers().firstValue(name).orElse(null);
    }

    /**
     * Encodes s as an xml_request parameter in UTF-8; it begins with &, so it must follow a query
     * that already has a parameter, such as a=1 or pn=.
     */
    static String xml(String s) {
        return "&xml_request=" + URLEncoder.encode(s, UTF_8);
    }

    /**
     * A preflight from an origin not in allowedOrigins still passes: the origin is echoed, the
     * requested method POST comes back as the only allowed one, Max-Age is 1800, and no
     * credentials header is sent.
     */
    @Test
    void corsPreflightGetAndRejections() throws Exception {
        String o = "http://other.example";
        HttpResponse<byte[]> pre = send("OPTIONS", "/mcserver", "Origin", o, "Access-Control-Request-Method", "POST",
                                        "Access-Control-Request-Headers", "content-type, x-requested-with");
        assertEquals(200, pre.statusCode());
        assertEquals(o, header(pre, "Access-Control-Allow-Origin"));
        assertEquals(null, header(pre, "Access-Control-Allow-Credentials"));
        assertEquals("1800", header(pre, "Access-Control-Max-Age"));
        assertEquals("POST", header(pre, "Access-Control-Allow-Methods"));
        HttpResponse<byte[]> get = send("GET", "/templates/a.js", "Origin", o);
        assertEquals(o, header(get, "Access-Control-Allow-Origin"));
        assertEquals(null, header(get, "Access-Control-Allow-Credentials"), "only listed origins get credentials");
        assertEquals(JS, new String(get.body(), UTF_8));
        HttpResponse<byte[]> app = send("GET", "/templates/a.js", "Origin", "http://app.example");
        assertEquals("true", header(app, "Access-Control-Allow-Credentials"));
        // A preflight that asks for an X-Secret header is refused with 403, and so is the literal
        // origin null; a PUT to a template gets 400.
        assertEquals(403, send("OPTIONS", "/mcserver", "Origin", o, "Access-Control-Request-Method", "GET",
                               "Access-Control-Request-Headers", "X-Secret").statusCode());
        assertEquals(403, send("GET", "/templates/a.js", "Origin", "null").statusCode());
        assertEquals(400, send("PUT", "/templates/a.js", "Origin", o).statusCode());
    }

    @Test
    void savedImageServedOnlyFromItsFolder() throws Exception {
        HttpResponse<byte[]> r = send("GET", "/images/map.png");
        assertEquals(200, r.statusCode());
        assertArrayEquals(new byte[] {1, 2, 3}, r.body());
        assertEquals("image/png", header(r, "Content-Type"));
        assertEquals("max-age=7200", header(r, "Cache-Control"));
        assertEquals(404, send("GET", "/images/link.png").statusCode()); // links to a file outside
    }

    @Test
    void templateGzippedOnlyWhenAsked() throws Exception {
        // The template is sent as is without Accept-Encoding; the JDK client does not decompress
        // bodies, so the gzip reply below is decoded by hand.
        HttpResponse<byte[]> plain = send("GET", "/templates/a.js");
        assertEquals(JS, new String(plain.body(), UTF_8));
        assertEquals(null, header(plain, "Content-Encoding"));
        HttpResponse<byte[]> gz = send("GET", "/templates/a.js", "Accept-Encoding", "gzip");
        assertEquals("gzip", header(gz, "Content-Encoding"));
        assertEquals(JS, new String(new GZIPInputStream(new ByteArrayInputStream(gz.body())).readAllBytes(), UTF_8));
    }

    /**
     * The reply must keep the closing tag right after the status line and end without a trailing
     * newline, and its Content-Length must match the trimmed body.
     */
    @Test
    void cacheStatusReplyIsTrimmed() throws Exception {
        HttpResponse<byte[]> r = send("GET", "/mcserver?a=1" + xml("<get_cache_status map_cache_name=\"roads\"/>"));
        String body = new String(r.body(), UTF_8);
        assertTrue(body.contains("<cache_status map_cache_name=\"roads\"/>\n</tile_server_status>"), body);
        assertTrue(body.endsWith("</tile_server_status>"), body); // the stand-in's last newline is cut
        assertEquals(String.valueOf(body.length()), header(r, "Content-Length"));
    }

    /**
     * Parts that share callback_id cb1 arrive out of order. Part 2 of 2 comes first and gets 202,
     * then part 1 completes the set and gets 200. Joined in pn order, the pieces read as a
     * get_cache_status request with data_source myds, so the reply names myds, and the callback_id
     * parameter does not appear in it.
     */
    @Test
    void twoPartsJoinedInPartOrder() throws Exception {
        String q = "/mcserver?callback_id=cb1&pn=";
        HttpResponse<byte[]> part2 = send("GET", q + "2/2" + xml("ds\"/>"));
        assertEquals(202, part2.statusCode());
        HttpResponse<byte[]> part1 = send("GET", q + "1/2" + xml("<get_cache_status data_source=\"my"));
        assertEquals(200, part1.statusCode());
        String body = new String(part1.body(), UTF_8);
        assertTrue(body.contains("data_source=\"myds\""), body);
        assertFalse(body.contains("callback_id"), body);
    }
}
