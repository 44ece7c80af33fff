/*
 * Callback interface that is handed a boolean checked state through onChecked.
 */
package kr.co.zenrarex.util;

public interface CheckableImageButtonListener
{
	public void onChecked( boolean isChecked );
}
