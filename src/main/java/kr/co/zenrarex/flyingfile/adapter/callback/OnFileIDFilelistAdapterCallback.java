/*
 * Empty interface that declares no methods for implementers.
 */
package kr.co.zenrarex.flyingfile.adapter.callback;

public interface OnFileIDFilelistAdapterCallback {
}
