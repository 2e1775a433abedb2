/*
 * Immutable fields that BOkSdk posts to /role as role_id, role_name, role_level and server_id; the
 * int level is sent as its decimal text.
 */
package okxx.sdk.model;

/**
 * The game role that setActivityListener reports.
 */
public class RoleInfo {

    public final String roleId;
    public final String roleName;
    public final int roleLevel;
    public final String serverId;

    public RoleInfo(String roleId, String roleName, int roleLevel, String serverId) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
    }
}
