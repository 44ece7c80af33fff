/*
 * Holds one process-wide touch listener in a static field; the file-transfer push handler reads it
 * and calls onTouch when one is set.
 */
package kr.co.zenrarex.flyingfile;

import kr.co.zenrarex.flyingfile.util.Log;
import kr.co.zenrarex.webserverfileshare.touch.TouchPushListener;

public class GCMListener {

    public static TouchPushListener getTouchListener() {
        return touchListener;
    }

    public static void setTouchListener(TouchPushListener touchListener) {
        Log.e("touchListener" + touchListener);
        GCMListener.touchListener = touchListener;
    }

    private static TouchPushListener touchListener = null;

}
