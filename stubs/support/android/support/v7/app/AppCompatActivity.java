// Stand-in for the Android support library's AppCompatActivity (no reachable registry serves it):
// only the members this app calls, handing on to the framework's own action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * A framework ActionBar here, not the library's support ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
