/*
 * A BaseRequest for the /crash path that carries the crash text under crash_info.
 */
package okxx.request;

import android.content.Context;

public class CrashReportRequest extends BaseRequest {

    public CrashReportRequest(Context context, String crashInfo) {
        super(context, "/crash");
        put("crash_info", crashInfo);
    }
}
