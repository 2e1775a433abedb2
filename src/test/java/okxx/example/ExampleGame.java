/*
 * The README's start, not a test (mvn test leaves it out): Robolectric hosts the SDK as a game would,
 * and GameActivity is the game's part.
 */
package okxx.example;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.widget.a.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import okxx.core.SdkDispatcher;
import okxx.sdk.model.PayCallback;
import okxx.stub.GameServer;
import okxx.util.AccountManager;
import okxx.util.GameInfo;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleGame {

    /**
     * Each lifecycle callback goes to the one SdkDispatcher made in onCreate, so the other
     * overrides rely on onCreate having set sdk.
     */
    public static class GameActivity extends Activity {

        private SdkDispatcher sdk;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sdk = new SdkDispatcher(this);
            sdk.onCreate(this, savedInstanceState);
            // Init and login get separate loggers named after the call, so each printed line shows
            // which request answered.
            sdk.init(this, print("init"));
            // runs once init has succeeded
            sdk.login(this, print("login"));
        }

        @Override
        protected void onResume() {
            super.onResume();
            sdk.onResume(this);
        }

        @Override
        protected void onPause() {
            // The SDK hears of pause and destroy before the activity's own teardown, the reverse
            // of onResume, where super runs first.
            sdk.onPause(this);
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            sdk.onDestroy(this);
            super.onDestroy();
        }
    }

    /**
     * T stays generic so one helper serves any result type; onSuccess ignores the result and
     * prints the AccountManager session, while onResult prints the whole bundle as a failure.
     */
    private static <T> PayCallback<T> print(String name) {
        return new PayCallback<T>() {
            @Override
            public void onSuccess(T obj) {
                System.out.println(name + ": success, session " + AccountManager.getInstance().getSession());
            }

            @Override
            public void onResult(Bundle bundle) {
                System.out.println(name + ": failed, " + bundle);
            }
        };
    }

    @Test
    public void start() throws Exception {
        // The server starts before the activity so the SDK's posts to the manifest URL find its
        // port already listening.
        GameServer server = new GameServer(GameInfo.getServerUrl(RuntimeEnvironment.getApplication()));
        // In INSTRUMENTATION_TEST mode the main looper runs on its own thread, so setup runs there
        // while this thread polls.
        new Handler(Looper.getMainLooper()).post(() -> Robolectric.buildActivity(GameActivity.class).setup());
        // Polls every 100 ms, at most 100 times (about 10 s), until the newest dialog is a d;
        // after that it reads whichever dialog is latest.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof d); i++) {
            Thread.sleep(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView edit = dialog.findViewById(R.id.ysf_dialog_input_edit);
        TextView submit = dialog.findViewById(R.id.ysf_dialog_input_submit);
        System.out.println("login dialog: [" + ((TextView) dialog.findViewById(R.id.ysf_dialog_input_close)).getText()
                + "] " + edit.getHint() + " [" + submit.getText() + (submit.isEnabled() ? "]" : "] (disabled)"));
        // Frees the port with no grace delay.
        server.stop();
    }
}
