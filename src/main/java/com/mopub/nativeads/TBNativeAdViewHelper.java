package com.mopub.nativeads;

/**
 * The project's bridge into MoPub's nativeads package: gives the package-private view helper class,
 * whose static map holds the view-to-ad registrations.
 */
public final class TBNativeAdViewHelper {

    public static Class viewHelperClass() {
        return NativeAdViewHelper.class;
    }
}
