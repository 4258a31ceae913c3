// Stand-in for the MoPub SDK class com.mopub.mobileads.MraidVideoPlayerActivity: only what the integration uses.
package com.mopub.mobileads;

import android.app.Activity;

public class MraidVideoPlayerActivity extends Activity {
}
