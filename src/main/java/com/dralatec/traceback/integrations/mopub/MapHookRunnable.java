/*
 * Swaps the static WeakHashMap found on the MoPub native view helper class for a WrappedViewMap
 * that is seeded with the old map's entries. Later view-to-ad registrations then pass through the
 * wrapper. The wrapper keeps this runnable and reads its integration field to attach listeners. A
 * failure at any step is reported through IntegrationUtils rather than thrown.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.TBNativeAdViewHelper;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

final class MapHookRunnable extends SafeRunnable {
    final DeferredNativeAdIntegration integration;

    MapHookRunnable(DeferredNativeAdIntegration integration) {
        this.integration = integration;
    }

    @Override
    public final void safeRun() {
        try {
            // The field is static, so the get and set below pass null as the instance.
            Field map = IntegrationUtils.getFirstFieldOfType(TBNativeAdViewHelper.viewHelperClass(), WeakHashMap.class, Modifier.STATIC, 0);
            map.setAccessible(true);
            WeakHashMap oldMap = (WeakHashMap)map.get(null);
            // Handing the old map to the wrapper keeps entries that were registered before the
            // swap.
            map.set(null, new WrappedViewMap(this, oldMap));
        }
        catch (Throwable e) {
            // A failure is only reported. The helper keeps its original map, so no listeners are
            // attached through this hook.
            IntegrationUtils.sendErrorForIntegration(ERROR_ORIGIN.intern(), decodeString((byte) (encodedStrings[15] - 1), (byte) (offset | 0x15), (byte) (encodedStrings[41] + 1)).intern(), decodeString((byte) encodedStrings[32], (byte) encodedStrings[60], (byte) encodedStrings[60]).intern(), e);
        }
    }

    // decodes an obfuscated string stored in encodedStrings
    private static String decodeString(short seed, int start, byte lengthOffset) {
        // The output has lengthOffset + 5 bytes. The first byte comes from seed, and each
        // following byte subtracts the table entry at a moving position and adds one.
        int position = 65 - start;
        int value = 83 - seed * 2;
        byte[] source = encodedStrings;
        int index = -1;
        int size = lengthOffset + 5;
        byte[] chars = new byte[size];
        int last = size - 1;
        while (true) {
            index++;
            chars[index] = (byte) value;
            if (index == last) {
                return new String(chars, 0);
            }
            value = value - source[position] + 1;
            position++;
        }
    }

    /**
     * Read by the error report in safeRun. Changing it changes which string that call builds.
     */
    private static int offset = 40;
    private static final byte encodedStrings[] = {10, -41, -107, 73, -44, 1, 4, -2, 83, -82, 15, -14, 1, 12, -4, 8, 72, -84, 6, 81,
            -77, 14, -18, 12, -12, 18, 70, -64, -2, -14, 5, 1, 3, 2, 12, 34, -44, -33, 32, -36, 20, 21, -18, -18, 12,
            -12, 18, 34, -32, -10, -1, 14, 3, 3, -18, 16, 2, 25, -28, -9, 0, 16, -8, 10, -12, -33, 32, -36, 20};

    /**
     * Static initializers run in textual order, so the table above must be declared first. If this
     * line came before it, decodeString would read a null array.
     */
    private static String ERROR_ORIGIN = decodeString((byte) encodedStrings[60], (byte) (encodedStrings[60] | 0x23), (byte) ((byte) (encodedStrings[60] | 0x23) - 4));

}
