/*
 * Stand-in for the outside start-up library that App.onCreate calls. The real library is not
 * available, and nothing in the project reads what it sets up, so this one does nothing.
 */
package startup.support.core;

import android.app.Application;

public final class AppBootstrapper {
    private AppBootstrapper() {
    }

    public static void setup(Application application) {
    }
}
