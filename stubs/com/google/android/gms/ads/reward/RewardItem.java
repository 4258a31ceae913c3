// Stand-in for the AdMob SDK class com.google.android.gms.ads.reward.RewardItem: what a rewarded
// video gives the user.
package com.google.android.gms.ads.reward;

public interface RewardItem {

    int getAmount();

    String getType();
}
