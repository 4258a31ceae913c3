package com.mopub.mraid;

/**
 * The project's bridge into MoPub's mraid package: reads the bridge's package-private click state.
 */
public final class TBMraidBridge {

    public static boolean isClicked(MraidBridge bridge) {
        return bridge.isClicked();
    }
}
