package com.dralatec.traceback.integrations.mopub;

import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

abstract class ClassLookup {

    /**
     * Read-only source table for `decodeMessage`, which reads a contiguous run of it starting at
     * offset + 4. Callers compute the length, start key and offset arguments from entries of this
     * same table, so changing one byte can alter the length, start or content of several log
     * strings at once.
     */
    private final static byte[] encodedMessages = {
            (byte)0x32, (byte)0x5A, (byte)0x2B, (byte)0xF0, (byte)0x25, (byte)0xE4, (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x2C,
            (byte)0x28, (byte)0x09, (byte)0xF4, (byte)0x10, (byte)0x04, (byte)0x04, (byte)0xF8, (byte)0x0E, (byte)0xF8, (byte)0xFB,
            (byte)0x0E, (byte)0xB7, (byte)0x47, (byte)0x04, (byte)0x12, (byte)0xF4, (byte)0x01, (byte)0x14, (byte)0xF4, (byte)0x02,
            (byte)0xCD, (byte)0xFF, (byte)0x03, (byte)0x01, (byte)0x02, (byte)0xF8, (byte)0xE2, (byte)0x30, (byte)0x25, (byte)0xE4,
            (byte)0x28, (byte)0xF0, (byte)0xEA, (byte)0x28, (byte)0x09, (byte)0xF4, (byte)0x05,
            (byte)0x0E, (byte)0xF2, (byte)0x16, (byte)0xF8, (byte)0x09, (byte)0x02, (byte)0xE2, (byte)0x17, (byte)0x10, (byte)0xF6,
            (byte)0x09, (byte)0x01, (byte)0x10, (byte)0x25, (byte)0xE4, (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x31, (byte)0x16,
            (byte)0x16, (byte)0xF8, (byte)0x10, (byte)0xF2, (byte)0xBE, (byte)0x51,
            (byte)0x04, (byte)0x08, (byte)0xAF, (byte)0x44, (byte)0x18, (byte)0xEE, (byte)0x0B, (byte)0x06, (byte)0xF8, (byte)0x04,
            (byte)0x0D, (byte)0xFC, (byte)0xCC, (byte)0x25, (byte)0xE4, (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x31, (byte)0x16,
            (byte)0x16, (byte)0xF8, (byte)0x10, (byte)0xF2, (byte)0xBE, (byte)0x47,
            (byte)0x04, (byte)0x12, (byte)0xF4, (byte)0x01, (byte)0x14, (byte)0xF4, (byte)0x02, (byte)0xCD, (byte)0x25, (byte)0xE4,
            (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x25, (byte)0x22, (byte)0x10, (byte)0x03, (byte)0xFA, (byte)0x10, (byte)0xB1,
            (byte)0x51, (byte)0x04, (byte)0x08, (byte)0xAF, (byte)0x44, (byte)0x18,
            (byte)0xEE, (byte)0x0B, (byte)0x06, (byte)0xF8, (byte)0x04, (byte)0x0D, (byte)0xFC, (byte)0xCC, (byte)0x25, (byte)0xE4,
            (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x25, (byte)0x22, (byte)0x10, (byte)0x03, (byte)0xFA, (byte)0x10, (byte)0xB1,
            (byte)0x47, (byte)0x04, (byte)0x12, (byte)0xF4, (byte)0x01, (byte)0x14,
            (byte)0xF4, (byte)0x02, (byte)0xCD, (byte)0x25, (byte)0xE4, (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x35, (byte)0x16,
            (byte)0x15, (byte)0xED, (byte)0x14, (byte)0xF5, (byte)0x04, (byte)0x02, (byte)0xBF, (byte)0x39, (byte)0x16, (byte)0xFE,
            (byte)0x04, (byte)0x0D, (byte)0xB4, (byte)0x51, (byte)0x04, (byte)0x08,
            (byte)0xAF, (byte)0x44, (byte)0x18, (byte)0xEE, (byte)0x0B, (byte)0x06, (byte)0xF8, (byte)0x04, (byte)0x0D, (byte)0xFC,
            (byte)0xCC, (byte)0x25, (byte)0xE4, (byte)0x28, (byte)0xF0, (byte)0xC1, (byte)0x2C, (byte)0x28, (byte)0x09, (byte)0xF4,
            (byte)0x10, (byte)0x04, (byte)0x04, (byte)0xF8, (byte)0x0E, (byte)0xF8,
            (byte)0xFB, (byte)0x0E, (byte)0xB7, (byte)0x51, (byte)0x04, (byte)0x08, (byte)0xAF, (byte)0x44, (byte)0x18, (byte)0xEE,
            (byte)0x0B, (byte)0x06, (byte)0xF8, (byte)0x04, (byte)0x0D, (byte)0xFC, (byte)0xCC, (byte)0x25, (byte)0xE4, (byte)0x28,
            (byte)0xF0, (byte)0xC1, (byte)0x35, (byte)0x16, (byte)0x15, (byte)0xED,
            (byte)0x14, (byte)0xF5, (byte)0x04, (byte)0x02, (byte)0xBF, (byte)0x39, (byte)0x16, (byte)0xFE, (byte)0x04, (byte)0x0D,
            (byte)0xB4, (byte)0x47, (byte)0x04, (byte)0x12, (byte)0xF4, (byte)0x01, (byte)0x14, (byte)0xF4, (byte)0x02, (byte)0xCD
    };

    /**
     * IntegrationUtils.isProductionBuild() alone chooses the strategy: direct class literals, or
     * Class.forName lookups.
     */
    static ClassLookup create() {
        // A new instance is built on every call. Neither subclass has fields, so instances behave
        // identically and can be discarded after use.
        return IntegrationUtils.isProductionBuild() ? new ProductionClassLookup() : new ObfuscatedClassLookup();
    }

    /**
     * The check methods below call these accessors only to learn whether loading succeeds and
     * discard the returned Class.
     */
    abstract Class interstitialClass() throws ClassNotFoundException;

    abstract Class rewardedVideoClass() throws ClassNotFoundException;

    abstract Class htmlBannerClass() throws ClassNotFoundException;

    abstract Class nativeAdClass() throws ClassNotFoundException;

    /**
     * Returns true when `interstitialClass()` returns normally and false when it throws anything.
     * Both paths log under a tag built from the same `decodeMessage` arguments and differ only in
     * the message arguments.
     */
    final boolean checkInterstitialClass() {
        boolean found;
        try {
            // The returned Class is ignored. The call exists only so that a missing class surfaces
            // as an exception here.
            interstitialClass();
            // If we reach here, the class exists.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)encodedMessages[80], (byte)encodedMessages[26], (short)(encodedMessages[26] - 1)));
            found = true;
        } catch (Throwable e) {
            // The class could not be loaded.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)encodedMessages[79], (byte)encodedMessages[26], 184));
            // The handler catches `Throwable`, not just `ClassNotFoundException`. A class literal
            // in `ProductionClassLookup` fails with a linkage Error such as `NoClassDefFoundError`
            // when the class is absent, and that case must also yield false rather than propagate.
            found = false;
        }
        return found;
    }

    /**
     * Same pattern as `checkInterstitialClass`, with its own message offsets for the found and
     * not-found cases.
     */
    final boolean checkRewardedVideoClass() {
        boolean found;
        try {
            rewardedVideoClass();
            // If we reach here, the class exists.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)encodedMessages[74], (byte)encodedMessages[26], 216));
            found = true;
        } catch (Throwable e) {
            // The class could not be loaded.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)encodedMessages[83], (byte)encodedMessages[26], 150));
            found = false;
        }
        return found;
    }

    /**
     * Same pattern for the banner class. The message arguments here are computed from table
     * entries rather than passed as literal offsets.
     */
    final boolean checkHtmlBannerClass() {
        boolean found;
        try {
            htmlBannerClass();
            // If we reach here, the class exists.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)(encodedMessages[26] - 1), (byte)encodedMessages[26], (short)(encodedMessages[26] | 0x80)));
            found = true;
        } catch (Throwable e) {
            // The class could not be loaded.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)encodedMessages[46], (byte)encodedMessages[26], (short)(encodedMessages[26] | 0x66)));
            found = false;
        }
        return found;
    }

    /**
     * Same pattern for the native ad class. Both outcomes share the tag used by the other three
     * checks.
     */
    final boolean checkNativeAdClass() {
        boolean found;
        try {
            nativeAdClass();
            // If we reach here, the class exists.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)(encodedMessages[26] - 1), (byte)encodedMessages[26], (short)(encodedMessages[72] + 1)));
            found = true;
        } catch (Throwable e) {
            // The class could not be loaded.
            LogUtils.LogDebug(decodeMessage((byte)encodedMessages[74], (byte)(encodedMessages[26] - 1), (short)((byte)(encodedMessages[26] - 1) | 0x1b)),
                    decodeMessage((byte)encodedMessages[46], (byte)encodedMessages[26], (short)(encodedMessages[168] - 1)));
            found = false;
        }
        return found;
    }

    // Decodes a log string from the encoded table.
    private static String decodeMessage(byte lengthKey, short mod, int offset) {
        // The output length is `lengthKey` + 22, so `lengthKey` must be at least -21. For example,
        // a `lengthKey` of 3 gives 25 characters and reads 24 table bytes.
        byte[] charArray = new byte[lengthKey + 22];
        int charArrayIndex = 0;

        // The first output byte comes from `mod` alone. For example, a `mod` of 2 starts the key
        // at 0x53 - 12 = 0x47.
        int key = (0x53 - (mod * 0x6));
        // Bytes are read from index 4 + `offset` up to 4 + `offset` + `lengthKey` + 20. That last
        // index must fall inside `encodedMessages`, or the loop throws
        // `ArrayIndexOutOfBoundsException`.
        int dataIndex = 4 + offset;

        charArray[charArrayIndex] = (byte) key;
        for (charArrayIndex++; charArrayIndex < charArray.length; charArrayIndex++) {
            // Each byte is a running sum: the previous key plus the table byte minus 3. For
            // example, a key of 0x47 and a table byte of 0x05 give 0x49. The key stays an int and
            // only its low 8 bits are stored, so growth past a byte does not matter.
            key = key + encodedMessages[dataIndex] - 3;
            charArray[charArrayIndex] = (byte) key;
            dataIndex++;
        }
        // `String(byte[], int hibyte)` with a high byte of 0 maps each byte straight to a char
        // from 0 to 255, with no charset decoding. `intern()` returns the canonical shared
        // instance.
        return new String(charArray, 0).intern();
    }

    /**
     * The class literals never throw `ClassNotFoundException`, so these overrides drop the
     * `throws` clause. A missing library shows up instead as a linkage Error, which the check
     * methods' `Throwable` handlers catch.
     */
    private static final class ProductionClassLookup extends ClassLookup {

        @Override
        protected final Class interstitialClass() {
            return MoPubInterstitial.class;
        }

        @Override
        protected final Class rewardedVideoClass() {
            return MoPubRewardedVideos.class;
        }

        @Override
        protected final Class htmlBannerClass() {
            return HtmlBannerWebView.class;
        }

        @Override
        protected final Class nativeAdClass() {
            return NativeAd.class;
        }

    }

    /**
     * Resolves each class through `Class.forName` on a name built at run time. `forName` throws
     * `ClassNotFoundException` when that name cannot be loaded, which the check methods turn into
     * false.
     */
    private static final class ObfuscatedClassLookup extends ClassLookup {

        @Override
        protected final Class interstitialClass() throws ClassNotFoundException {
            // All three `decode` arguments come from `encodedClassNames` entries. The second one
            // is negated before the cast, which `htmlBannerClass` also does and the other two
            // accessors do not.
            return Class.forName(decode((byte)encodedClassNames[19], (byte)-(encodedClassNames[57]), (byte)(encodedClassNames[5])).intern());
        }

        @Override
        protected final Class rewardedVideoClass() throws ClassNotFoundException {
            // Passes the same table entry for all three `decode` parameters.
            return Class.forName(decode((byte)(encodedClassNames[5]), (byte)(encodedClassNames[5]), (byte)(encodedClassNames[5])).intern());
        }

        @Override
        protected final Class htmlBannerClass() throws ClassNotFoundException {
            return Class.forName(decode((byte)encodedClassNames[19], (byte)-(encodedClassNames[8]), (byte)(encodedClassNames[5])).intern());
        }

        @Override
        protected final Class nativeAdClass() throws ClassNotFoundException {
            return Class.forName(decode((byte)(encodedClassNames[14]), (byte)(encodedClassNames[14]), (byte)(encodedClassNames[5])).intern());
        }

        // Decodes a class name from the encoded table.
        private static String decode(byte mod, byte arrayLength, int length) {
            // The output length is 0x27 minus `mod`, so `mod` must not exceed 0x26 for the array
            // to hold at least the first byte.
            byte[] charArray = new byte[0x27 - (byte) mod];
            int charArrayIndex = 0;

            // The start key is taken from the parameter named `length`. For example, a value of 2
            // gives 0x63 + 8 = 0x6B.
            int key = (0x63 + (length * 0x4));
            // The read start moves back 9 for each unit of `arrayLength`. For example, 3 gives
            // 0x67 - 27 = 76, and a negative value moves it forward.
            int dataIndex = (0x67 - ((byte) arrayLength * 0x9));

            charArray[charArrayIndex] = (byte) key;
            for (charArrayIndex++; charArrayIndex < charArray.length; charArrayIndex++) {
                // Unlike `decodeMessage`, each step subtracts the table byte and a further 2 from
                // the running key.
                key = key - ((byte) encodedClassNames[dataIndex]) - 2;
                charArray[charArrayIndex] = (byte) key;
                dataIndex++;
            }
            // The string is not interned here. Each accessor calls `intern()` on the result
            // itself.
            return new String(charArray, 0);
        }

        /**
         * Read-only table used only by `decode` above, indexed both for its arguments and for the
         * bytes it reads.
         */
        private final static byte[] encodedClassNames = {
                (byte)0x40, (byte)0x72, (byte)0x28, (byte)0x8C, (byte)0xF2, (byte)0x00, (byte)0x3D, (byte)0xBF, (byte)0xFC, (byte)0xFD,
                (byte)0xF9, (byte)0x11, (byte)0x32, (byte)0xBE, (byte)0x0B, (byte)0xEB, (byte)0x09, (byte)0xF1, (byte)0x0F, (byte)0x02,
                (byte)0xFB, (byte)0xEF, (byte)0x43, (byte)0xDE, (byte)0xEB, (byte)0xEB, (byte)0x09, (byte)0xF1, (byte)0x0F, (byte)0x22,
                (byte)0xDB, (byte)0xF2, (byte)0x00, (byte)0x3D, (byte)0xBF, (byte)0xFC, (byte)0xFD, (byte)0xF9, (byte)0x11, (byte)0x32,
                (byte)0xBF, (byte)0xFC, (byte)0x0B, (byte)0xF7, (byte)0xFB, (byte)0x05, (byte)0x02, (byte)0xFB, (byte)0xEF, (byte)0x43,
                (byte)0xDF, (byte)0xDC, (byte)0x1D, (byte)0xD9, (byte)0x11, (byte)0x17, (byte)0xD9, (byte)0xF8, (byte)0x0D, (byte)0xF1,
                (byte)0xFD, (byte)0xFD, (byte)0x09, (byte)0xF3, (byte)0x09, (byte)0x06, (byte)0xF3, (byte)0xF2, (byte)0x00, (byte)0x3D,
                (byte)0xBF, (byte)0xFC, (byte)0xFD, (byte)0xF9, (byte)0x11, (byte)0x32, (byte)0xBF, (byte)0xFC, (byte)0x0B, (byte)0xF7,
                (byte)0xFB, (byte)0x05, (byte)0x02, (byte)0xFB, (byte)0xEF, (byte)0x43, (byte)0xE4, (byte)0xD2, (byte)0x05, (byte)0xFF,
                (byte)0x28, (byte)0xDF, (byte)0xF1, (byte)0xFE, (byte)0x07, (byte)0xF1, (byte)0x19, (byte)0xF0, (byte)0x01, (byte)0x0A,
                (byte)0xEB, (byte)0x02, (byte)0xEC, (byte)0xF2, (byte)0x00, (byte)0x3D, (byte)0xBF, (byte)0xFC, (byte)0xFD, (byte)0xF9,
                (byte)0x11, (byte)0x32, (byte)0xBF, (byte)0xFC, (byte)0x0B, (byte)0xF7, (byte)0xFB, (byte)0x05, (byte)0x02, (byte)0xFB,
                (byte)0xEF, (byte)0x43, (byte)0xDF, (byte)0xDC, (byte)0x1D, (byte)0xD9, (byte)0x11, (byte)0x0E, (byte)0xEB, (byte)0xEC,
                (byte)0x14, (byte)0xED, (byte)0x0C, (byte)0xFD, (byte)0xFF, (byte)0x0C, (byte)0xEB, (byte)0x03, (byte)0xFD, (byte)0xF4,
                (byte)0xFA
        };
    }
}
