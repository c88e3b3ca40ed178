// Stand-in for AndroidX AppCompat's AppCompatActivity: the served AppCompat AAR needs resources
// that only Android's Gradle build links, so this plain Activity takes its place for ProxyActivity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
