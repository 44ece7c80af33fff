/*
 * Holds a group of mutable values describing the current state: an email, a UDPMessageDomain, PC
 * name and IP address, received and current paths, network, connect and sync flags, and integer
 * explorer, UDP version and auto-send settings, all behind getters and setters. Only two accessors
 * do more than return a field: isAutoSending turns an int into a boolean, and getCurrentPath
 * substitutes a default.
 */
package kr.co.zenrarex.flyingfile.domain;

import kr.co.zenrarex.flyingfile.udp.UDPMessageDomain;

/**
 * 현재 정보를 저장해 두는 Domain Class
 */
public class BackgroundServiceSessionInfoDomain {
    private String email;
    /**
     * Null until setMessageParam is called; no accessor here builds a default.
     */
    private UDPMessageDomain messageParam = null;
    private String pcName = null;
    private String ipAddress = null;
    private String receivedPath = null;
    private String currentPath = null;
    private boolean sameNetwork = false;
    private boolean connect = false;
    private int explorer = 0;
    private int udpVersion = 0;
    /**
     * Stored as an int but read as a boolean: any nonzero value, e.g. setAutoSending(2), makes
     * isAutoSending() return true, and only 0 returns false.
     */
    private int isAutoSending = 0;
    private boolean isSyncSending = false;

    public boolean isSyncSending() {
        return isSyncSending;
    }

    public void setSyncSending(final boolean syncSending) {
        isSyncSending = syncSending;
    }

    public boolean isAutoSending() {
        return isAutoSending != 0;
    }

    public void setAutoSending(final int autoSending) {
        isAutoSending = autoSending;
    }

    public int getUdpVersion() {
        return udpVersion;
    }

    public void setUdpVersion(final int udpVersion) {
        this.udpVersion = udpVersion;
    }

    public int getExplorer() {
        return explorer;
    }

    public void setExplorer(final int explorer) {
        this.explorer = explorer;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public UDPMessageDomain getMessageParam() {
        return messageParam;
    }

    public void setMessageParam(final UDPMessageDomain messageParam) {
        this.messageParam = messageParam;
    }

    public String getPcName() {
        return pcName;
    }

    public void setPcName(final String pcName) {
        this.pcName = pcName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getReceivedPath() {
        return receivedPath;
    }

    public void setReceivedPath(final String receivedPath) {
        this.receivedPath = receivedPath;
    }

    public boolean isSameNetwork() {
        return sameNetwork;
    }

    public void setSameNetwork(final boolean sameNetwork) {
        this.sameNetwork = sameNetwork;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(final boolean connect) {
        this.connect = connect;
    }

    public String getCurrentPath() {
        // An unset or null-assigned path reads as "root", so callers never get null here, even
        // before setCurrentPath is called.
        if (currentPath == null)
            return "root";

        return currentPath;
    }

    public void setCurrentPath(final String currentPath) {
        this.currentPath = currentPath;
    }
}
