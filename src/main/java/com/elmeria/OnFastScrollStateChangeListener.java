/*
 * Callbacks that signal when a fast-scroll gesture starts and when it stops.
 */
package com.elmeria;

public interface OnFastScrollStateChangeListener {
  void onFastScrollStart();
  void onFastScrollStop();
}
