/*
 * Holds one menu entry in three public mutable fields (a resource int, a name and a flag), with
 * seven FLAG_ constants, numbered 1 through 7, as the distinct values for flag.
 */
package kr.co.zenrarex.flyingfile.domain;

/**
 * SideMenu 정보를 담는 Domain Class
 */
public class SideMenuDomain {

    public static final int FLAG_NOTICE                 = 1;
    public static final int FLAG_RECOMMEND              = 2;
    public static final int FLAG_CONF                   = 3;
    public static final int FLAG_HELP                   = 4;
    public static final int FLAG_AGENT_EXIT             = 5;
    public static final int FLAG_EXPIRYDATE             = 6;
    public static final int FLAG_EXPIRYDATE_RENEWAL     = 7;

    public int resource;
    public String name;
    public int flag;
}
