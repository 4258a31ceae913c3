package com.dralatec.traceback;

import android.content.Context;

/**
 * An integration of an ad SDK, created by name and initialized when the SDK starts.
 */
public interface TracebackListener {
    void initialize(Context context);

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    void shutdown();
}
