package com.dralatec.traceback.adevents;

/**
 * Called by a string decoder in TrackingManager. The decoding is not part of this source: the pair
 * is left as it is.
 */
final class ViewCipher {

    private ViewCipher() {
    }

    static void decode(char[] pair, char key1, char key2, char key3, char key4) {
    }
}
