package okxx.channel;

import android.content.Context;

import com.okcn.okgame.out.BOkApplication;

import okxx.core.CrashReporter;

/**
 * The own package's one-time setup: keeps the application context for a game that uses its own
 * Application class, and starts the crash reporter's looper guard.
 */
public class SdkInitializer {

    private static final SdkInitializer instance = new SdkInitializer();

    private boolean initialized = false;

    public static SdkInitializer getInstance() {
        return instance;
    }

    public synchronized void initSdk(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        if (BOkApplication.context == null) {
            BOkApplication.context = context.getApplicationContext();
        }
        CrashReporter.startLooperGuard();
    }
}
