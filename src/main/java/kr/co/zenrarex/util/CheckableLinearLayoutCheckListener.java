/*
 * Callback interface with one method, onChecked, which receives a boolean checked state.
 */
package kr.co.zenrarex.util;

public interface CheckableLinearLayoutCheckListener
{
	public void onChecked( boolean isChecked );
}
