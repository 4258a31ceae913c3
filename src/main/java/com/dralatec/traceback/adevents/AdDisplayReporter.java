/*
 * Reports that an ad view was displayed. It writes a debug log and then posts a local event whose
 * name joins the displayed-ad event prefix, a decoded one-character string and the ad key. The
 * event carries an empty JSON payload and the view. The log text and the middle string come from
 * decodeString, which runs pairs of packed ints through CipherCore.transform using a copy of the
 * shared static key.
 */
package com.dralatec.traceback.adevents;

import android.view.View;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

public final class AdDisplayReporter {

    private static int[] cipherKey = {};

    private String adKey;

    public AdDisplayReporter(String adKey) {
        this.adKey = adKey;
    }

    protected final void reportDisplayed(View adView) {
        LogUtils.LogDebug(
                decodeString(new int[]{}, 25).intern(),
                decodeString(new int[]{}, 12).intern());
        // The event name is built fresh on each call, so reporters with different ad keys post
        // under different event names.
        LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED +
                decodeString(new int[]{}, 1).intern() + adKey, new JSONObject(),
                adView);
    }

    // Decodes an obfuscated string constant, two ints (four chars) per round.
    private static String decodeString(int[] data, int length) {
        char[] block = new char[4];
        // Each int packs two chars, high 16 bits first and then low 16 bits, so the buffer holds
        // twice as many chars as there are ints. For example, 4 ints give 8 chars, and length then
        // selects how many of them the result keeps.
        char[] decoded = new char[data.length << 1];
        // Any change the transform makes to the key stays in this call's copy, so every decode
        // starts from the same static key.
        int[] key = (int[]) cipherKey.clone();
        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >>> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >>> 16);
            block[3] = (char) data[i + 1];
            CipherCore.transform(block, key);
            decoded[i << 1] = block[0];
            decoded[(i << 1) + 1] = block[1];
            decoded[(i << 1) + 2] = block[2];
            decoded[(i << 1) + 3] = block[3];
        }
        return new String(decoded, 0, length);
    }
}
