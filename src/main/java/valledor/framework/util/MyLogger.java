/*
 * Wraps android.util.Log with a fixed tag; getLogger makes a new instance each call.
 */
package valledor.framework.util;

import android.util.Log;

public class MyLogger {

    private String mTag = null;

    private MyLogger(String tag) {
        mTag = tag;
    }

    public static MyLogger getLogger(String tag) {
        return new MyLogger(tag);
    }

    public void v(String msg) {
        Log.v(mTag, msg);
    }
}
