// Stand-in for the AdMob SDK class com.google.android.gms.ads.AdActivity: the activity that shows a
// full-screen ad. The integrations only use its class name.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
