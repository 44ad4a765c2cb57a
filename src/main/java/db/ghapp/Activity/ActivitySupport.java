/*
 * Base activity that stores itself in context during onCreate, so subclasses can use context once
 * super.onCreate has run.
 */
package db.ghapp.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

//各页面的基类
public class ActivitySupport extends Activity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
