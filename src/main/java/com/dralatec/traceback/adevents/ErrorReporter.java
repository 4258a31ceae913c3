package com.dralatec.traceback.adevents;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

/**
 * Logs the SDK's own failures, and sends them to the backend when asked to.
 */
final class ErrorReporter {

    private ErrorReporter() {
    }

    static void logException(String tag, String message, Throwable error, boolean send) {
        if (send) {
            IntegrationUtils.sendErrorForIntegration(tag, message, error.getClass().getName(), error);
        } else {
            LogUtils.LogError(tag, message, error);
        }
    }

    static void reportError(String tag, String message, String name, Throwable error) {
        IntegrationUtils.sendErrorForIntegration(tag, message, name, error);
    }
}
