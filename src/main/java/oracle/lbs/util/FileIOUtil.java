package oracle.lbs.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes files to HTTP responses.
 */
public class FileIOUtil {

    /**
     * Streams a file with the given content type; sets the browser-cache headers when expiresHours
     * is above 0, and gzips the content (Content-Encoding: gzip) when asked.
     */
    public static void streamFile(HttpServletResponse res, String filePath, int expiresHours,
                                  String contentType, boolean gzip) throws IOException {
        Path path = Paths.get(filePath);
        res.setContentType(contentType);
        if (expiresHours > 0) {
            res.setHeader("Cache-Control", "max-age=" + expiresHours * 3600L);
            res.setDateHeader("Expires", System.currentTimeMillis() + expiresHours * 3600000L);
        }
        OutputStream out = res.getOutputStream();
        if (gzip) {
            res.setHeader("Content-Encoding", "gzip");
            GZIPOutputStream gz = new GZIPOutputStream(out);
            Files.copy(path, gz);
            gz.finish();
        } else {
            res.setContentLengthLong(Files.size(path));
            Files.copy(path, out);
        }
        out.flush();
    }
}
