/*
 * On every layout change of a watched view, looks up the pending config stored under this
 * listener's key in the TrackingManager singleton and applies it to the view through
 * applyConfigFromScroll. Any exception is passed to ErrorReporter with two decoded strings and is
 * not rethrown. decodeString rebuilds those strings from a static byte table, a mask and two
 * offsets.
 */
package com.dralatec.traceback.adevents;

import android.view.View;

import org.json.JSONObject;

final class NamedLayoutListener implements View.OnLayoutChangeListener {

    private static int indexOffset = 957924909;
    private static int charBase = 974459416;
    private static byte[] table = {};
    private static int counter = 0;
    private static int nextCounter = 1;

    private String layoutKey;

    NamedLayoutListener(String tag) {
        layoutKey = tag;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            // A key with no stored config still reaches applyConfigFromScroll, which receives
            // whatever the map returns for that key.
            JSONObject pendingConfig = TrackingManager.getInstance()
                    .pendingConfigs.get(layoutKey);
            TrackingManager.applyConfigFromScroll(pendingConfig, v);
        } catch (Exception e) {
            ErrorReporter.logException(decodeString(-957924909, -974459333, (byte) 9, 28).intern(), decodeString(-957924882, -974459347, (byte) 48, 23).intern(), e, false);
        }
    }

    // Decodes an obfuscated string constant from the lookup table, xor-ing each step with the mask.
    private static String decodeString(int offset, int base, byte mask, int length) {
        StringBuilder output = new StringBuilder();
        boolean fromTable;
        // A length of -1 means the real length is read from the table at the shifted offset; any
        // other value is used as given. The counter updates in this method only change the two
        // static fields and never affect the returned text.
        if (length == -1) {
            int round = nextCounter + 113;
            counter = round % 128;
            fromTable = true;
        } else {
            fromTable = false;
        }
        if (fromTable) {
            int round = counter + 119;
            nextCounter = round % 128;
            if (table != null) {
                length = (byte) table[indexOffset + offset];
            } else {
                length = (short) ((short[]) null)[indexOffset + offset];
            }
        }
        if (length > 0) {
            // The walk starts at offset + length - 2, shifted by indexOffset and moved one further
            // when the length came from the table, and then steps backwards by one per char.
            int position = indexOffset + (offset + length - 2);
            if (fromTable) {
                position += 1;
            }
            // The first char comes straight from charBase + base. Each later char is the previous
            // char plus (table byte XOR mask): if the previous char is c and the byte is b, the
            // next char is c + (b ^ mask).
            char current = (char) (charBase + base);
            output.append(current);

            for (int i = 1; i < length; i++) {
                int round = counter + 13;
                nextCounter = round % 128;
                if (table != null) {
                    int tableRound = counter + 125;
                    nextCounter = tableRound % 128;
                    current = (char) ((table[position] ^ mask) + current);
                } else {
                    current = (char) ((((short[]) null)[position] ^ mask) + current);
                }
                position--;
                output.append(current);
            }
        }
        return output.toString();
    }

}
