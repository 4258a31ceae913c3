// Stand-in for the Unity Ads SDK class com.unity3d.ads.UnityAds: keeps the app's listener and
// answers its version.
package com.unity3d.ads;

public final class UnityAds {

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum UnityAdsError {
        NOT_INITIALIZED,
        INTERNAL_ERROR,
        SHOW_ERROR
    }

    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        WAITING,
        NO_FILL
    }

    private static IUnityAdsListener listener;

    public static IUnityAdsListener getListener() {
        return listener;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static String getVersion() {
        return "2.1.0";
    }
}
