/*
 * Holds one shared reporter in a static field; report and logException both forward to logError,
 * and logError and logMessage have empty bodies.
 */
package unnamed;

import androidx.annotation.NonNull;

public class ErrorReporter {
    public static ErrorReporter instance=new ErrorReporter();
    @NonNull
    public static ErrorReporter getInstance() {
        return instance;
    }

    public void logMessage(@NonNull String message) {

    }

    public void logError(@NonNull Throwable throwable) {

    }

    public void report(@NonNull Throwable throwable) {
        logError(throwable);
    }

    public void logException(@NonNull Throwable throwable) {
        logError(throwable);
    }
}
