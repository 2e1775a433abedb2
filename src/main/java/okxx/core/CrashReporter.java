/*
 * Builds and sends crash reports. collectDeviceInfo fills the shared static extraInfo map with
 * package, game, user, device and android.os.Build values, buildCrashInfo turns that map and the
 * stack traces into one text, and reportCrash sends it through PayClient. startLooperGuard keeps
 * the main thread running after an exception by re-entering Looper.loop and reporting what was
 * thrown. extraInfo is never cleared, so keys that repeat are overwritten and keys not written
 * again stay from earlier calls.
 */
package okxx.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.okcn.okgame.out.BOkApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okxx.model.UserInfo;
import okxx.net.PayClient;
import okxx.request.CrashReportRequest;
import okxx.util.AccountManager;
import okxx.util.DeviceInfo;
import okxx.util.GameInfo;

public class CrashReporter {

    /**
     * Public and static, so entries put by other code go into every later report; HashMap gives
     * the report lines no fixed order.
     */
    public static Map<String, String> extraInfo = new HashMap<>();

    public static void handleCrash(Throwable e) {
        reportCrash(e);
    }

    public static void reportCrash(Throwable e) {
        // Must run before buildCrashInfo, which only reads the map.
        collectDeviceInfo(BOkApplication.context);                // 收集设备/包信息
        String crashInfo = buildCrashInfo(e);                   // 构建日志
        PayClient.send(new CrashReportRequest(BOkApplication.context, crashInfo), null, false);

        // 额外提示
        String trace = Log.getStackTraceString(e);
        // The toast shows only when the trace mentions ClipboardService and mentions neither of
        // the other two markers.
        if (!trace.contains("Service.startForeground()") && !trace.contains("com.swift.sandhook")
                && trace.contains("ClipboardService")) {
            Toast.makeText(BOkApplication.context, "未能访问到剪切板服务", Toast.LENGTH_SHORT).show();
        }
    }

    public static String buildCrashInfo(Throwable e) {
        // 拼接collectDeviceInfo()传入的变量
        StringBuilder ret = new StringBuilder();
        for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
            ret.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
        }
        // 拼接堆栈跟踪信息
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        // Only the direct cause is printed again as its own trace; deeper causes appear only
        // inside e's own trace.
        Throwable cause = e.getCause();
        if (cause != null) {
            cause.printStackTrace(printWriter);
        }
        printWriter.close();
        ret.append(writer.toString());
        String crashInfo = ret.toString();

        Log.d("dev-test", "crashInfo = " + crashInfo);
        return crashInfo;
    }

    // ============= 守护主Looper =============
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void startLooperGuard() {
        // The posted runnable runs inside the main looper, and the nested Looper.loop then handles
        // all later messages. An exception from one of them leaves the nested loop, is reported,
        // and the while loop enters it again, so this runnable never returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 重新attach主Looper
                while (true) {
                    try {
                        Looper.loop();
                    } catch (Throwable e) {
                        handleCrash(e);
                    }
                }
            }
        });
    }

    public static void collectDeviceInfo(Context ctx) {

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String packageName = pi.applicationInfo.packageName;
                // A missing versionName is stored as the text "null".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                String gameId = GameInfo.getGameId(ctx);
                String subPackageId = GameInfo.getSubPackageId(ctx);

                UserInfo userInfo = AccountManager.getInstance().getUserInfo();
                // Without a logged-in user the user keys are not written, so values from an
                // earlier call remain in the map.
                if (userInfo != null) {
                    String userId = userInfo.getUserId();
                    String userName = userInfo.getUserName();
                    extraInfo.put("用户ID", userId);
                    extraInfo.put("账号名", userName);
                }
                extraInfo.put("手机型号", DeviceInfo.getModel());
                extraInfo.put("手机系统版本", DeviceInfo.getOsVersion());

                extraInfo.put("包名", packageName);
                extraInfo.put("版本名", versionName);
                extraInfo.put("版本号", versionCode);
                extraInfo.put("游戏ID", gameId);
                extraInfo.put("子包ID", subPackageId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dev-test", "收集设备信息出错", e);
        }
        // Each Build field is read as a static with get(null) and stored under its own field name.
        // A failure on one field, such as a null value, is logged and the remaining fields are
        // still read.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                extraInfo.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                Log.e("dev-test", "收集奔溃日志出错", e);
            }
        }
    }
}
