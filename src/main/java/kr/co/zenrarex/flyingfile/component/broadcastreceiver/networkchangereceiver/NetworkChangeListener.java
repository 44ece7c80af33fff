/*
 * Callback taking an int on network change, next to int constants FLAG_MOBILE_NETWORK,
 * FLAG_WIFI_NETWORK and FLAG_NONEABLE.
 */
package kr.co.zenrarex.flyingfile.component.broadcastreceiver.networkchangereceiver;

public interface NetworkChangeListener {

    public static final int FLAG_MOBILE_NETWORK = 111;
    public static final int FLAG_WIFI_NETWORK = 222;
    public static final int FLAG_NONEABLE= 333;

    public void onChangeNetwork(int i);
}
