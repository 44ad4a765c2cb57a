/*
 * Logs at info level through android.util.Log.
 */
package db.ghapp.Utils;

import android.util.Log;

public class MyLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
