/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity: Cordova's classes name it, and AppCompat
 * itself needs resources that only Android's Gradle build makes. A plain Activity here.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
