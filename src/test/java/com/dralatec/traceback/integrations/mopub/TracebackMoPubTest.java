package com.dralatec.traceback.integrations.mopub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.text.TextUtils;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TracebackMoPubTest {

    @Test
    public void appStartLoadsTheIntegrationWithEveryPartWhoseSdkClassIsPresent() throws Exception {
        TracebackListener mopub = null;
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            if (integration instanceof TracebackMoPub) {
                mopub = integration;
            }
        }
        assertNotNull("the SDK loaded TracebackMoPub", mopub);

        // browser, interstitial, rewarded, banner and native (the last with its checker)
        Class<?>[] parts = {MoPubBrowserIntegration.class, MoPubActivityIntegration.class, InterstitialAdapter.class,
                MoPubBannerIntegration.class, DeferredNativeAdIntegration.class, AdIntegrationChecker.class};
        for (Class<?> part : parts) {
            assertNotNull(part.getSimpleName(), IntegrationUtils.getFirstFieldOfType(MoPubListener.class, part).get(mopub));
        }

        String[] answers = {mopub.getListenerName(), mopub.getListenerVersion(), mopub.getSdkVersion(),
                mopub.getMinSdkVersion(), mopub.getMaxSdkVersion()};
        for (int i = 0; i < answers.length; i++) {
            assertFalse("answer " + i, TextUtils.isEmpty(answers[i]));
        }
    }
}
