// Stand-in for the alternative ad SDK class com.upsight.mediation.al.sdk.AppLovinAdRewardListener.
package com.upsight.mediation.al.sdk;

import java.util.Map;

/**
 * Callbacks for the outcomes of a reward check.
 */
public interface AppLovinAdRewardListener {
    void userRewardVerified(AppLovinAd ad, Map response);

    void userOverQuota(AppLovinAd ad, Map response);

    void userRewardRejected(AppLovinAd ad, Map response);

    void validationRequestFailed(AppLovinAd ad, int errorCode);

    void userDeclinedToViewAd(AppLovinAd ad);
}
