/*
 * Stand-in for the Cocos2d-x script bridge. There is no script engine here: the script text is
 * handed to the log under this class's name, where a run can see it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
