// Stands in for androidx.appcompat.app.AppCompatActivity (androidx appcompat), which no registry reachable here
// serves: Cordova only needs an Activity under this name.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
