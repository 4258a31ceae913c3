// Stand-in for the MoPub SDK class com.mopub.mraid.MraidController: only what the integration uses.
package com.mopub.mraid;

import com.mopub.common.AdReport;

public class MraidController {
    private final AdReport adReport;

    public MraidController(AdReport adReport) {
        this.adReport = adReport;
    }
}
