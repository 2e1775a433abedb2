/*
 * Declares what a game or channel SDK has to support: activity lifecycle forwarding, init, login,
 * account switching, logout, payment, exit handling and info queries. Results come back through
 * PayCallback, as onSuccess or as onResult with a Bundle.
 */
package okxx.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import okxx.sdk.model.PayCallback;
import okxx.model.PayInfo;
import okxx.sdk.model.RoleInfo;
import okxx.model.UserInfo;

public interface ChannelSdk {

	void onStart(Activity activity);

	void onStop(Activity activity);

    void openCustomerService(Activity activity);

    void exit(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Intent intent);

	/**
	 * SdkDispatcher calls this on the game SDK first and, in channel packages, on the channel SDK
	 * after it, treating onResult as failure.
	 */
	void init(Activity activity, PayCallback<Void> callback);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

	boolean hasExitGameDialog(Activity activity);

	void onBackPressed(Activity activity);

	void onDestroy(Activity activity);

	void onResume(Activity activity);

	void openUserCenter(Activity activity);

	void switchAccount(Activity activity, PayCallback<Bundle> callback);

	void login(Activity activity, PayCallback<UserInfo> callback);

	void onCreate(Activity activity, Bundle savedInstanceState);

	void pay(Activity activity, PayInfo payInfo);

	void logout(Context context, PayCallback<Void> callback);

	void onPause(Activity activity);

	void setLogoutCallback(Context context, PayCallback<Void> callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void setActivityListener(Activity activity, RoleInfo roleInfo);

	void getRealNameInfo(Activity activity, PayCallback<Bundle> callback);
}
