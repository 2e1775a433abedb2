package okxx.util;

import okxx.model.UserInfo;

/**
 * Keeps the session that the game SDK's init got from the server (null until init has finished)
 * and the logged-in user (null when nobody is logged in).
 */
public class AccountManager {

    private static final AccountManager instance = new AccountManager();

    private String session;
    private UserInfo userInfo;

    public static AccountManager getInstance() {
        return instance;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
