package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats the cause of a diagnosis entry for the feedback report: its stack trace.
 */
public class TextFormatter {

    public static String format(Throwable cause) {
        StringWriter writer = new StringWriter();
        cause.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
