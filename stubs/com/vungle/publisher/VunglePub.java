// Stand-in for the Vungle SDK class com.vungle.publisher.VunglePub: the SDK's single instance and
// its version.
package com.vungle.publisher;

public class VunglePub {

    // the SDK's name and version
    public static final String VERSION = "VunglePub/5.0.0";

    private static final VunglePub instance = new VunglePub();

    public static VunglePub getInstance() {
        return instance;
    }
}
