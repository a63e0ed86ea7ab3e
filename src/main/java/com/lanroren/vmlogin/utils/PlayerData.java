/*
 * Holds one account in memory: the UUID, name and registration IP fixed at construction, plus a
 * changeable password hash, last login time and IP, login history and last position. The
 * constructor copies the registered IP into the last login IP, so an account that has never logged
 * in reports the same address for both. The last login time starts at 0, and the position starts
 * at world 0.5, 64.0, 0.5 facing 0, 0 until a setter replaces it.
 */
package com.lanroren.vmlogin.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One registered account as stored in players.yml. The location fields default to DataManager's
 * fallbacks, and the last login IP to the registered one.
 */
public class PlayerData {
    private final String uuid;
    private final String username;
    private String hashedPassword;
    private final String registeredIp;
    private long lastLoginTime;
    private String lastLoginIp;
    /**
     * Starts empty and mutable; the getter hands out this live list, and setLoginHistory stores
     * the given list object as it is rather than copying it, so later changes to either list show
     * here.
     */
    private List<String> loginHistory = new ArrayList<>();
    private String lastWorld = "world";
    private double lastX = 0.5;
    private double lastY = 64.0;
    private double lastZ = 0.5;
    private float lastYaw = 0.0f;
    private float lastPitch = 0.0f;

    public PlayerData(String uuid, String username, String hashedPassword, String registeredIp) {
        this.uuid = uuid;
        this.username = username;
        this.hashedPassword = hashedPassword;
        this.registeredIp = registeredIp;
        this.lastLoginIp = registeredIp;
    }

    public String getUuid() { return uuid; }
    public String getUsername() { return username; }
    public String getHashedPassword() { return hashedPassword; }
    public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }
    public String getRegisteredIp() { return registeredIp; }
    public long getLastLoginTime() { return lastLoginTime; }
    public void setLastLoginTime(long lastLoginTime) { this.lastLoginTime = lastLoginTime; }
    public String getLastLoginIp() { return lastLoginIp; }
    public void setLastLoginIp(String lastLoginIp) { this.lastLoginIp = lastLoginIp; }
    public List<String> getLoginHistory() { return loginHistory; }
    public void setLoginHistory(List<String> loginHistory) { this.loginHistory = loginHistory; }
    public String getLastWorld() { return lastWorld; }
    public void setLastWorld(String lastWorld) { this.lastWorld = lastWorld; }
    public double getLastX() { return lastX; }
    public void setLastX(double lastX) { this.lastX = lastX; }
    public double getLastY() { return lastY; }
    public void setLastY(double lastY) { this.lastY = lastY; }
    public double getLastZ() { return lastZ; }
    public void setLastZ(double lastZ) { this.lastZ = lastZ; }
    public float getLastYaw() { return lastYaw; }
    public void setLastYaw(float lastYaw) { this.lastYaw = lastYaw; }
    public float getLastPitch() { return lastPitch; }
    public void setLastPitch(float lastPitch) { this.lastPitch = lastPitch; }
}
