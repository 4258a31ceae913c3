/*
 * On every layout change, forwards the stored web view to the tracker's onWebViewReady. Any
 * exception is logged through ErrorReporter with two decoded strings and is not rethrown.
 * decodeString builds those strings from a static byte table, an index offset, a length bias and a
 * char base.
 */
package com.dralatec.traceback.adevents;

import android.view.View;
import android.webkit.WebView;

final class WebViewLayoutListener implements View.OnLayoutChangeListener {

    private static int indexOffset = -1232622537;
    private static int lengthBias = 3;
    private static int charBase = -724247975;
    private static byte[] table = {};
    private static int counter = 0;
    private static int nextCounter = 1;

    private TrackerBase tracker;
    private WebView webView;

    WebViewLayoutListener(TrackerBase tracker, WebView webView) {
        this.tracker = tracker;
        this.webView = webView;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            tracker.onWebViewReady(webView);
        } catch (Exception e) {
            ErrorReporter.logException(decodeString(1232622537, 724248058).intern(),
                    decodeString(1232622565, 724248044).intern(), e, false);
        }
    }

    // Decodes an obfuscated string constant from the lookup table.
    private static String decodeString(int offset, int base) {
        StringBuilder output = new StringBuilder();
        // With lengthBias at 3 this starts at -1, so the table branch runs and the length becomes
        // the table byte at the shifted offset plus lengthBias.
        int length = lengthBias - 4;
        boolean fromTable;
        if (length == -1) {
            int round = counter + 67;
            nextCounter = round % 128;
            fromTable = true;
        } else {
            fromTable = false;
        }
        if (fromTable) {
            if (table != null) {
                length = (byte) (table[indexOffset + offset] + lengthBias);
            } else {
                length = (short) (((short[]) null)[indexOffset + offset] + lengthBias);
            }
        }
        if (length > 0) {
            // The walk starts at offset + length - 2 plus indexOffset, one further in the table
            // branch, and moves backwards one entry per char.
            int position = offset + length - 2 + indexOffset;
            if (fromTable) {
                int round = nextCounter + 47;
                counter = round % 128;
                position += 1;
            }
            // The first char is charBase + base. Each later char is the previous char plus the
            // table byte, with no mask applied. The counter fields change nothing in the output.
            char current = (char) (charBase + base);
            output.append(current);
            for (int i = 1; i < length; i++) {
                int round = nextCounter + 9;
                counter = round % 128;
                if (table != null) {
                    current = (char) (table[position] + current);
                } else {
                    current = (char) (((short[]) null)[position] + current);
                }
                position--;
                output.append(current);
            }
        }
        return output.toString();
    }

}
