/*
 * Holds the enums for an ad's type and an advertiser id's type, each constant carrying a fixed
 * integer code for use in events.
 */
package com.dralatec.traceback;

public final class Advertising {

    /**
     * Private constructor: the class only groups enums and is never instantiated.
     */
    private Advertising() {
    }

    public enum AdType {
        UNKNOWN(0), BANNER(1), INTERSTITIAL(2), VIDEO(3), REWARDED_VIDEO(4), INCENTIVIZED(5), NATIVE(6),
        NATIVE_HTML(7);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Searches values() in order; a code with no match, e.g. 9 or -1, maps to UNKNOWN instead
         * of failing.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * What an event's advertiser id is.
     */
    public enum AdvertiserIdType {
        /**
         * Unlike AdType, this enum has no fromInt and no zero code; its codes start at 1.
         */
        PACKAGE_NAME(1), AMAZON_ID(2), DOMAIN(3);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
