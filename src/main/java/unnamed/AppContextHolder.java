/*
 * Keeps one static Context for the process. setAppContext ignores null, stores the application
 * context when one is returned, and otherwise stores the context it was given.
 */
package unnamed;

import android.content.Context;

public class AppContextHolder {

    public static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            AppContextHolder.appContext = appContext;
        } else {
            AppContextHolder.appContext = context;
        }
    }
}
