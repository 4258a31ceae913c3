// Stand-in for the MoPub SDK class com.mopub.common.MoPubBrowser: only what the integration uses.
package com.mopub.common;

import android.app.Activity;

public class MoPubBrowser extends Activity {
}
