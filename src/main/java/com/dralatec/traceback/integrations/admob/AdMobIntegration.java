/*
 * Reports clicks on AdMob ads as local events. initialize starts a looper thread and creates five
 * per-format sub-integrations. AdListenerWrapper passes each callback on to the app's listener
 * and, when the app is left, schedules a click report on the main thread. Reports go through
 * onAdClickedWithHash and handleAdClick, which sort the click URL into one of three events or drop
 * it; buildEventData then merges advertiser data, any mediation block and the base ad fields into
 * the posted object. Advertiser, package and siv data are read from ad objects by reflection, and
 * a shared click-hash set lets a recorded click suppress the wrapper's later report.
 */
package com.dralatec.traceback.integrations.admob;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.TrackingManager;
import com.dralatec.traceback.adevents.EventUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the TracebackListener callbacks for this network. The instance also keeps the state
 * that the click paths share: the click hashes, pending custom data, siv and the looper thread.
 */
class AdMobIntegration implements TracebackListener {

    /**
     * Backing table for decodeString. Each string is read as a run of entries starting four past
     * the storeStart argument, and many calls also take their seed or salt from single entries
     * here, so editing any value can change several unrelated strings at once. It is declared
     * before every static field and the static block that decode from it, because static
     * initializers run in textual order and a later declaration would still be null when they run.
     */
    private static final byte[] encodedBytes = {12, -41, 127, 119, 8, -25, 27, -67, 0, 3, -11, 12, 0, 17, 4, 10, 7, -43, 3, -2, 2,
            2, 10, -8, -5, 77, -75, 19, 22, -19, -18, 18, -4, 4, -13, 25, 44, -44, 48, -68, -1, 20, -16, 0, 3, 10, -4,
            8, 64, -13, 14, 1, 55, -58, 3, 53, 0, 5, -54, -14, 1, 68, -66, -4, 20, 54, -46, -7, 58, -3, -44, -7, 58, 3,
            -4, 5, -2, -16, 4, 7, -46, 14, 5, -18, 12, -12, 18, 70, -40, 6, 4, 71, -7, -75, -4, 10, 12, -9, 10, 63, -63,
            8, -12, 11, -7, 8, 35, -40, 4, 7, -7, 67, 10, 0, -27, 1, 30, -6, -77, 8, 11, 0, 0, -2, -4, 10, 2, 62, -1,
            10, -90, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -72, -3, -2, 44, -50, 5, 3, 18, 66, -69, -11, 4,
            3, 78, -66, 3, -11, -2, 16, -7, 3, -6, 38, -36, 9, -8, -25, 27, -6, -66, -8, 71, -64, 0, -4, 12, 4, -18, 83,
            8, -92, 85, -17, -34, 30, -42, 4, -5, 6, 81, -40, 6, -108, 22, -16, 83, -83, 19, 19, -27, 12, -23, 40, -18,
            -1, 3, -18, 89, -28, 30, -14, -56, -11, 1, 5, -2, 53, 6, -32, 45, -45, 3, 45, -45, -18, 5, 12, -23, 31, 46,
            -46, -9, -7, 1, 9, -4, 8, 11, 46, -46, -5, -11, 3, 19, 45, -45, -21, 0, 6, -2, 14, 11, 45, -45, -3, -14, 1,
            -2, 25, 45, -45, -6, 0, -14, 20, -7, -2, -6, 25, 29, -29, -11, 6, 40, -29, -2, 3, 59, -4, -53, 51, -3, -55,
            45, 1, 1, 1, -85, 22, -16, 83, -76, 9, -13, 1, 19, -5, 3, 70, -28, 30, -68, 56, -53, 4, -18, 20, 39, 1, 1,
            1, 1, 1, 1, 1, -83, 3, -6, 90, -90, -20, -12, 11, -4, -4, 8, 72, -47, -16, -5, 3, 94, -66, 3, -18, 18, -4,
            73, -7, -60, 61, 10, -90, -1, 22, -16, 83, -83, 19, 32, -40, 4, 7, -7, 23, -28, 7, 77, -28, 30, -58, 53,
            -64, -11, 1, 5, 55, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 5, -2, -14, 15, -12, -3, 14, 7, -1, -13, 70,
            -52, -11, 3, 63, -64, 16, -5, 3, 5, -2, 54, -49, -1, -8, 2, 69, -4, 13, -6, -64, -11, 1, 5, -2, 58, 12, 1,
            -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 5, -2, -14, 15, -12, -3, 14, 7, -1, -13, 70, -52, -11, 3, 63, -64, 16,
            -5, 3, 5, -2, 54, -49, -1, -8, 2, 69, -53, 35, 1, 1, -115, 94, -66, 3, -18, 18, -4, 73, -7, -60, 61, 10,
            -90, -1, -52, -16, 12, 58, -61, 8, -8, 8, -12, 13, 64, 1, -2, 1, -115, 67, 1, 1, -106, 19, 26, -35, -2, 45,
            -28, -18, 20, 66, -28, 30, -90, -5, -5, 13, 46, 12, 1, -61, -1, 14, -6, -2, 8, 5, -2, -14, 70, -56, -7, 1,
            9, -4, 8, 56, -52, -11, 3, 63, 1, -115, 1, 1, -115, 8, -25, 27, -83, 19, 22, -19, -18, 18, -4, 4, -13, 25,
            44, -44, 1, 1, 1, -85, 22, -16, 83, -64, -2, 24, -33, 14, 27, -24, -12, 11, -7, 8, 35, -40, 4, 7, -7, 76,
            -28, 30, -71, 8, -12, 11, -7, 8, 35, -40, 4, 7, -7, 49, -8, 14, 0, -9, 8, 2, 1, 4, -5, 7, -1, -2, 24, -33,
            14, 32, -40, 4, 7, -7, 23, 4, 7, 29, -108, 22, -16, 83, -83, 19, 34, -46, 1, 40, -26, 19, -18, -1, 3, -18,
            89, -28, 30, -14, -43, 0, 59, -4, -53, -3, -14, 1, 40, -26, 10, 0, 59, -4, -53, 3, -2, 3, 59, -4, -53, 51,
            -47, 0, 59, -4, -53, 3, -2, 3, 59, -4, -53, 51, -47, 0, 59, -4, -53, 47, -55, 45, 3, -6, 0, -2, 14, 7, -20,
            13, 0, -9, 21, -4, 0, -13, 0, 12, -4, 14, -18, 12, -5, 2, 65, -52, -11, 3, -5, -5, 13, 46, 12, 1, -61, -1,
            14, -6, -2, 8, 5, -2, -14, 70, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -51, -8, 4, 7, -7, 3, -6, 90, -90,
            5, 1, 3, 2, 12, 34, -32, -34, 24, -33, 14, 34, -34, 25, -28, -9, 0, 16, -8, 10, -12, -2, 24, -33, 14, 1, 1,
            1, -115, 67, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -79, 16, -1, -7, 11, -5, 3, 70, -77, 14, -11, 9,
            70, -83, 6, 80, -73, -8, 5, 2, 53, 27, -49, 3, 0, 6, 3, 9, -12, 83, -40, 6, 8, -25, 27, -83, 19, 22, -19,
            -18, 18, -4, 4, -13, 25, 44, -44, 48, -68, 4, 5, 4, -10, 77, -75, 19, 22, -19, -18, 18, -4, 4, -13, 25, 44,
            -44, 3, 44, -44, 53, -49, 41, -41, 50, 55, -6, -44, -7, 58, -3, 2, 5, 2, -5, -5, 13, 46, 12, 1, -61, -1, 14,
            -6, -2, 8, 5, -2, -14, 70, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -63, 0, 12, -8, 48, -33, 37, -35, -14,
            1, 75, -78, 57, -42, -11, 1, 5, -2, 58, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63,
            -49, -2, -14, 69, -64, -1, 14, 0, 2, -12, 14, -8, 12, -1, -13, 69, -56, -11, 8, 2, 62, -61, -1, 14, -6, -2,
            8, 57, -51, 0, -12, -5, 2, 71, -57, -11, 8, 2, -25, 27, -6, -64, -11, 1, 5, -2, 58, 12, 1, -71, 1, 1, 74,
            -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49, -2, -14, 69, -64, -1, 14, 0, 2, -12, 14, -8, 12, -1, -13,
            69, 9, -4, 1, 1, 1, -92, 94, -66, 3, -18, 18, -4, 65, -60, -12, 1, 74, 10, -90, -1, 1, 1, -115, 67, -8, -2,
            83, -7, -77, 22, -16, 83, -72, 74, -28, 30, -15, -10, 28, -72, 74, -27, 29, -72, 4, -11, 18, -11, 9, -13,
            70, -61, 8, -8, 8, -12, 13, 46, 28, -72, 63, 1, 3, 10, -90, -40, 4, 7, -7, 76, -52, 4, 7, -115, 67, 28, 15,
            -4, 11, -10, -7, 74, -50, -2, 1, 32, -48, 18, -8, -5, 41, -28, -9, 0, 16, -8, 10, -12, 75, 2, -69, 9, -13,
            1, 19, -5, 3, 63, -4, 13, -83, 19, -10, 2, 68, -17, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -83, 19, 32, -40, 4, 7,
            -7, 68, -82, 92, 49, 5, -17, -43, -11, 8, 2, 47, 17, 5, 22, -16, 83, -83, 19, -10, 2, 77, -28, 30, -69, -14,
            8, 12, -16, 12, -5, 2, 71, -60, 61, 10, -90, 92, 8, -25, 27, -108, 22, -16, 83, -83, 19, 34, -34, 16, -28,
            7, 27, -18, -1, 3, -18, 89, -28, 30, -14, -49, -2, -16, 4, 7, 48, -29, -2, 3, 59, -4, -53, 51, -3, -55, 45,
            2, 3, -1, 3, -1, 1, 1, 1, -115, 49, 5, -22, -34, 30, -42, 4, -5, 6, 22, 49, -49, 27, -46, 14, 5, -18, 12,
            -12, 18, 11, 49, -49, 21, 6, 23, 5, -25, 27, -64, -16, 12, 58, -68, -1, 20, -16, 0, 3, 10, -4, 8, 64, -7, 5,
            13, -44, -19, -18, 13, 59, -62, 5, -4, 71, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 13, -14, -2, 70, 2, 15, 15, 1, -58, 0, 4, -18, 15, 14, 27, -64, -2, 24, -33, 14, 25, -40, 43, -36,
            -5, 16, -12, 13, 6, -1, -1, 56, -21, 0, 4, -18, 15, 40, -1, -9, -5, -5, 13, 46, 12, 1, -61, -1, 14, -6, -2,
            8, 5, -2, -14, 70, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -63, 0, 12, -8, -11, 1, 5, -2, 58, 12, 1, -71,
            1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49, -2, -14, 69, -64, -1, 14, 0, 2, -12, 14, -8, 12,
            -1, -13, 69, -71, 16, -16, 6, 13, 0, -9, 19, -2, 1, 1, 1, 1, 1, 1, 1, -92, 94, -66, 3, -18, 18, -4, 65, -60,
            61, 10, -90, -1, 1, 1, 1, -29, 1, -106, 19, 22, -19, -18, 18, -4, 4, -13, 84, -28, 30, -67, -10, 13, -17, 9,
            9, -8, -5, 71, -56, 3, -14, 48, -38, 8, -7, 9, -8, -5, 2, 50, -54, 38, -12, -5, 26, -18, -11, 9, 62, 2, -64,
            -11, 8, 2, 70, -1, -49, 44, -44, 48, -58, -4, 1, 10, -12, 43, -11, 8, 2, 31, -62, 13, -18, 18, -4, 65, -75,
            19, 19, -27, 12, -23, 40, -18, -1, 3, -18, 80, -17, -115, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -83,
            19, 32, -40, 4, 7, -7, 68, -82, 92, 1, -115, 82, 13, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -92, -2, 24, -33, 14,
            23, -20, -12, 11, -4, -4, 8, 24, -16, -5, 3, 54, -25, 27, -6, -66, -8, 71, -58, 6, -8, 2, 69, 8, -92, 85,
            -17, -11, 1, 5, -2, 58, 12, 1, -67, -1, 6, 1, 2, -2, -1, 71, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49,
            -2, -14, 15, -8, -4, 15, 55, -34, 24, -33, 14, 5, -2, 4, -3, 55, -56, -4, -6, 13, 53, 5, -4, 5, -14, -12, 0,
            11, -5, 2, 38, -36, 9, -8, 32, -16, -16, 16, -1, -6, 3, 53, 2, 15, 26, -10, -11, 3, 64, -56, -7, 1, 9, -4,
            8, 56, 1, 1, 1, 1, -29, -11, 1, 5, 55, 12, 1, -67, -1, 6, 1, 2, -2, -1, 71, -56, -7, 1, 9, -4, 8, 56, -52,
            -11, 3, 63, -49, -2, -14, 15, -8, -4, 15, 55, 1, 1, 1, -83, 3, -6, 90, -90, 1, 1, 1, -106, 19, 26, -35, -2,
            45, -28, -18, 20, 66, -28, 30, -90, -11, 1, 5, 55, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11,
            3, 63, -49, -2, -14, 69, -64, -1, 14, 0, 2, -12, 14, -8, 12, -1, -13, 69, 67, 1, -95, 4, 71, -7, -75, 19,
            22, -19, -18, 18, -4, 4, -13, 75, 10, -90, -115, 94, -68, -6, -6, 15, 70, -90, -34, 30, -42, 4, -5, 6, 81,
            -34, -46, 14, 5, -18, 12, -12, 18, 70, -40, 6, -25, 27, -6, -66, -8, 71, -70, 19, -10, 2, 70, 8, -92, 85,
            -17, 1, 1, 1, 1, 1, 1, 1, -72, 4, -11, 18, -11, 9, -13, 25, -13, 13, 48, -52, -11, 2, -5, 16, -8, -5, 30,
            -17, -4, 11, -10, -7, 74, -50, -2, 1, 32, -48, 18, -8, -5, 41, -28, -9, 0, 16, -8, 10, -12, 75, 2, -69, 9,
            -13, 1, 19, -5, 3, 63, -4, 13, -83, 19, -10, 2, 68, -17, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 24, -22, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -106, 19, 22, -19, -18, 18, -4, 4, -13, 84, -28, 30, -67, -10, 13, -17, 9, 9,
            -8, -5, 71, -56, 3, -14, 48, -38, 8, -7, 9, -8, -5, 2, 50, -54, 38, -12, -5, 26, -18, -11, 9, 62, 2, -64,
            -11, 8, 2, 70, -1, -49, 44, -44, 48, -58, -4, 1, 10, -12, 43, -11, 8, 2, 31, -62, 13, -18, 18, -4, 65, -75,
            19, 34, -46, 1, 40, -26, 19, -18, -1, 3, -18, 80, -17, 1, 1, -29, 1, 1, -87, -2, 24, -33, 14, 25, -40, 43,
            -36, -5, 16, -12, 13, 6, -1, -1, 56, -63, 0, -4, 12, 4, -18, 82, -56, -16, 12, 63, -17, 1, -106, 19, 26,
            -35, -2, 45, -28, -18, 20, 66, -28, 30, -90, -108, 22, -16, 83, -83, 19, 22, -19, -18, 18, -4, 4, -13, 84,
            -28, 30, -67, -10, 13, -17, 9, 9, -8, -5, 71, -56, 3, -14, 48, -38, 8, -7, 9, -8, -5, 2, 50, -54, 38, -12,
            -5, 26, -18, -11, 9, 62, 2, -64, -11, 8, 2, 70, -1, -49, 44, -44, 48, -58, -4, 1, 10, -12, 43, -11, 8, 2,
            31, -62, 13, -18, 18, -4, 65, -75, 19, 22, -19, -16, 8, 7, -14, 35, -18, -1, 3, -18, 80, -17, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, -72, 4, 71, -7, -69, 14, -11, 9, 70, -28, 1, 1, 30, -6, -57, -18, 1, 3, 10, 8, -18, 2, 12,
            -5, 2, 44, -40, 4, 7, -7, 69, 8, -91, 1, 93, -77, 14, -11, 9, 70, -28, 1, 1, 30, -6, -79, 16, -16, 38, -19,
            0, -9, 51, -34, 34, -40, 4, 7, -7, 69, -1, 10, -90, -95, 4, 71, -7, 8, -82, 19, 22, -19, -18, 18, -4, 4,
            -13, 75, 10, -90, -2, -8, -1, 14, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -68, -16, 18, -8,
            -5, 85, -73, -8, 5, 2, 53, 27, 22, -16, 83, -83, 19, 34, -42, 1, 42, -40, 2, -7, 84, -28, 30, -83, 3, -2,
            17, 43, 1, -115, 94, -68, -6, -6, 15, 70, -90, -2, 24, -33, 14, 32, -40, 4, 7, -7, 23, 4, 7, 1, 1, 1, 1, 1,
            1, 1, -64, -2, 24, -33, 14, 27, -24, -12, 11, -7, 8, 35, -40, 4, 7, -7, 62, -50, -14, 1, 5, -12, 82, -75,
            13, 0, -9, 72, 13, -64, -16, 12, -13, 9, 9, -8, -5, 2, 75, -17, 22, -16, 83, -64, -2, 24, -33, 14, 25, -40,
            43, -36, -5, 16, -12, 13, 6, -1, -1, 70, -28, 30, -86, 15, -4, 11, -10, -7, 74, -56, -7, 1, 9, -4, 8, 37,
            -34, -14, 42, -40, 43, -36, -5, 16, -12, 13, 6, -1, -1, 43, 28, -72, 4, 71, -7, -75, -4, 10, 12, -9, 10, 71,
            -64, -2, 24, -33, 14, 25, -40, 43, -36, -5, 16, -12, 13, 6, -1, -1, 70, 0, -27, 1, 30, -6, -77, 8, 11, 0, 0,
            -2, -4, 10, 2, 62, -1, 10, -90, 92, 24, -109, 15, -4, 11, -10, -7, 74, -56, -7, 1, 9, -4, 8, 37, -34, -14,
            42, -40, 43, -36, -5, 16, -12, 13, 6, -1, -1, 70, -28, 30, -90, 92, 24, 1, -93, 3, -14, 50, -40, 4, 7, -7,
            25, -21, 3, -6, 14, -10, -6, 58, 27, -69, -14, 8, 12, -16, 12, -5, 2, 71, -56, -16, 12, 63, 10, -90, 92,
            -64, -2, 24, -33, 14, 25, -40, 43, -36, -5, 16, -12, 13, 6, -1, -1, 56, -56, 3, -14, 50, -40, 4, 7, -7, 25,
            -21, 3, -6, 14, -10, -6, 76, -56, -16, 12, 63, -17, 28, -92, 82, 13, 24, 1, -100, 0, -4, 12, 4, -18, 64, 27,
            -69, -14, 8, 12, -16, 12, -5, 2, 71, -56, -16, 12, 63, 10, -90, 92, 24, 1, 1, -106, 3, -6, 90, -90, 115, 1,
            1, 1, -95, 4, 71, -7, -56, -16, 12, 58, -58, -4, 11, 0, -18, 42, -22, 63, 2, -63, -5, -5, 13, 46, 12, 1,
            -61, -1, 14, -6, -2, 8, 5, -2, -14, 70, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -63, 0, 12, -8, 72, -1,
            10, -28, 1, 30, -15, 8, 10, -90, 92, 24, 1, 1, 1, 1, -106, 19, 32, -40, 4, 7, -7, 68, -82, 92, -2, -19, -2,
            16, -24, 6, -10, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -67, 4, -18, 20, 66, -83, 6, 80,
            -68, -18, 9, 16, -12, 11, -95, 4, 71, -7, -75, 19, 22, -19, -18, 18, -4, 4, -13, 75, 10, -90, -11, 1, 5, -2,
            58, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49, -2, -14, 69, -64, -1, 14, 0, 2,
            -12, 14, -8, 12, -1, -13, 69, 1, 1, 1, -92, -44, 1, 4, -2, 83, -67, 0, 3, -11, 12, -4, -4, 8, 72, -66, 3,
            -11, -2, 16, -7, 3, -6, 79, -72, -4, 9, -8, 54, 27, 22, -16, 83, -83, 19, 26, -36, 9, -8, 27, -28, 7, 77,
            -28, 30, -6, -64, -11, 1, 5, -2, 58, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49,
            -2, -14, 69, -64, -1, 14, 0, 2, -12, 14, -8, 12, -1, -13, 69, 9, -19, -108, 22, -16, 83, -83, 19, 22, -19,
            -16, 8, 7, -14, 35, -18, -1, 3, -18, 89, -28, 30, -14, -61, 13, -16, 8, 7, -14, 59, -32, 45, -45, 3, 45,
            -45, -6, 0, -14, 20, -7, -2, -6, 25, 29, -29, -11, 6, 40, -29, -2, 3, 59, -4, -53, 51, -3, -55, 45, -11, 1,
            5, 55, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49, -2, -14, 69, -64, -1, 14, 0, 2,
            -12, 14, -8, 12, -1, -13, 69, -71, 16, -16, 6, 13, 0, -9, 19, -2, -5, -5, 13, 46, 12, 1, -61, -1, 14, -6,
            -2, 8, 5, -2, -14, 70, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -63, 0, 12, -8, 48, -33, 37, -35, -14, 1,
            75, -78, 57, -42, -11, 1, 5, 55, 12, 1, -71, 1, 1, 74, -56, -7, 1, 9, -4, 8, 56, -52, -11, 3, 63, -49, -2,
            -14, 69, -64, -1, 14, 0, 2, -12, 14, -8, 12, -1, -13, 69, -56, -11, 8, 2, 62, -61, -1, 14, -6, -2, 8, 57,
            -51, 0, -12, -5, 2, 71, -57, -11, 8, 2, 1, 1, 1, -71, 8, -12, 11, -7, 8, 35, -40, 4, 7, -7, 76, -28, 30,
            -69, -14, 8, 12, -16, 12, -5, 2, 71, -69, 14, -11, 9, 61, 10, -90, 1, 1, 1, 1, 1, 1, 1, -92, 22, -16, 83,
            -72, 4, -11, 18, -11, 9, -13, 84, -28, 30, -67, -10, 13, -17, 9, 9, -8, -5, 71, -56, 3, -14, 48, -38, 8, -7,
            9, -8, -5, 2, 50, -54, 38, -12, -5, 26, -18, -11, 9, 62, 2, -65, 36, -43, 18, -11, 9, 63, -1, -17, 1, 1,
            -106, 19, 22, -19, -18, 18, -4, 4, -13, 84, -28, 30, -67, -10, 13, -17, 9, 9, -8, -5, 71, -56, 3, -14, 48,
            -38, 8, -7, 9, -8, -5, 2, 50, -54, 38, -12, -5, 26, -18, -11, 9, 62, 2, -64, -11, 8, 2, 70, -1, -49, 44,
            -44, 48, -58, -4, 1, 10, -12, 43, -11, 8, 2, 31, -62, 13, -18, 18, -4, 65, -75, 19, 34, -34, 16, -28, 7, 27,
            -18, -1, 3, -18, 80, -17, 1, 1, -95, 4, 71, -7, -75, 19, 22, -19, -18, 18, -4, 4, -13, 75, 10, -90, 1, 1, 1,
            1, 1, 1, 1, -72, 4, 71, -7, -33, -8, 5, 2, 33, -65, 16, -16, 0, 15, 62, -68, 9, -13, 1, 19, -5, 3, 56, -68,
            -1, 20, -16, 0, 3, 75, -68, 9, -13, 1, 19, -5, 3, 56, -58, -4, 11, 0, -18, 42, -22, 63, 2, -83, 85, -1, 1,
            1, -4, -53, 4, -18, 20, 52, -62, 9, -14, 13, -6, 12, 23, -18, -11, 9, 70, -28, 1, 1, 30, -6, -25, -2, -26,
            29, -8, 4, 7, -7, 7, 2, 30, -1, 10, -90, 3, 53, -63, 12, 54, -51, -14, 1, 68, -66, -4, 20, -3, 13, -4, 8,
            -20, 22};

    /**
     * Key prefixes that mark a query entry as ad-network data in buildPackageData;
     * isAdNetworkPackage compares each key against all six, in order, with startsWith.
     * Arrays.asList gives a fixed-size list, so the set of prefixes can only change here.
     */
    private static final List<String> adNetworkPackages = Arrays.asList(
            decodeString((short) encodedBytes[103], (byte) encodedBytes[591], 320),
            decodeString((short) encodedBytes[15], (byte) encodedBytes[68], 800),
            decodeString((short) encodedBytes[168], (byte) -encodedBytes[343], 183),
            decodeString((short) encodedBytes[15], (byte) encodedBytes[68], (short) encodedBytes[577]),
            decodeString((short) encodedBytes[31], (byte) -encodedBytes[343], 1809),
            decodeString((short) encodedBytes[4], (byte) encodedBytes[68], 1069));

    // Assembled once from encoded fragments and the click event keys
    static final String CLICK_EVENT_TEMPLATE;

    /**
     * The five sub-integrations are created together in initialize, so they are null until it runs
     * and are replaced with fresh instances on every later call.
     */
    private NativeExpressIntegration nativeExpressIntegration;
    private NativeAdIntegration nativeAdIntegration;
    private AdViewBannerIntegration adViewBannerIntegration;
    private PublisherAdViewIntegration publisherAdViewIntegration;
    private AdMobRewardedVideoIntegration rewardedVideoIntegration;
    /**
     * Ad hashes of clicks already reported with isClick true. The adding side in
     * onAdClickedWithHash and the check in AdListenerWrapper both synchronize on this set itself,
     * since a raw HashSet is not thread-safe.
     */
    final HashSet clickedHashes = new HashSet();
    /**
     * Guarded by this instance's monitor: getLooperThread and shutdown are both synchronized, so
     * at most one thread is started per instance at a time.
     */
    private LooperThread looperThread;
    /**
     * Maps an ad hash string to a JSONObject of custom data. AdListenerWrapper looks it up by hash
     * when reporting; a hash with no entry yields null, so handleAdClick copies nothing extra.
     */
    HashMap pendingViews = new HashMap();
    /**
     * Set at most once, by setSiv or findSiv, and copied into every ad data object.
     */
    private String siv;

    static {
        // Builds the template in a single concatenation when the class is first initialized, so it
        // sees the final values of encodedBytes, the event-key constants and the package-name id
        // type value. The fragments interleave EVENT_KEY_CLICK_URL twice, EVENT_KEY_CLICK_SOURCE
        // three times, EVENT_KEY_FINAL_URL, EVENT_KEY_ADVERTISER_ID, EVENT_KEY_ADVERTISER_ID_TYPE
        // and EVENT_KEY_DESTINATION_URL, so renaming any of those keys changes the template text.
        CLICK_EVENT_TEMPLATE = decodeString((short) 321, (byte) encodedBytes[16], 2362)
                + LocalEventConsts.EVENT_KEY_CLICK_URL
                + decodeString((short) encodedBytes[1046], (byte) encodedBytes[2202], 1250)
                + "1024"
                + decodeString((short) encodedBytes[411], (byte) encodedBytes[193], 472)
                + decodeString((short) encodedBytes[35], (byte) encodedBytes[2202], 1908)
                + LocalEventConsts.EVENT_KEY_CLICK_SOURCE
                + decodeString((short) encodedBytes[13], (byte) encodedBytes[2202], 166)
                + decodeString((short) encodedBytes[14], (byte) (encodedBytes[14] | 0x70), 1219)
                + decodeString((short) encodedBytes[162], (byte) (encodedBytes[162] | 0x64), 456)
                + decodeString((short) encodedBytes[232], (byte) (encodedBytes[2608] + 1), 2020)
                + decodeString((short) encodedBytes[14], (byte) (encodedBytes[14] | 0x70), 1554)
                + decodeString((short) encodedBytes[232], (byte) (encodedBytes[2608] + 1), 1310)
                + decodeString((short) encodedBytes[9], (byte) (encodedBytes[2608] + 1), 1077)
                + decodeString((short) encodedBytes[51], (byte) encodedBytes[8], (short) (encodedBytes[8] | 0x6f7))
                + decodeString((short) 112, (byte) encodedBytes[16], 344)
                + decodeString((short) encodedBytes[904], (byte) encodedBytes[16], 2805)
                + decodeString((short) encodedBytes[41], (byte) encodedBytes[16], 2274)
                + decodeString((short) encodedBytes[563], (byte) encodedBytes[16], (short) (encodedBytes[16] | 0x478))
                + decodeString((short) encodedBytes[563], (byte) encodedBytes[2202], 284)
                + decodeString((short) encodedBytes[4], (byte) encodedBytes[2202], 1722)
                + decodeString((short) -encodedBytes[1789], (byte) encodedBytes[2202], 3262)
                + decodeString((short) encodedBytes[688], (byte) encodedBytes[2202], 1120)
                + LocalEventConsts.EVENT_KEY_CLICK_SOURCE
                + decodeString((short) encodedBytes[386], (byte) encodedBytes[2202], 1827)
                + decodeString((short) encodedBytes[4], (byte) encodedBytes[2202], 3098)
                + decodeString((short) encodedBytes[31], (byte) encodedBytes[2202], 1006)
                + decodeString((short) encodedBytes[51], (byte) encodedBytes[8], (short) (encodedBytes[8] | 0x6f7))
                + decodeString((short) encodedBytes[206], (byte) encodedBytes[89], 1080)
                + decodeString((short) encodedBytes[55], (byte) encodedBytes[16], 3106)
                + decodeString((short) encodedBytes[853], (byte) encodedBytes[358], 1028)
                + decodeString((short) encodedBytes[4], (byte) encodedBytes[2202], 1722)
                + decodeString((short) encodedBytes[152], (byte) encodedBytes[2202], 1842)
                + decodeString((short) encodedBytes[31], (byte) encodedBytes[2202], 1006)
                + decodeString((short) encodedBytes[8], (byte) encodedBytes[8], (short) (encodedBytes[8] | 0x53d))
                + decodeString((short) encodedBytes[853], (byte) encodedBytes[41], (short) -encodedBytes[2388])
                + decodeString((short) encodedBytes[166], (byte) encodedBytes[2202], 550)
                + decodeString((short) encodedBytes[3281], (byte) encodedBytes[2202], (short) 3065)
                + decodeString((short) encodedBytes[0], (byte) encodedBytes[2202], 308)
                + decodeString((short) encodedBytes[376], (byte) encodedBytes[2202], 2153)
                + decodeString((short) encodedBytes[35], (byte) encodedBytes[2202], (short) 1529)
                + LocalEventConsts.EVENT_KEY_CLICK_URL
                + decodeString((short) encodedBytes[36], (byte) encodedBytes[2202], 962)
                + decodeString((short) encodedBytes[35], (byte) encodedBytes[2202], 1278)
                + LocalEventConsts.EVENT_KEY_CLICK_SOURCE
                + decodeString((short) encodedBytes[386], (byte) encodedBytes[2202], 1586)
                + decodeString((short) encodedBytes[0], (byte) encodedBytes[2202], 1558)
                + decodeString((short) encodedBytes[41], (byte) encodedBytes[2202], 1421)
                + decodeString((short) encodedBytes[675], (byte) encodedBytes[2202], 2315)
                + decodeString((short) encodedBytes[14], (byte) encodedBytes[2202], 2772)
                + decodeString((short) encodedBytes[8], (byte) encodedBytes[8], (short) (encodedBytes[8] | 0x53d))
                + decodeString((short) encodedBytes[14], (byte) encodedBytes[168], 732)
                + decodeString((short) encodedBytes[904], (byte) (encodedBytes[2608] + 1), 2862)
                + decodeString((short) encodedBytes[1144], (byte) (encodedBytes[2608] + 1), (short) 192)
                + decodeString((short) encodedBytes[127], (byte) (encodedBytes[2608] + 1), 612)
                + decodeString((short) encodedBytes[3155], (byte) (encodedBytes[3155] | 0x50), 1178)
                + decodeString((short) 88, (byte) (encodedBytes[2608] + 1), 2065)
                + decodeString((short) encodedBytes[13], (byte) (encodedBytes[2608] + 1), 2227)
                + decodeString((short) encodedBytes[135], (byte) (encodedBytes[2608] + 1), 1445)
                + decodeString((short) encodedBytes[51], (byte) (encodedBytes[2608] + 1), 1528)
                + decodeString((short) encodedBytes[162], (byte) (encodedBytes[162] | 0x64), 2718)
                + decodeString((short) encodedBytes[50], (byte) (encodedBytes[2608] + 1), 2051)
                + decodeString((short) encodedBytes[9], (byte) (encodedBytes[2608] + 1), 2017)
                + LocalEventConsts.EVENT_KEY_FINAL_URL
                + decodeString((short) encodedBytes[386], (byte) -encodedBytes[2388], 535)
                + decodeString((short) encodedBytes[9], (byte) (encodedBytes[2608] + 1), 485)
                + decodeString((short) encodedBytes[4], (byte) (encodedBytes[2608] + 1), 1801)
                + decodeString((short) encodedBytes[1459], (byte) (encodedBytes[1459] | 0x20), 1933)
                + decodeString((short) encodedBytes[13], (byte) (encodedBytes[2608] + 1), 1784)
                + decodeString((short) encodedBytes[386], (byte) (encodedBytes[2608] + 1), 488)
                + decodeString((short) encodedBytes[14], (byte) (encodedBytes[14] | 0x70), 1441)
                + LocalEventConsts.EVENT_KEY_ADVERTISER_ID
                + decodeString((short) encodedBytes[2286], (byte) -encodedBytes[2388], 810)
                + decodeString((short) encodedBytes[14], (byte) (encodedBytes[14] | 0x70), 1441)
                + LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE
                + decodeString((short) encodedBytes[9], (byte) -encodedBytes[2388], 1175)
                + Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()
                + decodeString((short) encodedBytes[8], (byte) encodedBytes[193], 535)
                + decodeString((short) encodedBytes[14], (byte) (encodedBytes[14] | 0x70), 1024)
                + decodeString((short) encodedBytes[168], (byte) (encodedBytes[2608] + 1), (short) ((byte) (encodedBytes[2608] + 1) | 0x882))
                + decodeString((short) encodedBytes[185], (byte) (encodedBytes[2608] + 1), 3159)
                + decodeString((short) encodedBytes[31], (byte) (encodedBytes[2608] + 1), 3244)
                + decodeString((short) encodedBytes[162], (byte) (encodedBytes[162] | 0x64), 1730)
                + decodeString((short) encodedBytes[57], (byte) (encodedBytes[2608] + 1), 1684)
                + LocalEventConsts.EVENT_KEY_DESTINATION_URL
                + decodeString((short) encodedBytes[38], (byte) -encodedBytes[2388], (short) encodedBytes[8])
                + decodeString((short) encodedBytes[57], (byte) (encodedBytes[2608] + 1), (short) 761)
                + decodeString((short) encodedBytes[9], (byte) (encodedBytes[2608] + 1), 532)
                + decodeString((short) encodedBytes[20], (byte) (encodedBytes[2608] + 1), 530)
                + decodeString((short) encodedBytes[51], (byte) (encodedBytes[2608] + 1), 1528)
                + decodeString((short) encodedBytes[411], (byte) encodedBytes[8], (short) (encodedBytes[8] | 0x14b));
    }

    /**
     * Starts the looper thread before anything else. A repeated call keeps a thread that is still
     * running, because getLooperThread only creates one when the field is null, but it replaces
     * all five sub-integrations.
     */
    @Override
    public void initialize(Context context) {
        getLooperThread();

        this.rewardedVideoIntegration = new AdMobRewardedVideoIntegration();
        this.adViewBannerIntegration = new AdViewBannerIntegration();
        this.publisherAdViewIntegration = new PublisherAdViewIntegration();
        this.nativeExpressIntegration = new NativeExpressIntegration();
        this.nativeAdIntegration = new NativeAdIntegration();
    }

    @Override
    public String getListenerName() {
        // getAdNetworkName returns this same name for a null ad unit id or one with its second
        // prefix.
        return decodeString((short) encodedBytes[14], (byte) encodedBytes[1046], 2244);
    }

    @Override
    public String getListenerVersion() {
        // Decodes the same run with the same arguments as the EVENT_KEY_IV value in buildAdData,
        // so every event carries this version; the two calls have to change together.
        return decodeString((short) encodedBytes[14], (byte) encodedBytes[902], 1639);
    }

    @Override
    public String getSdkVersion() {
        // Reports the SDK version as a fixed decoded string rather than reading it from the SDK at
        // runtime.
        return decodeString((short) encodedBytes[89], (byte) encodedBytes[306], 588);
    }

    @Override
    public String getMinSdkVersion() {
        // The minimum and maximum version strings share seed and salt and differ only in where the
        // run starts. Since decodeString's length is seed plus one, both always come out the same
        // length.
        return decodeString((short) encodedBytes[57], (byte) encodedBytes[577], 1214);
    }

    @Override
    public String getMaxSdkVersion() {
        return decodeString((short) encodedBytes[57], (byte) encodedBytes[577], 594);
    }

    /**
     * Ends the looper thread; getLooperThread starts a new one if the integration is used again.
     */
    @Override
    public synchronized void shutdown() {
        // Quitting the looper ends Looper.loop in run, which lets the thread finish. getHandler
        // blocks until run has created the handler, so a shutdown right after start waits for that
        // first. It locks AdMobIntegration.class, not this instance, so run can still take that
        // lock while shutdown holds this one.
        if (looperThread != null) {
            looperThread.getHandler().getLooper().quit();
            // A finished Thread can't be started again, so the field is cleared and the next
            // getLooperThread builds a new one.
            looperThread = null;
        }
    }

    /**
     * Lazily creates and starts the thread. Because the method is synchronized on this instance,
     * concurrent first callers get the same thread instead of each starting one. The returned
     * thread's handler may not exist yet; getHandler waits for it.
     */
    protected final synchronized LooperThread getLooperThread() {
        if (looperThread == null) {
            looperThread = new LooperThread();
            looperThread.start();
        }
        return looperThread;
    }

    /**
     * Turns a result object into advertiser data using the first of three keys that is present, in
     * a fixed order. The ad package key yields the package as the advertiser id with the
     * package-name id type. The second key yields its URL as the destination URL, plus
     * extractIdFromUrl's value as the final URL. The third yields only the destination URL. For
     * example, {ad package: "com.x"} gives {advertiser id: "com.x", advertiser id type:
     * package-name value}. Null input, no matching key, or a URL containing the marker text
     * returns null.
     */
    protected static JSONObject buildAdvertiserData(JSONObject results) {
        if (results == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (results.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
                jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, results.getString(LocalEventConsts.EVENT_KEY_AD_PACKAGE));
                jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
            } else if (results.has(decodeString((short) encodedBytes[411], (byte) encodedBytes[1046], 599))) {
                String url = results.getString(decodeString((short) encodedBytes[411], (byte) encodedBytes[1046], 599));
                // A URL containing this fragment discards the whole result rather than just this
                // field.
                if (url.contains(decodeString((short) encodedBytes[89], (byte) encodedBytes[31], 3369))) {
                    return null;
                }
                jsonObject.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, url);
                // extractIdFromUrl returns null when the parameter is absent, and org.json's put
                // with a null value removes the key, so the final URL entry is then simply left
                // out.
                jsonObject.put(LocalEventConsts.EVENT_KEY_FINAL_URL, extractIdFromUrl(url));
            } else if (results.has(decodeString((short) encodedBytes[162], (byte) encodedBytes[1046], 1570))) {
                String url = results.getString(decodeString((short) encodedBytes[162], (byte) encodedBytes[1046], 1570));
                // Same filter as the second branch but with its own fragment; this branch never
                // sets a final URL.
                if (url.contains(decodeString((short) encodedBytes[496], (byte) encodedBytes[41], 674))) {
                    return null;
                }
                jsonObject.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, url);
            } else {
                return null;
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((short) encodedBytes[688], (byte) encodedBytes[2286], 736), decodeString((short) encodedBytes[311], (byte) encodedBytes[306], (short) encodedBytes[2]));
        }
        // After a JSONException the error is logged and the object is still returned with whatever
        // entries were put before the failure, so callers can get partial data rather than null.
        return jsonObject;
    }

    /**
     * Parses the URL's query with UrlQuerySanitizer and returns the value of one decoded parameter
     * name, or null if that parameter is absent. Any exception thrown while parsing is swallowed
     * and also yields null.
     */
    static String extractIdFromUrl(String url) {
        try {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            if (sanitizer.hasParameter(decodeString((short) encodedBytes[14], (byte) encodedBytes[1046], (short) encodedBytes[143]))) {
                return sanitizer.getValue(decodeString((short) encodedBytes[14], (byte) encodedBytes[1046], (short) encodedBytes[143]));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * When isClick is true, records the ad hash before reporting, so an AdListenerWrapper check
     * that runs later finds it and skips a second report for the same ad. With isClick false
     * nothing is recorded. The report itself goes to handleAdClick in both cases.
     */
    final void onAdClickedWithHash(JSONObject adData, Advertising.AdType type, String adUnitId, JSONObject advertiserData, JSONObject customData, boolean isClick) {
        if (isClick) {
            synchronized (this.clickedHashes) {
                // optString returns "" when the hash key is missing, so every ad without a hash
                // shares one entry, and the first such click suppresses later wrapper reports for
                // all of them.
                String adHash = adData.optString(LocalEventConsts.EVENT_KEY_AD_HASH);
                this.clickedHashes.add(adHash);
            }
        }

        handleAdClick(adData, type, adUnitId, advertiserData, customData);
    }

    /**
     * Sorts one click by its click URL into at most one event. Any of eight prefixes posts
     * EVENT_I_CLICKED, and a ninth posts EVENT_CLICK_EXTRA. A URL with the drop prefix but not the
     * prefix tested just before it posts nothing. Every other URL posts EVENT_AD_CLICKED with
     * customData merged in. adData is changed in place by buildEventData and is the object that
     * gets posted.
     */
    final void handleAdClick(JSONObject adData, Advertising.AdType type, final String adUnitId, final JSONObject advertiserData, final JSONObject customData) {
        String finalPart;
        // optString gives an empty string, not null, when the click URL is missing, so the
        // startsWith checks below never see null.
        String urlPart = adData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
        try {
            // The decoded form is used only for the two finalPart checks; every other prefix is
            // matched on the raw, still-encoded URL. If the charset name is unsupported or an
            // escape is malformed, the raw text is used for both.
            finalPart = URLDecoder.decode(urlPart, decodeString((short) encodedBytes[9], (byte) encodedBytes[206], 1307));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            finalPart = urlPart;
        }

        // The checks run in this order and the first match returns, so a URL that starts with both
        // an I-clicked prefix and a later prefix is always posted as EVENT_I_CLICKED.
        boolean iClicked = urlPart.startsWith(decodeString((short) encodedBytes[166], (byte) encodedBytes[688], 2734))
                || urlPart.startsWith(decodeString((short) encodedBytes[898], (byte) encodedBytes[688], 1746))
                || urlPart.startsWith(decodeString((short) encodedBytes[3281], (byte) encodedBytes[688], 1689))
                || urlPart.startsWith(decodeString((short) encodedBytes[622], (byte) encodedBytes[688], 1601))
                || finalPart.startsWith(decodeString((short) 101, (byte) encodedBytes[28], 861))
                || finalPart.startsWith(decodeString((short) -encodedBytes[2576], (byte) encodedBytes[28], 2965))
                || urlPart.startsWith(decodeString((short) encodedBytes[233], (byte) encodedBytes[688], 2919))
                || urlPart.startsWith(decodeString((short) encodedBytes[675], (byte) encodedBytes[688], 1374));
        if (iClicked) {
            LocalEventManager.post(LocalEventConsts.EVENT_I_CLICKED, buildEventData(adData, type, adUnitId, advertiserData));
            return;
        }
        // Only reached when none of the eight prefixes matched. customData is merged neither for
        // this event nor for EVENT_I_CLICKED.
        if (urlPart.startsWith(decodeString((short) encodedBytes[353], (byte) encodedBytes[28], 700))) {
            LocalEventManager.post(LocalEventConsts.EVENT_CLICK_EXTRA, buildEventData(adData, type, adUnitId, advertiserData));
            return;
        }
        // Clicks with this prefix are not reported, unless they also carry the preceding one
        if (!urlPart.startsWith(decodeString((short) encodedBytes[232], (byte) encodedBytes[28], (short) (encodedBytes[28] | 0x529)))
                && urlPart.startsWith(decodeString((short) encodedBytes[6], (byte) encodedBytes[28], (short) (encodedBytes[28] | 0x1e1)))) {
            return;
        }
        // customData is merged only on the EVENT_AD_CLICKED path, and before buildEventData adds
        // the advertiser and ad fields.
        if (customData != null) {
            IntegrationUtils.copyJSONEntries(adData, customData);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildEventData(adData, type, adUnitId, advertiserData));
    }

    /**
     * Merges into data, in order, the advertiser data, a mediation block when the network name is
     * not the primary one, and the base ad fields from buildAdData. It returns the same object it
     * was given.
     */
    protected final JSONObject buildEventData(JSONObject data, Advertising.AdType type, String adUnitId, JSONObject advertiserData) {
        if (advertiserData != null) {
            IntegrationUtils.copyJSONEntries(data, advertiserData);
        }

        // A null ad unit id or one with the second prefix gives the getListenerName value. The
        // first prefix gives the primary name compared here, and anything else gives the fallback
        // name. Every name except the primary one adds a mediation block. The fallback name is
        // then reported as the primary one when advertiserData is non-empty, while the mediation
        // block keeps the fallback name.
        String listenerName = getAdNetworkName(adUnitId);
        // An ad unit id with the first prefix skips both the mediation block and the name swap and
        // is reported under the primary name.
        if (!listenerName.equals(decodeString((short) encodedBytes[20], (byte) encodedBytes[1046], 2683))) {
            IntegrationUtils.copyJSONEntries(data, buildMediationData(listenerName, adUnitId, type));
            // The swap applies only to the fallback name, and only when advertiserData has at
            // least one entry; an empty JSONObject counts the same as null.
            if (listenerName.equals(decodeString((short) encodedBytes[20], (byte) encodedBytes[35], (short) (encodedBytes[35] | 0x524)))) {
                if (advertiserData != null && advertiserData.length() != 0) {
                    listenerName = decodeString((short) encodedBytes[20], (byte) encodedBytes[1046], 2683);
                }
            }
        }
        // buildAdData runs after the mediation block and uses listenerName as it may have been
        // replaced just above.
        IntegrationUtils.copyJSONEntries(data, buildAdData(type, adUnitId, listenerName));

        return data;
    }

    /**
     * Wraps a full buildAdData object for the given network under EVENT_KEY_MEDIATION and moves
     * its network name from EVENT_KEY_INTEGRATION to EVENT_KEY_INTG. The nested block therefore
     * carries the name under a different key from the top-level field. After a JSONException the
     * error is logged and the returned object may lack the block.
     */
    private JSONObject buildMediationData(String adNetworkName, String adUnitId, Advertising.AdType type) {
        JSONObject ret = new JSONObject();
        JSONObject mediationOut = buildAdData(type, adUnitId, adNetworkName);

        try {
            // remove returns the removed value, so the name moves in one step.
            mediationOut.put(LocalEventConsts.EVENT_KEY_INTG, mediationOut.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            ret.put(LocalEventConsts.EVENT_KEY_MEDIATION, mediationOut);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((short) encodedBytes[688], (byte) encodedBytes[2286], 736), decodeString((short) encodedBytes[1046], (byte) encodedBytes[306], 2690), e);
        }

        return ret;
    }

    /**
     * Creates the five base fields every event carries. org.json's put removes a key given null,
     * so a null adUnitId, a null type or an unset siv leaves that field out instead of writing
     * null.
     */
    private JSONObject buildAdData(Advertising.AdType type, String adUnitId, String adNetworkName) {
        JSONObject adData = new JSONObject();
        try {
            adData.put(decodeString((short) encodedBytes[57], (byte) encodedBytes[1046], (short) (encodedBytes[1046] | 0xa61)), adUnitId);
            adData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, type != null ? type.getValue() : null);
            adData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, adNetworkName);
            adData.put(LocalEventConsts.EVENT_KEY_IV, decodeString((short) encodedBytes[14], (byte) encodedBytes[902], 1639));
            adData.put(LocalEventConsts.EVENT_KEY_SIV, siv);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((short) encodedBytes[688], (byte) encodedBytes[2286], 736), decodeString((short) encodedBytes[496], (byte) encodedBytes[306], 2248) + e.getLocalizedMessage());
        }
        return adData;
    }

    /**
     * The first prefix is tested before the second, so an id starting with both is treated as the
     * primary network.
     */
    private static String getAdNetworkName(String adUnitId) {
        if (adUnitId != null) {
            if (adUnitId.startsWith(decodeString((short) encodedBytes[0], (byte) encodedBytes[496], 3357))) {
                return decodeString((short) encodedBytes[20], (byte) encodedBytes[1046], 2683);
            }
            if (adUnitId.startsWith(decodeString((short) encodedBytes[20], (byte) encodedBytes[496], 1668))) {
                return decodeString((short) encodedBytes[14], (byte) encodedBytes[1046], 2244);
            }

            return decodeString((short) encodedBytes[20], (byte) encodedBytes[35], (short) (encodedBytes[35] | 0x524));
        }
        return decodeString((short) encodedBytes[14], (byte) encodedBytes[1046], 2244);
    }

    /**
     * Tries two patterns in order and returns group 1 of the first one that matches the whole
     * string, or null if neither matches. Both patterns are compiled on every call, and a null
     * argument throws from Pattern.matcher instead of returning null.
     */
    static String extractPackageNameFromString(String packageName) {
        Matcher matcher = Pattern.compile(decodeString((short) encodedBytes[563], (byte) encodedBytes[232], (short) encodedBytes[38])).matcher(packageName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        matcher = Pattern.compile(decodeString((short) encodedBytes[168], (byte) encodedBytes[232], 852)).matcher(packageName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Reads one string from the object through IntegrationUtils.getFirstString and treats it as a
     * query. The string is split into parts, each part is URL-decoded and split into key and
     * value, and parts whose key starts with one of the network prefixes are stored under a
     * rewritten key. The first stored key with the package prefix also supplies the package name,
     * which is stored under EVENT_KEY_AD_PACKAGE. Returns null for a null object or when nothing
     * was stored.
     */
    static JSONObject buildPackageData(Object object) {
        if (object == null) {
            return null;
        }
        JSONObject data = new JSONObject();
        String packageName = null;
        String query = IntegrationUtils.getFirstString(object, decodeString((short) encodedBytes[6], (byte) encodedBytes[232], 1223));
        if (query != null) {
            // String.split takes a regular expression, so the decoded separator is matched as a
            // pattern, and trailing empty parts are dropped.
            String[] sq = query.split(decodeString((short) encodedBytes[8], (byte) -encodedBytes[2026], 456));
            int sqc = sq.length;
            for (int sqi = 0; sqi < sqc; ++sqi) {
                // The try covers one part at a time: a bad escape or any other failure is reported
                // through sendErrorForIntegration, and the loop moves on to the next part, keeping
                // what earlier parts stored.
                try {
                    String currPart = URLDecoder.decode(sq[sqi], decodeString((short) encodedBytes[14], (byte) encodedBytes[206], 1670));
                    String[] sqv = currPart.split(decodeString((short) encodedBytes[8], (byte) encodedBytes[48], (short) (encodedBytes[48] | 0x29c)));
                    if (isAdNetworkPackage(sqv[0])) {
                        String key = sqv[0];
                        // The rewritten key overwrites the part in sq. Since sq is local, this
                        // only affects the prefix check below and the stored entry.
                        sq[sqi] = decodeString((short) encodedBytes[14], (byte) encodedBytes[1046], 757) + key.replace(decodeString((short) encodedBytes[8], (byte) encodedBytes[2202], 331), "");
                        // The value is everything after the first separator, so a value that
                        // itself contains the separator stays whole. With no separator, indexOf
                        // gives -1 and the +1 makes it 0, so the value is the whole part; for
                        // example, "abc" gives "abc".
                        String value = currPart.substring(currPart.indexOf(decodeString((short) encodedBytes[8], (byte) encodedBytes[48], (short) (encodedBytes[48] | 0x29c))) + 1);
                        data.put(sq[sqi], value);
                        // packageName is taken from the first matching key only; later matches are
                        // still stored but don't replace it. If the value yields no package name,
                        // a second string read from the same object is tried.
                        if (packageName == null && sq[sqi].startsWith(decodeString((short) encodedBytes[0], (byte) encodedBytes[1046], (short) (encodedBytes[1046] | 0x8e3)))) {
                            packageName = EventUtils.extractPackageName(value);
                            if (packageName == null) {
                                packageName = EventUtils.extractPackageName(IntegrationUtils.getFirstString(object, decodeString((short) encodedBytes[15], (byte) encodedBytes[232], 1141)));
                            }
                        }
                    }
                } catch (Exception e) {
                    IntegrationUtils.sendErrorForIntegration(decodeString((short) encodedBytes[688], (byte) encodedBytes[2286], 736), decodeString((short) encodedBytes[273], (byte) encodedBytes[306], 2776) + e.getLocalizedMessage(), decodeString((short) encodedBytes[14], (byte) -encodedBytes[343], 1635), e);
                }
            }
        }
        try {
            // A null packageName makes put remove the key, so it adds nothing and the emptiness
            // check below still holds.
            data.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, packageName);
        } catch (JSONException e3) {
            LogUtils.LogError(decodeString((short) encodedBytes[688], (byte) encodedBytes[2286], 736), decodeString((short) encodedBytes[622], (byte) encodedBytes[306], (short) (encodedBytes[306] | 0x2c6)) + e3.getLocalizedMessage());
        }
        // An object with no entries gives null; the checker in findAdDataInView relies on this to
        // reject fields that carry no ad data.
        return data.length() > 0 ? data : null;
    }

    private static boolean isAdNetworkPackage(String packageName) {
        for (String adNetworkPackage : adNetworkPackages) {
            if (packageName.startsWith(adNetworkPackage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills siv from the object's own declared fields only, since getDeclaredFields excludes
     * inherited ones, and only while siv is still null. The first pass reads fields whose type
     * name contains a decoded fragment. If none of them gives a string, a second pass reads every
     * field, those same ones included, and stops at the first non-null value.
     */
    final void findSiv(Object object) {
        if (siv == null && object != null) {
            Field[] fields = object.getClass().getDeclaredFields();
            int numOfFields = fields.length;
            for (int j = 0; j < numOfFields; ++j) {
                Field field = fields[j];
                if (field.getType().getName().contains(decodeString((short) encodedBytes[162], (byte) encodedBytes[311], 1652))) {
                    // siv is assigned before the null test, so a failed read leaves it null and
                    // the loop goes on.
                    siv = readFieldString(field, object);
                    if (siv != null) {
                        return;
                    }
                }
            }
            for (int numOfFields2 = fields.length, i = 0; i < numOfFields2; ++i) {
                siv = readFieldString(fields[i], object);
                if (siv != null) {
                    return;
                }
            }
        }
    }

    static List<String> getDefaultPackages() {
        // A new two-element list is built on each call; findAdDataInView passes it to
        // TrackingManager.findObjectField.
        return Arrays.asList(
                decodeString((short) encodedBytes[15], (byte) encodedBytes[496], 1674),
                decodeString((short) encodedBytes[14], (byte) encodedBytes[162], (short) (encodedBytes[162] | 0x507)));
    }

    final void setSiv(String siv) {
        // A null argument leaves siv unset, so a later call or findSiv can still set it.
        if (this.siv == null) {
            this.siv = siv;
        }
    }

    final String getSiv() {
        return siv;
    }

    /**
     * Makes the field readable, reads it, and returns the string that getFirstString finds in the
     * field's value under a decoded name. A null field value or an IllegalAccessException gives
     * null.
     */
    private static String readFieldString(Field field, Object object) {
        field.setAccessible(true);
        try {
            Object fieldObject = field.get(object);
            if (fieldObject != null) {
                return IntegrationUtils.getFirstString(fieldObject, decodeString((short) encodedBytes[168], (byte) encodedBytes[232], 1643));
            }
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    /**
     * Searches the view through TrackingManager.findObjectField for the first field whose value
     * yields package data, listing fields with IntegrationUtils.getFields(object, true) and
     * passing the default packages. The checker builds that data once to test the field, and the
     * found field's value is built again here to return it. When no field matches, the result is
     * null.
     */
    final JSONObject findAdDataInView(ViewGroup adView) {
        final IntegrationUtils.ObjectField pkgField = TrackingManager.findObjectField(adView, new IntegrationUtils.ObjectFieldChecker() {
            @Override
            public final boolean check(IntegrationUtils.ObjectField field) {
                return AdMobIntegration.buildPackageData(field.getValue()) != null;
            }
        }, new IntegrationUtils.FieldGetter() {
            @Override
            public final Field[] get(Object object) {
                return IntegrationUtils.getFields(object, true);
            }
        }, getDefaultPackages(), 7);
        if (pkgField != null) {
            return buildPackageData(pkgField.getValue());
        }
        return null;
    }

    // Decodes an obfuscated string stored in encodedBytes
    private static String decodeString(short seed, byte salt, int storeStart) {
        byte[] obfBytes = encodedBytes;
        // Produces seed + 1 bytes. The first is 125 - salt, and each next one is the previous
        // value minus the table entry at the read index, plus one. Reading starts at storeStart +
        // 4, and only the low eight bits are kept on each store. For example, with seed 2, salt
        // 100 and entries 3 then -1 at the start of the run, the bytes are 25, 23 and 25. seed
        // must be 0 or more, since with -1 the first store fails on an empty array, and the run
        // must fit inside the table.
        int initVector = seed + 1;

        byte[] result = new byte[initVector];
        int filler = initVector - 1;
        int hopCount = 125 - salt;

        int readIdx = storeStart + 4;
        int writeIdx = 0;
        while (true) {
            result[writeIdx] = (byte) hopCount;
            if (writeIdx == filler) {
                break;
            }
            writeIdx++;
            hopCount = (hopCount - obfBytes[readIdx]) + 1;
            readIdx++;
        }
        // The String(byte[], int) constructor with high byte 0 maps each byte to the char of its
        // unsigned value, so results hold only chars 0 to 255. intern returns one shared instance
        // for each distinct text.
        return new String(result, 0).intern();
    }

    /**
     * A thread that owns its own Looper. run creates the Handler on that looper, and getHandler
     * hands it to other threads once it exists.
     */
    static final class LooperThread extends Thread {

        /**
         * Written in run and read in getHandler, both under the AdMobIntegration.class lock, which
         * also makes the write visible to the reading thread.
         */
        private Handler handler;

        /**
         * Table read only by decodeLabel, which builds the log text used when getHandler is
         * interrupted.
         */
        private static final byte[] labelBytes = {119, 104, -125, 6, -6, -2, -4, -3, -13, -35, 31, 33, -25, 32, -15, -35, 33,
                -26, 27, 8, -1, -17, 7, -11, 11, 35, 4, -17, 11, -2, 1, -7, 2, -17, -3, -70, 85, -17, -1, 1, -9, -71,
                85, -24, 6, 9, -13, 3, -9, -73, 68, 7, 1, -84, 42, 33, -2, -1, -13, 11, -77, 74, -85, 38, 23, 11, -12,
                6, -9, 11};

        /**
         * Same running-sum scheme as decodeString but with its own formulas. The first byte is
         * salt * 10 + 73 and the length is maxSize * 24 + 22. Reads begin at 25 - filler * 21
         * because startAt is incremented before each read. For example, filler 0 starts reading at
         * index 25 and filler 1 at index 4, and maxSize 1 gives 46 characters. The result is not
         * interned here; the caller does that.
         */
        private static String decodeLabel(byte salt, int filler, int maxSize) {
            byte[] extractBytes = labelBytes;
            int stringSize = (salt * 10) + 73;
            int startAt = (24 - (filler * 21));
            int i = -1;
            int finale = (maxSize * 24) + 22;
            byte[] copy = new byte[finale];
            int last = finale - 1;
            while (true) {
                i++;
                startAt++;
                copy[i] = (byte) stringSize;
                if (i == last) {
                    return new String(copy, 0);
                } else {
                    stringSize = stringSize + extractBytes[startAt] + 2;
                }
            }
        }

        @Override
        public final void run() {
            // Looper.prepare must come first, because a no-argument Handler binds to the current
            // thread's looper and throws if the thread has none.
            Looper.prepare();
            // Publishes the handler and wakes every thread waiting in getHandler under the same
            // class lock those threads use, so no waiter can miss the notify between its null
            // check and its wait.
            synchronized (AdMobIntegration.class) {
                handler = new Handler();
                AdMobIntegration.class.notifyAll();
            }
            // Blocks processing messages until shutdown quits the looper; the thread ends once
            // this returns.
            Looper.loop();
        }

        /**
         * Blocks until run has created the handler. The lock and the wait use
         * AdMobIntegration.class, which every LooperThread shares, so any thread's startup wakes
         * all waiters, and each waits again until its own handler exists. If interrupted while
         * waiting, the error is logged and the wait goes on.
         */
        public final Handler getHandler() {
            Handler result;
            synchronized (AdMobIntegration.class) {
                while (handler == null) {
                    try {
                        AdMobIntegration.class.wait();
                    } catch (InterruptedException e) {
                        // Both log strings are built only on this path, from the same table entry,
                        // with salt, filler and size shifted by one between the two calls.
                        byte decodeSeed = (byte) labelBytes[30];
                        String errorA = decodeLabel(decodeSeed, decodeSeed, (byte) (decodeSeed - 1)).intern();
                        byte decodeSeedAlt = (byte) (labelBytes[30] - 1);
                        String errorB = decodeLabel(decodeSeedAlt, decodeSeedAlt, (byte) labelBytes[30]).intern();
                        LogUtils.LogError(errorA, errorB, e);
                    }
                }
                result = handler;
            }
            return result;
        }
    }

    /**
     * Wraps the app's AdListener for one ad. Every callback is passed on unchanged when a listener
     * is set, and onAdLeftApplication also schedules a click report through owner, using the
     * stored web view, data, unit id and type.
     */
    final class AdListenerWrapper extends AdListener {

        /**
         * A null webView turns off the click report, since findAdDataInView needs a view to
         * search; the wrapped listener is still called.
         */
        private WebView webView;
        /**
         * Holds the ad hash used to match clickedHashes and pendingViews. It is also the object
         * the click report posts, so that report changes it.
         */
        private JSONObject data;
        private AdListener listener;
        private String adUnitId;
        private Advertising.AdType adType;

        final AdViewIntegration owner;

        AdListenerWrapper(AdViewIntegration owner,
                          WebView webView, JSONObject data, AdListener listener,
                          String adUnitId, Advertising.AdType adType) {
            this.owner = owner;
            this.webView = webView;
            this.data = data;
            this.listener = listener;
            this.adUnitId = adUnitId;
            this.adType = adType;
        }

        /**
         * Returns the wrapped listener, which may be null.
         */
        final AdListener getListener() {
            return listener;
        }

        @Override
        public final void onAdClosed() {
            // Plain pass-through, like the other forwarding callbacks; a null listener makes it a
            // no-op.
            if (listener != null) {
                listener.onAdClosed();
            }
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            if (listener != null) {
                listener.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public final void onAdLeftApplication() {
            // Posts a check to the main looper 250 ms later, then calls the wrapped listener right
            // away, so the app's callback runs before the check. If by then the ad's hash is in
            // clickedHashes, nothing is reported. Otherwise advertiser data is searched for in the
            // web view, custom data is looked up by hash in pendingViews, and the click is
            // reported.
            if (webView != null) {
                final AdListenerWrapper wrapper = this;
                new Handler(Looper.getMainLooper()).postDelayed(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        // The lookup, the view search and the report all run while holding the
                        // set's lock, so a click recorded from another thread can't land between
                        // the check and the report.
                        synchronized (wrapper.owner.clickedHashes) {
                            if (!wrapper.owner.clickedHashes.contains(wrapper.data.optString(LocalEventConsts.EVENT_KEY_AD_HASH))) {
                                JSONObject advertiserData = wrapper.owner.findAdDataInView(wrapper.webView);
                                JSONObject customData = (JSONObject) wrapper.owner.pendingViews.get(wrapper.data.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                                // isClick false leaves the hash unrecorded, so a second
                                // left-application for the same ad is not suppressed by this
                                // report; only a report with isClick true adds the hash.
                                wrapper.owner.onAdClickedWithHash(wrapper.data, wrapper.adType, wrapper.adUnitId, advertiserData, customData, false);
                            }
                        }
                    }
                }, 250L);
            }
            if (listener != null) {
                listener.onAdLeftApplication();
            }
        }

        @Override
        public final void onAdOpened() {
            if (listener != null) {
                listener.onAdOpened();
            }
        }

        @Override
        public final void onAdLoaded() {
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }
}
