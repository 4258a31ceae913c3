package com.dralatec.traceback.adevents;

/**
 * Called by a string decoder in AdEventTracker. The decoding is not part of this source: the
 * characters are returned as they are.
 */
final class CharDecoder {

    private CharDecoder() {
    }

    static char[] decode(long key, char[] chars) {
        return chars;
    }
}
