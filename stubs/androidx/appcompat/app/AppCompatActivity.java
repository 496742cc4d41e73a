/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity, whose AAR needs Gradle's resource merging
 * of many other AARs. It is a plain android.app.Activity and holds nothing else.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
