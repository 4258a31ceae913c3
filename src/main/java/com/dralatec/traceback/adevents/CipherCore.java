package com.dralatec.traceback.adevents;

/**
 * Called by AdDisplayReporter's string decoder. The decoding is not part of this source: the
 * block is left as it is.
 */
final class CipherCore {

    private CipherCore() {
    }

    static void transform(char[] block, int[] key) {
    }
}
