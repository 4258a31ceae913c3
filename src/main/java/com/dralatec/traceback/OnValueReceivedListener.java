/*
 * Callback for a fetched value; getWebViewJs passes the path, then the script.
 */
package com.dralatec.traceback;

public interface OnValueReceivedListener {
    void onValueReceived(String script, String value);
}
