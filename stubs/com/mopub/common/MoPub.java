// Stand-in for the MoPub SDK class com.mopub.common.MoPub: only what the integration uses.
package com.mopub.common;

public class MoPub {
    public static final String VERSION = "1.0.0";
}
