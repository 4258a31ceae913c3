// Stand-in for the MoPub SDK's superclass of com.mopub.mobileads.MoPubActivity, which holds the ad's AdReport.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.common.AdReport;

public class BaseAdActivity extends Activity {
    private AdReport adReport;

    // The report comes in the intent, under the AdReport class name.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adReport = (AdReport) getIntent().getSerializableExtra(AdReport.class.getName());
        super.onCreate(savedInstanceState);
    }
}
