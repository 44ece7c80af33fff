/*
 * Callback that receives a newly chosen path string.
 */
package kr.co.zenrarex.flyingfile.component.activity;

interface OnChangePathListener {
	public void onChangePath(String path);
}
