/*
 * Holds network details for one PC (MAC address, name, gateway, subnet, two IP strings, port,
 * relay host and a connection value) as a Serializable bean with plain getters and setters and no
 * validation.
 */
package kr.co.zenrarex.flyingfile.domain;

import java.io.Serializable;

/**
 * Agent Network 정보를 담는 Domain Class
 */
public class PCAgentNetworkInfoDomain implements Serializable
{
    /**
     * Fixed so serialized copies stay readable as long as the field layout is kept compatible.
     */
    private static final long serialVersionUID = 4407698236979719344L;

    private String strMac = null;
    private String strPCName = null;

    private String strGateway = null;
    private String strSubnet = null;
    private String strIP = null;
    private String strRealIP = null;
    /**
     * Zero until set by the full constructor or setnPort; no range check is made.
     */
    private int nPort = 0;
    private String strRelayHost = null;
    /**
     * An int rather than a boolean; neither constructor sets it, so it starts at 0 and only
     * setIsConnection changes it.
     */
    private int isConnection = 0;

    public PCAgentNetworkInfoDomain() {}

    /**
     * Sets seven fields in parameter order; strRelayHost stays null and isConnection stays 0, and
     * those two are only set through their setters.
     */
    public PCAgentNetworkInfoDomain(String strMac, String strPCName, String strGateway, String strSubnet, String strIP, String strRealIP, int nPort)
    {
        this.strMac = strMac;
        this.strPCName = strPCName;

        this.strGateway = strGateway;
        this.strSubnet = strSubnet;
        this.strIP = strIP;
        this.strRealIP = strRealIP;
        this.nPort = nPort;
    }

    public int getIsConnection() {
        return isConnection;
    }

    public void setIsConnection(int isConnection) {
        this.isConnection = isConnection;
    }

    public String getStrGateway() {
        return strGateway;
    }

    public void setStrGateway(String strGateway) {
        this.strGateway = strGateway;
    }

    public String getStrSubnet() {
        return strSubnet;
    }

    public void setStrSubnet(String strSubnet) {
        this.strSubnet = strSubnet;
    }

    public String getStrIP() {
        return strIP;
    }

    public void setStrIP(String strIP) {
        this.strIP = strIP;
    }

    public int getnPort() {
        return nPort;
    }

    public void setnPort(int nPort) {
        this.nPort = nPort;
    }

    public String getStrPCName() {
        return strPCName;
    }

    public void setStrPCName(String strPCName)
    {
        this.strPCName = strPCName;
    }

    public String getStrMac() {
        return strMac;
    }

    public void setStrMac(String strMac) {
        this.strMac = strMac;
    }

    public String getStrRealIP()
    {
        return strRealIP;
    }

    public void setStrRealIP(String strRealIP)
    {
        this.strRealIP = strRealIP;
    }

    public String getStrRelayHost() {
        return strRelayHost;
    }

    public void setStrRelayHost(String strRelayHost) {
        this.strRelayHost = strRelayHost;
    }
}
