package oracle.lbs.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response wrapper that keeps in memory what is written to its writer; toString() gives it back.
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {
    private final CharArrayWriter output = new CharArrayWriter();
    private final PrintWriter writer = new PrintWriter(output);

    public CharResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public PrintWriter getWriter() {
        return this.writer;
    }

    public String toString() {
        this.writer.flush();
        return this.output.toString();
    }
}
