/*
 * Stand-in for the old Android support library's AppCompatActivity, which no registry reachable
 * here serves. ProcessActivity and MainActivity call only android.app.Activity's members, so this
 * adds nothing to it.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
