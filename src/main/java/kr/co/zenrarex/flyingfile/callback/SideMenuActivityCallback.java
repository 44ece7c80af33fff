/*
 * Callback with four no-argument click handlers for the side menu entries.
 */
package kr.co.zenrarex.flyingfile.callback;

public interface SideMenuActivityCallback {

	void onClickNotice();
	
	void onClickHelp();
	
	void onClickRecommend();
	
	void onClickConfiguration();
}
