// Stand-in for the Unity Ads SDK class com.unity3d.ads.adunit.AdUnitActivity: the activity an ad
// plays in.
package com.unity3d.ads.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
