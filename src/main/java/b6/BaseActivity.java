package b6;

import android.app.Activity;

/** Base class of the app's activities. */
public abstract class BaseActivity extends Activity {
}
