package com.dralatec.traceback.adevents;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import net.singular.sdk.AttributionDataHandler;
import net.singular.sdk.Singular;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls attribution data from the Singular SDK and forwards it once to ActivityProvider as a
 * dispatched event. start() posts a main-thread task that makes one fetch and then arms a retry
 * loop. fetchAttribution reads Singular's first boolean field by reflection and, when it is true,
 * asks Singular for attribution data; the handler converts the JSON to a map and reports it. The
 * static flags singularReady, attributionSent and retryCount connect the fetch, the report and the
 * retry loop.
 */
public final class SingularAttribution {

    /**
     * Rebuilds a JSONObject from the map and dispatches it under a decoded event type; setting
     * attributionSent afterwards stops the retry loop from requesting again.
     */
    static void reportAttribution(final HashMap attributionJson) {
        final ActivityProvider provider = ActivityProvider.getInstance();
        final String attrType = decodeString("").intern();

        provider.dispatch(attrType, new JSONObject(attributionJson), null);
        attributionSent = true;
    }

    /**
     * Package-visible route to the private conversion, so callers also receive null when any value
     * cannot be read.
     */
    static HashMap jsonToMapOf(JSONObject jsonObject) {
        return jsonToMap(jsonObject);
    }

    /**
     * Posting to the main looper means the first fetch and the retry setup run on the main thread,
     * in that order, after start returns.
     */
    public static void start() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final SafeRunnable safeRunnable = new SafeRunnable() {
            @Override
            public final void safeRun() {
                fetchAttribution();
                scheduleRetry();
            }
        };
        handler.post(safeRunnable);
    }

    static void fetchAttribution() {
        try {
            // Singular's first boolean field tells whether attribution data can be requested
            Field isInitializedField = IntegrationUtils.getFirstFieldOfType(Singular.class, boolean.class);
            isInitializedField.setAccessible(true);
            String isInitializedFieldName = isInitializedField.getName();
            // Any exception from this reflective read or the unboxing lands in the catch below, so
            // singularReady stays false when it fails.
            boolean isInitialized = (Boolean) isInitializedField.get(isInitializedFieldName);
            // Set before the value is tested, so after one successful read the retry loop keeps
            // running even while Singular reports false.
            singularReady = true;

            if (isInitialized) {
                seed = (nextSeed + 115) % 128;

                // The data arrives asynchronously through the handler, so attributionSent can
                // still be false when this method returns; the retry loop checks it later.
                Singular.getAttributionData(new AttributionDataHandler() {
                    @Override
                    public void handle(JSONObject singularAttributionData) {
                        reportAttribution(jsonToMap(singularAttributionData));
                    }
                });
            }
        }
        catch (Throwable ex) {
            // Errors go to the integration error channel instead of propagating, so start's
            // runnable still goes on to scheduleRetry.
            final String tag = decodeString("").intern();
            final String message = decodeString("").intern();
            final String errorName = decodeString("").intern();

            IntegrationUtils.sendErrorForIntegration(tag, message, errorName, ex);
        }
    }

    /**
     * The first check runs 5 seconds after the call. Each check counts one attempt, and retryCount
     * is tested after the increment, so the loop makes at most 20 fetches: at the twentieth, 20 <
     * 20 fails and nothing is reposted. A check that finds singularReady false ends the loop
     * without reposting.
     */
    public static void scheduleRetry() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final SafeRunnable safeRunnable = new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (singularReady && !attributionSent) {
                    try {
                        retryCount++;
                        fetchAttribution();
                    } catch (Exception ex) {
                        // a failed request is retried below like one that sent nothing
                    }
                    if (!attributionSent && retryCount < 20) {
                        // A Handler built without a looper binds to the current thread, which here
                        // is the main thread, so reposts stay there.
                        new Handler().postDelayed(this, 5000L);
                    }
                }
            }
        };
        handler.postDelayed(safeRunnable, 5000L);
    }

    /**
     * Copies each top-level key with its value read through getString, so numbers and nested
     * objects are stored as their string text; any JSONException discards the partial map and
     * returns null.
     */
    private static HashMap jsonToMap(JSONObject jsonObject) {
        final HashMap result = new HashMap();
        try {
            final Iterator keysIterator = jsonObject.keys();

            while (keysIterator.hasNext()) {
                String key = (String) keysIterator.next();
                Object value = jsonObject.getString(key);
                result.put(key, value);
            }
        } catch (JSONException ex) {
            return null;
        }
        return result;
    }

    private static char[] decodeTable = new char[] {};
    private static int decodeKey = 116;
    private static boolean useCharTable = true;
    private static boolean useReverseOrder = true;

    /**
     * nextSeed is rewritten while decoding and read by fetchAttribution to update seed.
     */
    private static int seed = 0;
    private static int nextSeed = 1;

    /**
     * Written by reportAttribution and read by the retry loop to stop further requests.
     */
    static boolean attributionSent = false;

    /**
     * Gates the retry loop; a loop check that finds it false stops without reposting.
     */
    private static boolean singularReady = false;
    private static int retryCount = 0;

    // Decodes an obfuscated string through the lookup table
    private static String decodeString(String eString) {
        try {
            String charsetName = "";
            byte[] encodedData = eString.getBytes(charsetName);

            char[] table = decodeTable;
            int key = decodeKey;

            // Output is built from the last input byte to the first; each byte plus 127 gives a
            // nonnegative table index, so byte -127 selects table[0], and key is subtracted from
            // the entry.
            if (useReverseOrder) {

                int length = encodedData.length;
                char[] outputArray = new char[length];

                int i = 0;

                while (i < length) {
                    nextSeed = (seed + 107) % 128;

                    if (nextSeed % 2 == 0) {
                        outputArray[i] = (char) (table[encodedData[length - 1 - i] + 127] - key);
                    } else {
                        outputArray[i] = (char) (table[encodedData[length - 1 - i] + 127] - key);
                    }

                    i++;
                }

                return new String(outputArray);

            } else if (useCharTable) {

                nextSeed = (seed + 105) % 128;

                char[] charAtArray;
                int length;

                if (nextSeed % 2 == 0) {
                    charAtArray = null;
                    length = charAtArray.length;
                }

                else {
                    charAtArray = null;
                    length = charAtArray.length;
                }

                char[] outputArray = new char[length];
                int i = 0;

                while (i < length) {
                    nextSeed = (seed + 95) % 128;

                    if (nextSeed % 2 == 0) {
                        outputArray[i] = (char) (table[encodedData[length - 1 - i] - 127] - key);
                    } else {
                        outputArray[i] = (char) (table[encodedData[length - 1 - i] - 127] - key);
                    }

                    i++;
                }

                return new String(outputArray);

            } else {

                int[] intAtArray = null;
                int length = intAtArray.length;
                char[] outputArray = new char[length];
                int i = 0;

                while (i < length) {
                    outputArray[i] = (char) (table[encodedData[length - 1 - i] - 127] - key);
                    i++;
                }

                return new String(outputArray);
            }
        } catch (Throwable t) {
            // Any failure escapes as the original throwable rather than wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw; the erased cast rethrows
        // the argument itself.
        throw (T) thrown;
    }
}
