/*
 * Routes every ChannelSdk call either to the game SDK, created from the class registered as
 * "okgame", or to the channel SDK chosen by the package's channel name; the constructor decides
 * which once through isChannelSdk. Most methods forward to exactly one of them. init and
 * switchAccount run the game SDK first and then init the channel SDK, setActivityListener reaches
 * both, and pay always goes to channelSdk. A login requested before init finishes is stored in
 * retryListener and run by the completion helpers once init or switchAccount succeeds. Instances
 * are created by reflection and cached per channel name in sdkCache.
 */
package okxx.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import okxx.channel.SdkInitializer;
import okxx.sdk.model.PayCallback;
import okxx.model.PayInfo;
import okxx.sdk.model.RoleInfo;
import okxx.model.UserInfo;
import okxx.util.AccountManager;
import okxx.util.GameInfo;

public class SdkDispatcher implements ChannelSdk {

    /**
     * Keyed by channel name, not class name. When the channel is okgame, the constructor and
     * getGameSdk read the same entry and share one instance.
     */
    public final Map<String, ChannelSdk> sdkCache = new HashMap<String, ChannelSdk>();
    /**
     * Maps channel names to the class created by reflection: okgame, and in a channel package the
     * channel's class from GameInfo.getChannelSdkClass.
     */
    public final Map<String, String> sdkClassNames = new HashMap<String, String>();
    /**
     * A pending login action. It runs after the next successful init or switchAccount completion
     * and is then cleared.
     */
    public View.OnClickListener retryListener;
    public ChannelSdk channelSdk = null;
    /**
     * Set true only after a channel SDK init succeeds, in init or in switchAccount; login checks
     * it to choose between calling the channel SDK now and deferring.
     */
    public boolean channelInitialized = false;
    public boolean isChannelSdk = false;

    public SdkDispatcher(Context context) {
        Log.i("dev-test", "SdkDispatcher: constructor");

        sdkClassNames.put("okgame", "com.okcn.okgame.in.BOkSdk");

        String channelName = GameInfo.getChannelName(context);
        // Matching ignores case, so "OKGAME" also counts as the own package.
        isChannelSdk = !channelName.equalsIgnoreCase("okgame");
        if (isChannelSdk) {
            sdkClassNames.put(channelName, GameInfo.getChannelSdkClass(context));
        } else {
            channelName = "okgame";
        }
        // only the own okgame package initializes the SDK here
        if (!isChannelSdk && SdkInitializer.getInstance() != null) {
            SdkInitializer.getInstance().initSdk(context);
        }

        // For the okgame channel this caches the game SDK instance that getGameSdk later returns.
        channelSdk = getOrCreateSdk(channelName, sdkClassNames.get(channelName));
    }

    @Override
    public void onStart(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onStart");

        if (!isChannelSdk) {
            getGameSdk().onStart(activity);
        } else {
            channelSdk.onStart(activity);
        }
    }

    @Override
    public void onStop(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onStop");

        if (!isChannelSdk) {
            getGameSdk().onStop(activity);
        } else {
            channelSdk.onStop(activity);
        }
    }

    @Override
    public void openCustomerService(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: openCustomerService");

        if (!isChannelSdk) {
            getGameSdk().openCustomerService(activity);
        } else {
            channelSdk.openCustomerService(activity);
        }
    }

    @Override
    public void exit(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: exit");

        if (!isChannelSdk) {
            getGameSdk().exit(activity);
        } else {
            channelSdk.exit(activity);
        }
    }

    @Override
    public void onRestart(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onRestart");

        if (!isChannelSdk) {
            getGameSdk().onRestart(activity);
        } else {
            channelSdk.onRestart(activity);
        }
    }

    @Override
    public void init(final Activity activity, final PayCallback<Void> callback) {
        Log.i("dev-test", "SdkDispatcher: init");

        // A null callback throws at once instead of failing inside a later asynchronous step.
        if (callback == null) {
            throw new RuntimeException("初始化需要传入ICallback对象");
        }

        // the game SDK is initialized first, then the channel SDK if there is one
        getGameSdk().init(activity, new PayCallback<Void>() {
            @Override
            public void onSuccess(Void obj) {
                Log.i("dev-test", "SdkDispatcher: init  onPositive");

                // In a channel package, overall success waits for the channel SDK's own init; a
                // failure from either SDK goes to the caller's onResult.
                if (isChannelSdk) {
                    channelSdk.init(activity, new PayCallback<Void>() {
                        @Override
                        public void onSuccess(Void obj) {
                            channelInitialized = true;
                            // The caller's onSuccess runs before any deferred login.
                            completeVoidCallback(obj, callback);
                        }

                        @Override
                        public void onResult(Bundle bundle) {
                            callback.onResult(bundle);
                        }
                    });
                } else {
                    completeVoidCallback(obj, callback);
                }
            }

            @Override
            public void onResult(Bundle bundle) {
                Log.i("dev-test", "SdkDispatcher: init  onNegative");

                // A failed game init ends the chain, and the channel SDK is not initialized.
                callback.onResult(bundle);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("dev-test", "SdkDispatcher: onRequestPermissionsResult");

        if (!isChannelSdk) {
            getGameSdk().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            channelSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean hasExitGameDialog(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: hasExitGameDialog");

        if (!isChannelSdk) {
            return getGameSdk().hasExitGameDialog(activity);
        } else {
            return channelSdk.hasExitGameDialog(activity);
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onBackPressed");

        if (!isChannelSdk) {
            getGameSdk().onBackPressed(activity);
        } else {
            channelSdk.onBackPressed(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onDestroy");

        if (!isChannelSdk) {
            getGameSdk().onDestroy(activity);
        } else {
            channelSdk.onDestroy(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onResume");

        if (!isChannelSdk) {
            getGameSdk().onResume(activity);
        } else {
            channelSdk.onResume(activity);
        }
    }

    @Override
    public void openUserCenter(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: openUserCenter");

        if (!isChannelSdk) {
            getGameSdk().openUserCenter(activity);
        } else {
            channelSdk.openUserCenter(activity);
        }
    }

    @Override
    public void switchAccount(final Activity activity, final PayCallback<Bundle> callback) {
        if (callback == null) {
            throw new RuntimeException("初始化需要传入ICallback对象");
        }

        getGameSdk().switchAccount(activity, new PayCallback<Bundle>() {
            @Override
            public void onSuccess(Bundle bundle) {
                if (isChannelSdk) {
                    // After a game account switch the channel SDK is initialized again rather than
                    // switched. Once that init succeeds, the caller receives the game SDK's
                    // bundle.
                    channelSdk.init(activity, new PayCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            channelInitialized = true;
                            completeBundleCallback(bundle, callback);
                        }

                        @Override
                        public void onResult(Bundle bundle) {
                            callback.onResult(bundle);
                        }
                    });
                } else {
                    completeBundleCallback(bundle, callback);
                }
            }

            @Override
            public void onResult(Bundle bundle) {
                callback.onResult(bundle);
            }
        });
    }

    @Override
    public void login(final Activity activity, final PayCallback<UserInfo> callback) {
        Log.i("dev-test", "SdkDispatcher: login , isChannelSdk = " + isChannelSdk);

        if (!isChannelSdk) {
            // A null session means init has not finished, so the login is stored and later run
            // with a null view by completeVoidCallback or completeBundleCallback. Only the last
            // deferred login is kept, because setRetryListener overwrites it.
            if (AccountManager.getInstance().getSession() == null) {
                // login is deferred until initialization has finished
                setRetryListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getGameSdk().login(activity, new WrappedCallback(callback));
                    }
                });
            } else {
                getGameSdk().login(activity, new WrappedCallback(callback));
            }
        } else {
            if (channelInitialized) {
                // Channel logins get the caller's callback directly, while game logins go through
                // WrappedCallback.
                channelSdk.login(activity, callback);
            } else {
                setRetryListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        channelSdk.login(activity, callback);
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i("dev-test", "SdkDispatcher: onCreate");

        if (!isChannelSdk) {
            getGameSdk().onCreate(activity, savedInstanceState);
        } else {
            channelSdk.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        Log.i("dev-test", "SdkDispatcher: pay");

        // No branch is needed: in an okgame package channelSdk is the cached game SDK instance.
        channelSdk.pay(activity, payInfo);
    }

    @Override
    public void logout(Context context, PayCallback<Void> callback) {
        Log.i("dev-test", "SdkDispatcher: logout");

        if (!isChannelSdk) {
            getGameSdk().logout(context, callback);
        } else {
            channelSdk.logout(context, callback);
        }
    }

    @Override
    public void onPause(Activity activity) {
        Log.i("dev-test", "SdkDispatcher: onPause");

        if (!isChannelSdk) {
            getGameSdk().onPause(activity);
        } else {
            channelSdk.onPause(activity);
        }
    }

    @Override
    public void setLogoutCallback(Context context, PayCallback<Void> callback) {
        Log.i("dev-test", "SdkDispatcher: setLogoutCallback");

        if (!isChannelSdk) {
            getGameSdk().setLogoutCallback(context, callback);
        } else {
            channelSdk.setLogoutCallback(context, callback);
        }
    }

    @Override
    public void getRealNameInfo(Activity activity, PayCallback<Bundle> callback) {
        Log.i("dev-test", "SdkDispatcher: getRealNameInfo");

        if (!isChannelSdk) {
            getGameSdk().getRealNameInfo(activity, callback);
        } else {
            channelSdk.getRealNameInfo(activity, callback);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i("dev-test", "SdkDispatcher: onNewIntent");

        if (!isChannelSdk) {
            getGameSdk().onNewIntent(intent);
        } else {
            channelSdk.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("dev-test", "SdkDispatcher: onActivityResult");

        if (!isChannelSdk) {
            getGameSdk().onActivityResult(requestCode, resultCode, data);
        } else {
            channelSdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setActivityListener(Activity activity, RoleInfo roleInfo) {
        // The game SDK always receives the role info; in channel packages the channel SDK receives
        // it too.
        getGameSdk().setActivityListener(activity, roleInfo);
        if (isChannelSdk) {
            channelSdk.setActivityListener(activity, roleInfo);
        }
    }

    /**
     * Passes onSuccess and onResult through to the wrapped callback unchanged.
     */
    public static final class WrappedCallback implements PayCallback<UserInfo> {

        public final PayCallback<UserInfo> callback;

        public WrappedCallback(PayCallback<UserInfo> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(UserInfo userInfo) {
            callback.onSuccess(userInfo);
        }

        @Override
        public void onResult(Bundle bundle) {
            callback.onResult(bundle);
        }
    }

    public final <T extends ChannelSdk> T getOrCreateSdk(String channelName, String className) {
        // T erases to ChannelSdk, so only that type is checked here; a narrower T is checked at
        // the caller's assignment.
        T sdkImpl = (T) sdkCache.get(channelName);
        if (null == sdkImpl) {
            try {
                // Needs a public no-argument constructor; any failure is printed and leaves
                // sdkImpl null.
                sdkImpl = (T) Class.forName(className).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sdkImpl == null) {
                throw new IllegalStateException("No SDK for channel " + channelName + ": " + className);
            }
            sdkCache.put(channelName, sdkImpl);
        }

        return sdkImpl;
    }

    public final ChannelSdk getGameSdk() {
        // Always the okgame entry, whatever the package's channel.
        return getOrCreateSdk("okgame", sdkClassNames.get("okgame"));
    }

    public final void completeVoidCallback(Void aVoid, PayCallback<Void> callback) {
        callback.onSuccess(aVoid);
        if (retryListener != null) {
            // Passes a null view, so deferred listeners must not use their View argument.
            retryListener.onClick(null);
            retryListener = null;
        }
    }

    public final void completeBundleCallback(Bundle bundle, PayCallback<Bundle> callback) {
        callback.onSuccess(bundle);
        if (retryListener != null) {
            retryListener.onClick(null);
            retryListener = null;
        }
    }

    public void setRetryListener(View.OnClickListener onClickListener) {
        // Replaces any earlier pending action.
        this.retryListener = onClickListener;
    }
}
