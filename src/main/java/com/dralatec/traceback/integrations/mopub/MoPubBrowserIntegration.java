/*
 * Tracks the MoPub in-app browser. It registers `MoPubBrowser` with the shared activity listener
 * and adds three handlers for its display, click and close events. Each handler re-posts its event
 * as the matching `EVENT_BROWSER_*` event, carrying the JSON returned by `addAdEventData` with all
 * three extra arguments null. Each event name is a `LocalEventConsts` prefix plus two decoded
 * pieces, and the second piece uses the same `decode` arguments as the listener setup.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.MoPubBrowser;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

final class MoPubBrowserIntegration extends MoPubListener {

    MoPubBrowserIntegration() {
        // Browser
        IntegrationUtils.setupActivityListener(newEventJson(
                MoPubBrowser.class.getName(),
                decode((byte)(encodedData[11] - 1), (byte)encodedData[11], (byte)encodedData[11]).intern()
        ));

        LocalEventManager.register(
                LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decode((short) 10, (byte)(keyIndex & 3), (byte)(keyIndex & 3)).intern() + decode((byte)(encodedData[11] - 1), (byte)encodedData[11], (byte)encodedData[11]).intern()
                , new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject eventJson, Object... params) {
                        // No ad-specific values are attached here; the three extra arguments to
                        // `addAdEventData` are null. The click and close handlers below follow the
                        // same shape.
                        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED, addAdEventData(eventJson, null, null, null));
                    }
                }
        );

        LocalEventManager.register(
                LocalEventConsts.EVENT_INTG_AD_CLICKED + decode((short) 10, (byte)(keyIndex & 3), (byte)(keyIndex & 3)).intern() + decode((byte)(encodedData[11] - 1), (byte)encodedData[11], (byte)encodedData[11]).intern()
                , new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject eventJson, Object... params) {
                        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLICKED, addAdEventData(eventJson, null, null, null));
                    }
                }
        );

        LocalEventManager.register(
                LocalEventConsts.EVENT_INTG_AD_CLOSED + decode((short) 10, (byte)(keyIndex & 3), (byte)(keyIndex & 3)).intern() + decode((byte)(encodedData[11] - 1), (byte)encodedData[11], (byte)encodedData[11]).intern()
                , new LocalEvent() {
                    @Override
                    public final void onEvent(JSONObject eventJson, Object... params) {
                        LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED, addAdEventData(eventJson, null, null, null));
                    }
                }
        );

    }

    /**
     * Passed only as `keyIndex` & 3, which is 1 for 125, as both `mod` and `arrayLength`.
     */
    private static int keyIndex = 125;

    private final static byte[] encodedData = new byte[] {
        (byte)0x43, (byte)0x34, (byte)0xE5, (byte)0x82, (byte)0x1A, (byte)0xD9, (byte)0x1D, (byte)0xE5, (byte)0xD8, (byte)0x28, (byte)0xF5, (byte)0x0,
        (byte)0xF4, (byte)0xEA, (byte)0x05
    };

    // Decodes a string from the encoded table.
    private static String decode(short length, byte mod, byte arrayLength) {
        // The size is 12 - `arrayLength` * 11. An `arrayLength` of 0 gives 12, and 1 gives a
        // single byte taken from the start key alone with the loop skipped. Anything from 2 upward
        // is negative and throws `NegativeArraySizeException`.
        byte[] charArray = new byte[12 - arrayLength * 11];
        int charArrayIndex = 0;

        // The start key drops by 0x13 for each unit of `mod`. For example, 0 gives 0x4D.
        int key = (0x4D - ((byte) mod * 0x13));
        int dataIndex = 4 + (short) length;
        int keyMod = 8;

        charArray[charArrayIndex] = (byte) key;
        for (charArrayIndex++; charArrayIndex < charArray.length; charArrayIndex++) {
            // The index advances before the read, so the first byte read is at 5 + `length`, not 4
            // + `length`.
            dataIndex++;
            // Each byte is the table byte plus the previous key plus a fixed 8.
            key = ((int)((byte)encodedData[dataIndex] + key + keyMod));
            charArray[charArrayIndex] = (byte) key;
        }
        // The string is not interned here; every caller in this class applies `intern()` to the
        // result.
        return new String(charArray, 0);
    }
}
