package com.selveno.rtk.service;

import java.util.UUID;

/**
 * A saved NTRIP caster profile that a user has configured;
 * persisted by {@link NtripProfileStorage}.
 */
public class NtripProfile {

    /** Per-profile id, randomly generated on creation. */
    private String id = UUID.randomUUID().toString();
    private String host;
    private int port;
    private String mountpoint;
    private String username;
    private String password;
    /**
     * Only setAutoConnectExclusive in the storage keeps this on for at most one profile; a plain
     * save does not.
     */
    private boolean autoConnect;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMountpoint() {
        return mountpoint;
    }

    public void setMountpoint(String mountpoint) {
        this.mountpoint = mountpoint;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }
}
