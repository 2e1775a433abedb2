/*
 * Each send starts a new thread that runs post and then hands the outcome to the main looper,
 * where the loading dialog is closed before the callback runs. post form-encodes the fields in the
 * order they were put and sends them to the manifest's server address plus the request's path. Any
 * exception on the way, including an HTTP error status or a body that is not JSON, ends as the -1
 * result.
 */
package okxx.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import okxx.request.BaseRequest;
import okxx.sdk.model.PayCallback;
import okxx.util.GameInfo;

/**
 * Posts a request's fields to the game server, off the main thread. The server answers JSON with
 * "code" 0 for success, else a code and a "msg". The callback, which may be null, runs on the main
 * thread: onSuccess with the answer, or onResult with code and message; a failed connection gives
 * the code -1.
 */
public class PayClient {

    /**
     * A single handler on the main looper, so the dialog and every callback are touched only on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void send(final BaseRequest request, final PayCallback<JSONObject> callback, boolean showLoading) {
        // A plain application Context gets no loading dialog, since a dialog needs an Activity
        // window.
        final ProgressDialog loading = showLoading && request.context instanceof Activity
                ? ProgressDialog.show(request.context, null, "加载中…") : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = post(request);
                } catch (Exception e) {
                    Log.e("dev-test", "PayClient: " + request.path, e);
                    answer = null;
                }
                final JSONObject result = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loading != null) {
                            loading.dismiss();
                        }
                        if (callback == null) {
                            return;
                        }
                        if (result == null) {
                            callback.onResult(result(-1, "网络连接失败"));
                        } else if (result.optInt("code", -1) == 0) {
                            callback.onSuccess(result);
                        } else {
                            callback.onResult(result(result.optInt("code", -1), result.optString("msg")));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the failure Bundle that callbacks receive; BOkSdk also uses it for local failures,
     * such as -2 for a cancelled login.
     */
    public static Bundle result(int code, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("msg", msg);
        return bundle;
    }

    private static JSONObject post(BaseRequest request) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : request.params.entrySet()) {
            // The separator is added only after the first field; for example, session=abc then
            // user_id=10001 give session=abc&user_id=10001.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        URL url = new URL(GameInfo.getServerUrl(request.context) + request.path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // The connection gives up after 5 s without connecting or 10 s without data, and the
        // exception becomes the -1 result.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // The \A delimiter makes the whole body one token; an empty body gives an empty string,
        // which JSONObject rejects.
        Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        try {
            return new JSONObject(in.hasNext() ? in.next() : "");
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
