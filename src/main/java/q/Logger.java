package q;

import unnamed.ErrorReporter;

/**
 * The shared error reporter under the name that the widget theme screen uses.
 */
public class Logger {

    public static ErrorReporter getInstance() {
        return ErrorReporter.getInstance();
    }
}
