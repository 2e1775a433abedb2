/*
 * Immutable holder that BOkSdk builds from the /login answer's user_id, user_name and real_name;
 * AccountManager keeps the current one and getRealNameInfo reports it.
 */
package okxx.model;

/**
 * The logged-in account, as the game server's sign-in answered it.
 */
public class UserInfo {

    private final String userId;
    private final String userName;
    private final boolean realName;

    public UserInfo(String userId, String userName, boolean realName) {
        this.userId = userId;
        this.userName = userName;
        this.realName = realName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRealName() {
        return realName;
    }
}
