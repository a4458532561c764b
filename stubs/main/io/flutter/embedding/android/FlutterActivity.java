// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity, the activity that
// hosts a Flutter app; the plugins use it only as an Activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
