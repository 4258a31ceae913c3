// Stand-in for the MoPub SDK class com.mopub.mobileads.MraidActivity: only what the integration uses.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.common.AdReport;
import com.mopub.mraid.MraidController;

public class MraidActivity extends Activity {
    private MraidController mraidController;

    // The report comes in the intent, under the AdReport class name.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mraidController = new MraidController((AdReport) getIntent().getSerializableExtra(AdReport.class.getName()));
        super.onCreate(savedInstanceState);
    }
}
