package okxx.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's settings, read from the manifest's meta-data; a missing one reads as "".
 */
public class GameInfo {

    public static String getGameId(Context context) {
        return get(context, "OK_GAME_ID");
    }

    public static String getSubPackageId(Context context) {
        return get(context, "OK_SUB_PACKAGE_ID");
    }

    public static String getChannelName(Context context) {
        return get(context, "OK_CHANNEL_NAME");
    }

    /** The class of the channel's SDK, in a channel package. */
    public static String getChannelSdkClass(Context context) {
        return get(context, "OK_CHANNEL_SDK_CLASS");
    }

    /** The game server's address, without a trailing slash. */
    public static String getServerUrl(Context context) {
        return get(context, "OK_SERVER_URL");
    }

    private static String get(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // aapt stores a number such as a game id as an int, so the value is not read as a String.
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
