/*
 * Holds the four role fields the game reports (role id, role name, server id and level), all as
 * strings, with plain getters and setters and a toString that prints all four.
 */
package com.nortalio.sdk.data;

/**
 * The player's role as the game reports it (GBSdkAPI.doEnterGame).
 */
public class GBStatisticsParames {

    private String roleId;
    private String roleName;
    private String serverId;
    /**
     * The level is kept as text like the other fields, so no number check is made.
     */
    private String roleLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    @Override
    public String toString() {
        return "GBStatisticsParames{roleId=" + roleId + ", roleName=" + roleName + ", serverId="
                + serverId + ", roleLevel=" + roleLevel + "}";
    }
}
