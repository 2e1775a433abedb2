/*
 * The own game SDK, which SdkDispatcher creates by reflection as the "okgame" entry. Requests go to
 * the game server through PayClient; the session and the logged-in user are kept in AccountManager.
 * The lifecycle callbacks need nothing here.
 */
package com.okcn.okgame.in;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.qiyukf.unicorn.widget.a.d;
import com.qiyukf.unicorn.widget.a.g;

import org.json.JSONObject;

import okxx.core.ChannelSdk;
import okxx.model.PayInfo;
import okxx.model.UserInfo;
import okxx.net.PayClient;
import okxx.request.BaseRequest;
import okxx.sdk.model.PayCallback;
import okxx.sdk.model.RoleInfo;
import okxx.util.AccountManager;
import okxx.util.GameInfo;

/**
 * Every server call except init goes through request(), so it carries the session that init stored
 * and the current user's id; each result comes back on the main thread through PayClient.
 */
public class BOkSdk implements ChannelSdk {

    /** Runs when the player logs out from the user centre. */
    public PayCallback<Void> logoutCallback;

    @Override
    public void init(Activity activity, final PayCallback<Void> callback) {
        Log.i("dev-test", "BOkSdk: init");

        // The init request is built without request() because no session exists yet; the ids and
        // channel name come from the manifest meta-data, and a missing one is sent as an empty
        // string.
        BaseRequest request = new BaseRequest(activity, "/init").put("game_id", GameInfo.getGameId(activity))
                .put("sub_package_id", GameInfo.getSubPackageId(activity))
                .put("channel", GameInfo.getChannelName(activity));
        PayClient.send(request, new PayCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // The session must be stored before the caller hears of success, since every later
                // request() reads it from AccountManager; a missing key stores an empty string.
                AccountManager.getInstance().setSession(json.optString("session"));
                callback.onSuccess(null);
            }

            @Override
            public void onResult(Bundle bundle) {
                // Failures pass through unchanged: code -1 for a failed connection, otherwise the
                // server's own code and msg.
                callback.onResult(bundle);
            }
        }, true);
    }

    @Override
    public void login(Activity activity, PayCallback<UserInfo> callback) {
        Log.i("dev-test", "BOkSdk: login");

        // Only the input dialog opens here; the callback fires later, after the server answers or
        // the player cancels.
        showLogin(activity, callback);
    }

    @Override
    public void switchAccount(Activity activity, final PayCallback<Bundle> callback) {
        Log.i("dev-test", "BOkSdk: switchAccount");

        // The null callback clears the user without telling anyone, and logoutCallback is not
        // called, so a switch does not reach the game as a user-centre logout.
        logout(activity, null);
        // switchAccount's callback takes a Bundle, so the signed-in UserInfo is repacked as
        // user_id and user_name.
        showLogin(activity, new PayCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                Bundle bundle = new Bundle();
                bundle.putString("user_id", userInfo.getUserId());
                bundle.putString("user_name", userInfo.getUserName());
                callback.onSuccess(bundle);
            }

            @Override
            public void onResult(Bundle bundle) {
                callback.onResult(bundle);
            }
        });
    }

    /** The player types an account name, which the server signs in. */
    private void showLogin(final Activity activity, final PayCallback<UserInfo> callback) {
        new d(activity).a(new d.a() {
            @Override
            public void a(String content) {
                // request() adds the session and, if a user is still logged in, that user's id
                // next to the typed name.
                PayClient.send(request(activity, "/login").put("user_name", content), new PayCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // optString and optBoolean turn missing keys into an empty string and
                        // false, so a sparse answer still yields a UserInfo.
                        UserInfo userInfo = new UserInfo(json.optString("user_id"), json.optString("user_name"),
                                json.optBoolean("real_name"));
                        // The user is stored before the callback runs, so code called from
                        // onSuccess already sees the logged-in account.
                        AccountManager.getInstance().setUserInfo(userInfo);
                        callback.onSuccess(userInfo);
                    }

                    @Override
                    public void onResult(Bundle bundle) {
                        callback.onResult(bundle);
                    }
                }, true);
            }

            @Override
            public void a() {
                // Cancelling reports -2, which keeps it apart from the -1 of a failed connection.
                callback.onResult(PayClient.result(-2, "取消登录"));
            }
        }).a("", "请输入账号").show();
    }

    @Override
    public void logout(Context context, PayCallback<Void> callback) {
        Log.i("dev-test", "BOkSdk: logout");

        // Only the local user is cleared; no request goes to the server and the session stays.
        AccountManager.getInstance().setUserInfo(null);
        // callback may be null: switchAccount passes null, and logoutCallback stays null until
        // setLogoutCallback runs.
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void setLogoutCallback(Context context, PayCallback<Void> callback) {
        logoutCallback = callback;
    }

    @Override
    public void openUserCenter(final Activity activity) {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo();
        if (userInfo == null) {
            Toast.makeText(activity, "当前未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // g.a maps the positive button to 0, so only a confirmed dialog logs out, and that result
        // goes to the game's logoutCallback.
        g.a(activity, "当前账号：" + userInfo.getUserName() + "\n确定注销吗？", true, new g.a() {
            @Override
            public void a(int which) {
                if (which == 0) {
                    logout(activity, logoutCallback);
                }
            }
        });
    }

    @Override
    public void getRealNameInfo(Activity activity, PayCallback<Bundle> callback) {
        UserInfo userInfo = AccountManager.getInstance().getUserInfo();
        if (userInfo == null) {
            // The code -1 is shared with a failed connection; only the message tells the two
            // apart.
            callback.onResult(PayClient.result(-1, "当前未登录"));
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("user_id", userInfo.getUserId());
        bundle.putBoolean("real_name", userInfo.isRealName());
        // real_name is what the /login answer said when the user signed in; it is not asked for
        // again here.
        callback.onSuccess(bundle);
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        Log.i("dev-test", "BOkSdk: pay " + payInfo.orderId);

        // Without a login no order is sent; the check is local and uses only AccountManager.
        if (AccountManager.getInstance().getUserInfo() == null) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // put turns the price in fen into its decimal text; the toast shows the server's msg on
        // success or the failure message otherwise.
        PayClient.send(request(activity, "/pay").put("order_id", payInfo.orderId)
                .put("product_name", payInfo.productName).put("price", payInfo.price), toast(activity), true);
    }

    @Override
    public boolean hasExitGameDialog(Activity activity) {
        // true tells the caller that exit shows its own confirm dialog.
        return true;
    }

    @Override
    public void exit(final Activity activity) {
        g.a(activity, "确定退出游戏吗？", true, new g.a() {
            @Override
            public void a(int which) {
                if (which == 0) {
                    // Only the positive button (0) finishes the Activity; cancel leaves the game
                    // running.
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void openCustomerService(final Activity activity) {
        new d(activity).a(new d.a() {
            @Override
            public void a(String content) {
                PayClient.send(request(activity, "/question").put("content", content), toast(activity), true);
            }

            // Closing the question dialog reports nothing, unlike a cancelled login.
            @Override
            public void a() {
            }
        }).a("", "请输入您的问题").show();
    }

    @Override
    public void setActivityListener(Activity activity, RoleInfo roleInfo) {
        // Sent without a callback or loading dialog, so the game gets no result and a failure is
        // only logged by PayClient.
        PayClient.send(request(activity, "/role").put("role_id", roleInfo.roleId).put("role_name", roleInfo.roleName)
                .put("role_level", roleInfo.roleLevel).put("server_id", roleInfo.serverId), null, false);
    }

    /** A request that carries the session and, when somebody is logged in, the user's id. */
    private static BaseRequest request(Activity activity, String path) {
        BaseRequest request = new BaseRequest(activity, path).put("session", AccountManager.getInstance().getSession());
        UserInfo userInfo = AccountManager.getInstance().getUserInfo();
        // With nobody logged in, user_id is left out rather than sent empty; put returns the same
        // request in both branches.
        return userInfo == null ? request : request.put("user_id", userInfo.getUserId());
    }

    /** Shows the server's answer, or why there is none, in a toast. */
    private static PayCallback<JSONObject> toast(final Activity activity) {
        return new PayCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // A success answer's msg, or an empty toast text if the server sent none.
                Toast.makeText(activity, json.optString("msg"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(Bundle bundle) {
                // For a failure, the Bundle from PayClient.result carries the message under msg.
                Toast.makeText(activity, bundle.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onBackPressed(Activity activity) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
