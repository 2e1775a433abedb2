/*
 * Tests SdkDispatcher end to end under Robolectric against a stub GameServer, with the main looper
 * on its own thread: each SDK call is posted there through onMain, while server answers arrive
 * from PayClient's worker threads. Callbacks made by record append "name ok …" or "name fail …" to
 * a thread-safe list, and result waits for and removes the first entry with that name, so each
 * assertion consumes exactly one answer. Dialogs are driven through the latest dialog that
 * Robolectric tracks. Channel packages are simulated by writing OK_CHANNEL_NAME and
 * OK_CHANNEL_SDK_CLASS into the package meta-data, or by replacing channelSdk with a recording
 * proxy.
 */
package okxx.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.qiyukf.unicorn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import okxx.model.PayInfo;
import okxx.model.UserInfo;
import okxx.net.PayClient;
import okxx.sdk.model.PayCallback;
import okxx.sdk.model.RoleInfo;
import okxx.stub.GameServer;
import okxx.util.AccountManager;
import okxx.util.GameInfo;

// The looper guard that the own package starts needs the main looper on its own thread.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SdkDispatcherTest {

    /**
     * CopyOnWriteArrayList because callbacks add from the main looper thread while the test thread
     * reads and removes.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // AccountManager is a process-wide singleton, so it is reset to keep a session or user
        // from an earlier test out of this one.
        AccountManager.getInstance().setSession(null);
        AccountManager.getInstance().setUserInfo(null);
        // In this looper mode, UI objects are created on the main looper thread, so the activity
        // is built there.
        activity = onMain(() -> Robolectric.buildActivity(Activity.class).setup().get());
        // The server listens at the address PayClient reads from the same meta-data.
        server = new GameServer(GameInfo.getServerUrl(activity));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Posts a FutureTask to the main looper and blocks up to 10 s; an exception in the job or a
     * timeout fails the test through get.
     */
    private static <T> T onMain(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    private static void onMain(Runnable job) throws Exception {
        // Executors.callable wraps the Runnable with a null result, so one helper serves both
        // kinds of job.
        onMain(Executors.callable(job));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times 50 ms, about 10 s; the final assert fails if the condition is
        // still false then.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for what the callback named name got, and takes it out of calls. */
    private String result(String name) throws Exception {
        // Matching on name plus a space, e.g. "init " for "init ok null", keeps one callback's
        // entries apart from another's.
        waitFor(() -> calls.stream().anyMatch(call -> call.startsWith(name + " ")));
        String call = calls.stream().filter(c -> c.startsWith(name + " ")).findFirst().get();
        calls.remove(call);
        return call;
    }

    private <T> PayCallback<T> record(String name) {
        return new PayCallback<T>() {
            @Override
            public void onSuccess(T obj) {
                // A UserInfo is written as id and name, e.g. "login ok 10001 alice"; any other
                // value uses string concatenation, so a Bundle shows its toString and null shows
                // as "null".
                calls.add(name + " ok " + (obj instanceof UserInfo ? ((UserInfo) obj).getUserId() + " "
                        + ((UserInfo) obj).getUserName() : obj));
            }

            @Override
            public void onResult(Bundle bundle) {
                calls.add(name + " fail " + bundle);
            }
        };
    }

    /** A channel SDK as a channel package hands it in: it records its calls and answers init as told. */
    @SuppressWarnings("unchecked")
    private ChannelSdk fake(String name, boolean initSucceeds) {
        // Every interface method called on the proxy is recorded as "name method" and returns
        // null; only init answers, through its callback in args[1].
        return (ChannelSdk) Proxy.newProxyInstance(ChannelSdk.class.getClassLoader(), new Class<?>[]{ChannelSdk.class},
                (proxy, method, args) -> {
                    calls.add(name + " " + method.getName());
                    if (method.getName().equals("init")) {
                        PayCallback<Void> callback = (PayCallback<Void>) args[1];
                        if (initSucceeds) {
                            callback.onSuccess(null);
                        } else {
                            // A distinct code 7 and message let the test see that a channel
                            // refusal reaches the game's callback unchanged.
                            callback.onResult(PayClient.result(7, "渠道拒绝"));
                        }
                    }
                    return null;
                });
    }

    private Bundle metaData() {
        // Edits to this bundle are what GameInfo reads next, so a test can change the meta-data
        // between calls.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData;
    }

    private SdkDispatcher channelDispatcher() {
        // A channel name other than the own one, plus a class name, makes the dispatcher build
        // that class as its channel SDK, here a separate BOkSdk instance.
        metaData().putString("OK_CHANNEL_NAME", "huawei");
        metaData().putString("OK_CHANNEL_SDK_CLASS", "com.okcn.okgame.in.BOkSdk");
        return new SdkDispatcher(activity);
    }

    private SdkDispatcher initialized() throws Exception {
        SdkDispatcher dispatcher = new SdkDispatcher(activity);
        // Posted on the main thread; result then waits for PayClient's answer from the stub
        // server.
        onMain(() -> dispatcher.init(activity, record("init")));
        assertEquals("init ok null", result("init"));
        return dispatcher;
    }

    /** Types text into the input dialog that shows and submits it, if the submit button lets it. */
    private boolean type(String text) throws Exception {
        // Runs on the main thread and returns whether submit was enabled, so blank text returns
        // false without submitting.
        return onMain(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.ysf_dialog_input_edit)).setText(text);
            boolean enabled = dialog.findViewById(R.id.ysf_dialog_input_submit).isEnabled();
            if (enabled) {
                dialog.findViewById(R.id.ysf_dialog_input_submit).performClick();
            }
            return enabled;
        });
    }

    private String login(SdkDispatcher dispatcher, String name) throws Exception {
        onMain(() -> dispatcher.login(activity, record("login")));
        assertTrue(type(name));
        return result("login");
    }

    /** Answers the confirm dialog that shows, after its listener has run, and gives its message. */
    private String answer(int which) throws Exception {
        // Clicking and reading in two separate posts lets work that the click posted to the main
        // looper run before the message is read.
        onMain(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick());
        return onMain(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void initStoresSessionOrReportsRefusalAndFailedConnection() throws Exception {
        SdkDispatcher dispatcher = initialized();
        // The stub records the posted fields per path; 1001 is the OK_GAME_ID of the test
        // manifest.
        assertEquals("1001", server.received("/init").get(0).get("game_id"));

        // Without the id, GameInfo gives an empty string, and the server's own code and message
        // reach onResult.
        metaData().remove("OK_GAME_ID");
        onMain(() -> dispatcher.init(activity, record("init")));
        assertEquals("init fail Bundle[{msg=缺少游戏ID, code=1001}]", result("init"));

        // With the server stopped, the connection fails and PayClient reports -1.
        server.stop();
        onMain(() -> dispatcher.init(activity, record("init")));
        assertEquals("init fail Bundle[{msg=网络连接失败, code=-1}]", result("init"));
    }

    @Test
    public void loginSignsInTheTypedAccount() throws Exception {
        SdkDispatcher dispatcher = initialized();
        onMain(() -> dispatcher.login(activity, record("login")));
        // Whitespace only leaves submit disabled, so no request is sent and the dialog stays.
        assertFalse(type("  "));
        assertTrue(type("alice"));
        assertEquals("login ok 10001 alice", result("login"));
        assertEquals("10001", AccountManager.getInstance().getUserInfo().getUserId());

        onMain(() -> dispatcher.login(activity, record("login")));
        // Closing the untouched dialog reports a cancelled login as -2 at once.
        onMain(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ysf_dialog_input_close).performClick());
        assertEquals("login fail Bundle[{msg=取消登录, code=-2}]", result("login"));
    }

    @Test
    public void loginBeforeInitRunsOnceInitSucceeds() throws Exception {
        SdkDispatcher dispatcher = new SdkDispatcher(activity);
        onMain(() -> dispatcher.login(activity, record("login")));
        // No dialog opens before init; the dispatcher holds the login back.
        assertNull(ShadowDialog.getLatestDialog());
        onMain(() -> dispatcher.init(activity, record("init")));
        assertEquals("init ok null", result("init"));
        // Once init succeeds the held login opens its dialog, which this call fills in.
        assertTrue(type("carol"));
        assertEquals("login ok 10001 carol", result("login"));
    }

    @Test
    public void switchAccountLogsOutAndSignsInTheNextAccount() throws Exception {
        SdkDispatcher dispatcher = initialized();
        login(dispatcher, "alice");
        onMain(() -> dispatcher.switchAccount(activity, record("switch")));
        // switchAccount logs the user out synchronously, before any name is typed.
        assertNull(AccountManager.getInstance().getUserInfo());
        assertTrue(type("bob"));
        // The next account, bob, gets 10002 after alice's 10001 on this test's server.
        assertEquals("switch ok Bundle[{user_id=10002, user_name=bob}]", result("switch"));
        assertEquals("bob", AccountManager.getInstance().getUserInfo().getUserName());
    }

    @Test
    public void logoutAndUserCentreClearTheUser() throws Exception {
        SdkDispatcher dispatcher = initialized();
        onMain(() -> dispatcher.openUserCenter(activity));
        assertEquals("当前未登录", ShadowToast.getTextOfLatestToast());
        // The latest alert dialog is still init's closed loading dialog, since ProgressDialog is
        // an AlertDialog, so no confirm dialog opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        login(dispatcher, "alice");
        // Only stores the callback, so calling it off the main thread is enough.
        dispatcher.setLogoutCallback(activity, record("logout"));
        onMain(() -> dispatcher.openUserCenter(activity));
        // Cancel keeps the user, and the confirm message names the account.
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains("alice"));
        assertNotNull(AccountManager.getInstance().getUserInfo());
        onMain(() -> dispatcher.openUserCenter(activity));
        answer(DialogInterface.BUTTON_POSITIVE);
        // A confirmed user-centre logout reports to the callback set through setLogoutCallback.
        assertEquals("logout ok null", result("logout"));
        assertNull(AccountManager.getInstance().getUserInfo());

        login(dispatcher, "bob");
        // A direct logout reports to its own callback instead.
        onMain(() -> dispatcher.logout(activity, record("bye")));
        assertEquals("bye ok null", result("bye"));
        assertNull(AccountManager.getInstance().getUserInfo());
    }

    @Test
    public void realNameInfoOfTheLoggedInAccount() throws Exception {
        SdkDispatcher dispatcher = initialized();
        onMain(() -> dispatcher.getRealNameInfo(activity, record("real")));
        assertEquals("real fail Bundle[{msg=当前未登录, code=-1}]", result("real"));
        login(dispatcher, "alice");
        onMain(() -> dispatcher.getRealNameInfo(activity, record("real")));
        // real_name is true because the stub's /login answer says so for alice.
        assertEquals("real ok Bundle[{real_name=true, user_id=10001}]", result("real"));
    }

    @Test
    public void channelSdkComesFromItsClassAndTheOwnNameMatchesInAnyCase() throws Exception {
        SdkDispatcher channel = channelDispatcher();
        // channelSdk is reachable from the test, so a later test can swap it.
        assertNotNull(channel.channelSdk);
        assertNotSame(channel.getGameSdk(), channel.channelSdk);
        // "OKGAME" in capitals still counts as the own package, so the channel SDK is the game SDK
        // itself.
        metaData().putString("OK_CHANNEL_NAME", "OKGAME");
        SdkDispatcher own = new SdkDispatcher(activity);
        assertSame(own.getGameSdk(), own.channelSdk);
    }

    @Test
    public void channelInitFollowsGameInitAndItsFailureReachesOnResult() throws Exception {
        SdkDispatcher dispatcher = channelDispatcher();
        // The proxy replaces the channel instance after construction, so the dispatcher's channel
        // calls are recorded.
        dispatcher.channelSdk = fake("channel", true);
        onMain(() -> dispatcher.init(activity, record("init")));
        assertEquals("init ok null", result("init"));
        // Only one channel call is recorded: channel init runs after the game SDK's server init
        // has succeeded.
        assertEquals(List.of("channel init"), calls);
        // The game's init posted the channel name from the meta-data.
        assertEquals("huawei", server.received("/init").get(0).get("channel"));

        dispatcher.channelSdk = fake("channel", false);
        onMain(() -> dispatcher.init(activity, record("init")));
        // A channel refusal fails the whole init with the channel's own code and message.
        assertEquals("init fail Bundle[{msg=渠道拒绝, code=7}]", result("init"));
    }

    @Test
    public void channelLoginBeforeChannelInitIsDeferred() throws Exception {
        SdkDispatcher dispatcher = channelDispatcher();
        dispatcher.channelSdk = fake("channel", true);
        onMain(() -> dispatcher.login(activity, record("login")));
        // Nothing reaches the channel before init.
        assertTrue(calls.isEmpty());
        onMain(() -> dispatcher.init(activity, record("init")));
        assertEquals("init ok null", result("init"));
        // The held login is passed to the channel right after channel init.
        assertEquals(List.of("channel init", "channel login"), calls);
    }

    @Test
    public void payNeedsALoginAndSendsOrdersWithTheUser() throws Exception {
        SdkDispatcher dispatcher = initialized();
        // In the own package, the channel SDK is the game SDK.
        assertSame(dispatcher.getGameSdk(), dispatcher.channelSdk);
        onMain(() -> dispatcher.pay(activity, new PayInfo("A1", "钻石", 600)));
        // Without a login only a toast shows, and no order reaches the server.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        login(dispatcher, "alice");
        onMain(() -> dispatcher.pay(activity, new PayInfo("A2", "钻石", 600)));
        // The toast carries the stub's message built from the order's id, name and price.
        waitFor(() -> "订单A2（钻石，600分）未支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.received("/pay").size());
        // request() attached the logged-in user's id to the order.
        assertEquals("10001", server.received("/pay").get(0).get("user_id"));
    }

    @Test
    public void exitFinishesTheActivityOnlyOnConfirm() throws Exception {
        SdkDispatcher dispatcher = new SdkDispatcher(activity);
        // True even without init, since it needs no server.
        assertTrue(dispatcher.hasExitGameDialog(activity));
        onMain(() -> dispatcher.exit(activity));
        assertEquals("确定退出游戏吗？", answer(DialogInterface.BUTTON_NEGATIVE));
        // Cancel must leave the activity running.
        assertFalse(activity.isFinishing());
        onMain(() -> dispatcher.exit(activity));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customerServiceSendsTheQuestionWithTheUser() throws Exception {
        SdkDispatcher dispatcher = initialized();
        login(dispatcher, "alice");
        onMain(() -> dispatcher.openCustomerService(activity));
        assertTrue(type("充值没到账"));
        // The toast shows the stub's msg, which numbers the question.
        waitFor(() -> "问题已收到，编号1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("充值没到账", server.received("/question").get(0).get("content"));
        assertEquals("10001", server.received("/question").get(0).get("user_id"));
    }

    @Test
    public void roleReportsReachTheServer() throws Exception {
        SdkDispatcher dispatcher = initialized();
        login(dispatcher, "alice");
        // Called off the main thread with no callback, so the test polls the server instead.
        dispatcher.setActivityListener(activity, new RoleInfo("r1", "剑客", 10, "s1"));
        waitFor(() -> server.received("/role").size() == 1);
        Map<String, String> role = server.received("/role").get(0);
        // The int role level arrives as the text "10".
        assertEquals(List.of("10001", "r1", "剑客", "10", "s1"), List.of(role.get("user_id"), role.get("role_id"),
                role.get("role_name"), role.get("role_level"), role.get("server_id")));
    }

    @Test
    public void lifecycleGoesToTheGameSdkInTheOwnPackageAndToTheChannelSdkElsewhere() throws Exception {
        SdkDispatcher own = new SdkDispatcher(activity);
        // sdkCache under "okgame" holds the game SDK; putting a proxy there makes its lifecycle
        // calls visible.
        own.sdkCache.put("okgame", fake("game", true));
        SdkDispatcher channel = channelDispatcher();
        channel.sdkCache.put("okgame", fake("game", true));
        channel.channelSdk = fake("channel", true);
        // The same eleven calls go to both dispatchers, the own one first.
        for (SdkDispatcher dispatcher : List.of(own, channel)) {
            dispatcher.onCreate(activity, null);
            dispatcher.onStart(activity);
            dispatcher.onRestart(activity);
            dispatcher.onResume(activity);
            dispatcher.onPause(activity);
            dispatcher.onStop(activity);
            dispatcher.onDestroy(activity);
            dispatcher.onBackPressed(activity);
            dispatcher.onNewIntent(null);
            dispatcher.onActivityResult(1, 0, null);
            dispatcher.onRequestPermissionsResult(1, new String[0], new int[0]);
        }
        // Own-package calls reach only the game proxy and channel-package calls only the channel
        // proxy; replace gives ",game onCreate,game onStart…", and the joined calls get a leading
        // comma to match.
        String lifecycle = " onCreate onStart onRestart onResume onPause onStop onDestroy onBackPressed onNewIntent"
                + " onActivityResult onRequestPermissionsResult";
        assertEquals(lifecycle.replace(" ", ",game ") + lifecycle.replace(" ", ",channel "), "," + String.join(",", calls));
    }
}
