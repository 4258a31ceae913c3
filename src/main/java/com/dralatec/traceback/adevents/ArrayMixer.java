package com.dralatec.traceback.adevents;

/**
 * Called by WebViewAdTracker's string decoder. The decoding is not part of this source: the
 * states are left as they are.
 */
final class ArrayMixer {

    private ArrayMixer() {
    }

    static void mix(char[] keyState, char[] mixState, int index) {
    }
}
