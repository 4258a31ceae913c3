// Stand-in for the MoPub SDK class com.mopub.mobileads.MoPubActivity: only what the integration uses.
package com.mopub.mobileads;

public class MoPubActivity extends BaseAdActivity {
}
