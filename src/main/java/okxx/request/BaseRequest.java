package okxx.request;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the game server: the path under the server's address and the fields that PayClient
 * posts. The context is the Activity that a loading dialog shows on.
 */
public class BaseRequest {

    public final Context context;
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<String, String>();

    public BaseRequest(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public BaseRequest put(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }
}
