package crash.liuyao;

import android.app.Application;

import crash.liuyao.config.CreditsConfigManager;

/**
 * The manifest's Application. Holds the app-wide CreditsConfigManager, which needs the
 * application context and so is built in onCreate.
 */
public class GlobalApplication extends Application {
    /**
     * volatile so worker threads, such as the activation check, see the instance written on the
     * main thread.
     */
    private static volatile CreditsConfigManager creditsConfigManager;

    @Override
    public void onCreate() {
        super.onCreate();
        creditsConfigManager = new CreditsConfigManager(this);
    }

    /**
     * Set before any activity or worker thread can ask for it, since onCreate runs first.
     */
    public static CreditsConfigManager getCreditsConfigManager() {
        return creditsConfigManager;
    }
}
