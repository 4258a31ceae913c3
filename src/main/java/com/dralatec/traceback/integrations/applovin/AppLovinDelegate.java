package com.dralatec.traceback.integrations.applovin;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;

/**
 * AppLovin integration delegate.
 * This delegate checks for the existence of the AppLovin SDK and then it delegates
 * to the appropriate implementation of AppLovin within the TraceBack library.
 */
class AppLovinDelegate
        implements TracebackListener {
    /**
     * Shared input for decode(int, short, byte). It is assigned once in the static initializer
     * below and never written afterwards.
     */
    private static final byte[] encodedText;
    private TracebackListener delegate;

    /**
     * Chooses the implementation at construction. The base SDK integration wins if its ad class
     * loads, otherwise the alternative one is used. If neither loads, the constructor throws, so
     * delegate is never null on a built instance.
     */
    public AppLovinDelegate() {
        boolean sdkAdClassAvailable = false;

        // Choose the correct SDK probe class to look for base SDK classes.
        AdClassProbe adClassProbe;

        // The prod probe references the ad classes directly. The other probe looks them up by name
        // at runtime.
        if (IntegrationUtils.isProductionBuild()) {
            adClassProbe = new ClassLiteralProbe();
        } else {
            adClassProbe = new ByNameClassProbe();
        }

        // First check for the base SDK
        final boolean baseSdkAdClassAvailable = adClassProbe.isAdClassAvailable();
        if (baseSdkAdClassAvailable) {
            sdkAdClassAvailable = true;

            // Assigning here gives the base SDK priority, because the alternative branch below
            // only assigns while delegate is still null.
            delegate = new AppLovinIntegration();
        }
        // The alternative probe runs and logs even when the base SDK was found. Only the
        // assignment is conditional.
        final boolean altAdClassAvailable = adClassProbe.isAltAdClassAvailable();
        if (altAdClassAvailable & delegate == null) {
            sdkAdClassAvailable = true;

            delegate = new UpsightAppLovinIntegration();
        }

        // Failing here keeps every forwarding method below from meeting a null delegate.
        if (!sdkAdClassAvailable) {
            throw new RuntimeException(decode(0, (short) 0, (byte) 0).intern());
        }
    }

    /**
     * Each listener call forwards unchanged to whichever integration the constructor installed.
     */
    @Override
    public void initialize(Context context) {
        delegate.initialize(context);
    }

    // Integration Information
    @Override
    public String getListenerName() {
        return delegate.getListenerName();
    }

    @Override
    public String getListenerVersion() {
        return delegate.getListenerVersion();
    }

    @Override
    public String getSdkVersion() {
        return delegate.getSdkVersion();
    }

    @Override
    public String getMinSdkVersion() {
        return delegate.getMinSdkVersion();
    }

    @Override
    public String getMaxSdkVersion() {
        return delegate.getMaxSdkVersion();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    static {
        byte[] decode = {122, 121, -46, 83, 31, -81, 63, 13, -2, -6, 1, 5, -15, 3, -80, 81, -17, 5, -77, 68, 7, 4, -9, -12};
        
        encodedText = decode;
    }

    /**
     * Builds a string from encodedText. Length is 21 - 3*i, and reading starts at index 4 -
     * 2*offset. Each next value is the previous one plus the table entry plus 2. With (0, 0, 0)
     * the result has 21 chars read from indexes 4 through 23, the last entry of the 24-byte table.
     */
    private static String decode(int i, short j, byte offset) {
        int length = 21 - i * 3;
        byte[] input = encodedText;
        byte[] output = new byte[length];
        int index = 4 - offset * 2;
        int b = 78 - j * 2;
        int i2 = 0;
        while (true) {
            int next = i2 + 1;
            // The int sum keeps growing, but the byte cast on store wraps it modulo 256.
            output[i2] = (byte) b;
            if (next == length) {
                // With hibyte 0 this constructor maps each byte to one char in U+0000 to U+00FF,
                // whatever the platform charset.
                return new String(output, 0);
            }
            b = input[index] + b + 2;
            index++;
            i2 = next;
        }
    }
    
    /**
     * An abstract class used to determine if AppLovin Ad classes are available in the
     * application's package
     */
    private static abstract class AdClassProbe {
        private static final byte[] encodedClassNames;

        /**
         * Return the class of the main Ad when the base AppLovin SDK is available.
         *
         * @return The core SDK Ad class (interface)
         * @throws ClassNotFoundException
         */
        abstract Class getSdkAdClass() throws ClassNotFoundException;

        /**
         * Return the class of the main Ad when the alternative SDK is available.
         *
         * @return The alternative SDK AppLovin class (interface)
         * @throws ClassNotFoundException
         */
        abstract Class getAltAdClass() throws ClassNotFoundException;

        /**
         * Return true if the class of the main Ad is available for loading by the app classloader
         *
         * @return True if the Ad class is available to load, otherwise false.
         */
        private boolean isAdClassAvailable() {
            // Catches Throwable, not Exception. The direct-reference probe fails with
            // NoClassDefFoundError, and the by-name probe fails with ClassNotFoundException.
            boolean adClassAvailable = false;
            try {
                getSdkAdClass();
                LogUtils.LogDebug(decode(96, (short) 20, (short) 18), decode(55, (short) 0, (short) 0));
                adClassAvailable = true;
            } catch (Throwable e) {
                LogUtils.LogDebug(decode(96, (short) 20, (short) 18), decode(34, (short) 13, (short) 17));
            }
            return adClassAvailable;
        }

        /**
         * Return true if the class of the alternative Ad is available for loading by the app classloader
         *
         * @return True if the alternative Ad class is available to load, otherwise false.
         */
        private boolean isAltAdClassAvailable() {
            // Mirrors isAdClassAvailable for the alternative SDK class, with its own pair of log
            // messages.
            boolean altAdClassAvailable = false;
            try {
                getAltAdClass();
                LogUtils.LogDebug(decode(96, (short) 20, (short) 18), decode(0, (short) 9, (short) 0));
                altAdClassAvailable = true;
            } catch (Throwable e) {
                LogUtils.LogDebug(decode(96, (short) 20, (short) 18), decode(131, (short) 14, (short) 0));
            }
            return altAdClassAvailable;
        }
        
        static {
            byte[] decode = {13, -97, -96, -12, 47, 0, -36, 35, 7, -13, 5, -78, 70, 9, 3, -82, 38, 47, -2, -14, -69, 83, -15, 7, -75, 78, 1, 5, -84, 65, 21, -21, 8, 3, -11, 1, 10, -7, -55, -4, 0, -2, -1, -11, -33, 52, 30, -17, 2, 2, -3, -1, 2, 8, -42, 47, 0, -36, 35, 7, -13, 5, -37, 37, 6, -15, 2, 11, -17, 19, -11, 6, -1, -33, 20, 13, -13, 6, -2, 13, 47, 0, -36, 35, 7, -13, 5, -78, 83, -15, 7, -75, 68, 1, 15, -15, -2, 17, -15, -1, -54, 19, 2, 14, -9, -11, 17, -82, 33, 47, 0, -36, 35, 7, -13, 5, -78, 83, -15, 7, -75, 78, 1, 5, -84, 65, 21, -21, 8, 3, -11, 1, 10, -7, -55, 47, 0, -36, 35, 7, -13, 5, -78, 70, 9, 3, -82, 38, 47, -2, -14, -69, 83, -15, 7, -75, 68, 1, 15, -15, -2, 17, -15, -1, -54};
            
            encodedClassNames = decode;
        }

        /**
         * Output length is 22 + j, and the first value is 65 + k. The cursor starts at 134 - i and
         * advances before each read, so the first read is index 135 - i and 21 + j entries are
         * consumed. For (96, 20, 18) that is 42 chars from indexes 39 through 79. Reads past the
         * table end throw ArrayIndexOutOfBoundsException.
         */
        private static String decode(int i, short j, short k) {
            byte[] output = new byte[22 + j];
            byte b = (byte) (65 + k);
            int i2 = 0;
            int len = output.length - 1;
            int sharp = 134 - i;
            byte[] input = encodedClassNames;
            while (true) {
                int i3 = i2;
                output[i3] = b;
                i2 = i3 + 1;
                if (i3 != len) {
                    sharp++;
                    // Addition on a byte wraps on overflow, so each value stays in byte range.
                    b += input[sharp];
                } else {
                    return new String(output, 0).intern();
                }
            }
        }
    }

    /**
     * An implementation of the {@link AdClassProbe} that returns SDK and alternative AppLovin SDK classes in Prod builds.
     */
    private static final class ClassLiteralProbe
            extends AdClassProbe {
        /**
         * {@inheritDoc}
         */
        @Override
        public final Class getSdkAdClass() {
            return AppLovinAd.class;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Class getAltAdClass() {
            return com.upsight.mediation.al.sdk.AppLovinAd.class;
        }
    }

    /**
     * An implementation of the {@link AdClassProbe} that loads the AppLovin SDK classes by name
     * in non-prod builds.
     */
    private static final class ByNameClassProbe
            extends AdClassProbe {
        private static final byte[] encodedClassNames;

        /**
         * {@inheritDoc}
         */
        @Override
        public final Class getSdkAdClass()
                throws ClassNotFoundException {
            // Both arguments come from entries 34 and 17 of the table itself. Editing either entry
            // changes which class name is requested.
            byte b = encodedClassNames[34];
            
            return Class.forName(decode(b, encodedClassNames[17], b).intern());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final Class getAltAdClass()
                throws ClassNotFoundException {
            byte b = encodedClassNames[34];
            
            // Uses the same two entries in swapped roles, which selects the other class name.
            return Class.forName(decode(b, b, encodedClassNames[17]).intern());
        }
        
        static {
            byte[] decode = {92, -7, -72, -26, -12, 2, 63, -71, 5, -3, 10, 2, -1, -12, 70, -63, 8, 1, -5, 8, -19, 11, -6, 1, 64, -51, -11, 62, -69, 15, -7, 61, -19, -47, 0, 36, -35, -7, 13, -5, 45, -35, -12, 2, 63, -51, -15, 0, 4, -3, -7, 13, -5, 64, -69, 15, -7, 61, -19, -47, 0, 36, -35, -7, 13, -5, 45, -35};
            
            encodedClassNames = decode;
        }

        /**
         * Output length is 39 - 12*j, so j = 0 gives 39 and j = 1 gives 27. Values start at 99 -
         * 3*i and each step subtracts the next table entry. The cursor starts at 41 - 38*offset
         * and advances before reading, so offset 0 reads from index 42 and offset 1 from index 4.
         */
        private static String decode(int i, short j, byte offset) {
            int length = 39 - j * 12;
            byte[] input = encodedClassNames;
            byte[] output = new byte[length];
            int index = 41 - offset * 38;
            int b = 99 - i * 3;
            int i2 = 0;
            while (true) {
                int next = i2 + 1;
                output[i2] = (byte) b;
                if (next == length) {
                    return new String(output, 0);
                }
                index++;
                b -= input[index];
                i2 = next;
            }
        }
    }
}
