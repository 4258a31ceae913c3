/*
 * Hooks the native ad views of the Google Mobile Ads SDK so that their displays and clicks become
 * local events. The constructor registers view listeners for the app-install and content ad view
 * classes and subscribes to a matching ad-displayed event for each. It also starts a looper thread
 * that publishes its Handler under this object's monitor. Each displayed view gets its asset views
 * wrapped with click listeners that run a ClickRunnable, and a DisplayRunnable is posted to that
 * handler. The lock-guarded shownAdHashes set keeps one ad's data from being reported as displayed
 * twice.
 */
package com.dralatec.traceback.integrations.admob;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAdIntegration extends AdMobIntegration {
   /**
    * Table read only through decodeString; each entry changes the running character value used to
    * build the next character.
    */
   static final byte[] encodedBytes3 = {92, -93, -81, 77, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -72, -3, -2, 81, -68,
         -18, 5, 3, 18, -36, -5, 16, -12, 1, -2, 6, -3, 16, 2, 69, -86, 16, 0, -2, 8, 70, -86, 23, -7, -10, 12, -4,
         8, 72, -69, -8, -2, 83, -39, -24, -12, 11, -7, 8, -12, -2, 15, -18, 5, -17, 53, -40, 12, -17, 1, 38, -18,
         -11, 9, -34, 24, -33, 14, 21, -18, -18, 12, -12, 18, 37, -34, -17, 22, -12, 12, -1, 2, 34, -43, 2, -5, 16,
         -8, -5, 5, 1, 3, 2, 12, 34, -32, -34, 24, -33, 14, 21, -18, -18, 12, -12, 18, 37, -34, -17, 22, -12, 12, -1,
         2, 25, -28, -9, 0, 16, -8, 10, -12, -44, 1, 4, -2, 83, -70, 3, -14, 1, 12, -4, 8, 72, -82, 16, -6, 76, -85,
         18, -12, 0, 11, -5, 2, -8, 4, 7, -7, 13, -1, -1, -16, 12, -5, 2, -4, -9, 38, -18, -18, 12, -12, 18, 37, -34,
         -6, 3, 6, -7, 3, 18, -1, -7, 3, -4, 8, 9, -21, 4, 7, -6, 21, -1, -12, 11, 6, -1, -1, -16, 12, -5, 2, -4,
         -12, 14, -34, 24, -33, 14, 4, 7, -34, 24, -33, 14, 21, -18, -18, 12, -12, 18, 37, -34, -17, 22, -12, 12, -1,
         2, 36, -46, 1, 40, -36, -4, 0, 20, -10, 1, -4, -5, 16, -1, -10, 18, -18, 12, -5, 2, 36, -25, -19, -8, -2,
         16, -1, 19, -17, -8, 11, 36, -42, 1, 40, -48, 18, -8, -5, 2, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12,
         -4, 8, 72, -82, 15, -14, 0, 6, 81, -79, 16, -16, 18, -11, -5, 58, 27, 16, -6, 44, -85, 18, -12, 0, 11, -5,
         2, 79, -69, -2, 5, -6, 9, 69, -77, 0, -4, 85, -69, -8, -5, 8, 11, 68, -44, -6, -2, -4, 14, -10, 14, -21, 4,
         7};
   /**
    * Combined into several decodeString offsets with a bitwise or; with its value of 1, an offset
    * of 0x38 becomes 0x39.
    */
   static int seedValue2 = 1;
   /**
    * Hashes of ad JSON data that have already been reported or are waiting for visibility. The int
    * hashes are boxed to Integer, so add, contains and remove all match on value.
    */
   private HashSet shownAdHashes = new HashSet();
   /**
    * Assigned once by the looper thread started in the constructor and read through getHandler; it
    * is null until that thread has run.
    */
   private Handler handler;

   /**
    * These set methods synchronize on this object, the same monitor as getHandler, so the handler
    * thread and the main thread can share the set.
    */
   final synchronized boolean isAdShown(int hash) {
      return this.shownAdHashes.contains(hash);
   }

   final synchronized void markAdShown(int hash) {
      this.shownAdHashes.add(hash);
   }

   /**
    * Called when a view loses its parent before it becomes visible, so the same ad data can later
    * count as a new display.
    */
   final synchronized void unmarkAdShown(int hash) {
      this.shownAdHashes.remove(hash);
   }

   /**
    * Replaces the view's click listener with a wrapper that runs action before the previous
    * listener. If the current listener is already a wrapper, its delegate is unwrapped first.
    * Repeated displays of one view therefore keep a single wrapper layer that holds the newest
    * ClickRunnable, instead of stacking several tracking runs.
    */
   private void attachClickListener(View view, ClickRunnable action) {
      if(view != null) {
         View.OnClickListener listener = IntegrationUtils.getOnClickListener(view);
         if(listener instanceof NativeAdIntegration.ClickListenerWrapper) {
            listener = ((NativeAdIntegration.ClickListenerWrapper)listener).delegate;
            view.setOnClickListener(new NativeAdIntegration.ClickListenerWrapper(listener, action));
         } else {
            view.setOnClickListener(new NativeAdIntegration.ClickListenerWrapper(listener, action));
         }
      }

   }

   /**
    * Waits on this object's monitor, which the looper thread notifies right after assigning
    * handler, and returns at once if the handler is already set. On interruption, the error is
    * logged and the field is returned as it stands, which may still be null.
    */
   final synchronized Handler getHandler() {
      if(this.handler == null) {
         try {
            this.wait();
         } catch (InterruptedException e) {
            LogUtils.LogError(decodeString((short) 96, (byte) -encodedBytes3[78], (byte) encodedBytes3[94]),
                  decodeString((short) encodedBytes3[80], (byte) encodedBytes3[233], (byte) encodedBytes3[303]), e);
         }
      }

      return this.handler;
   }

   /**
    * Builds the parameter object given to IntegrationUtils.setupViewListeners: the view class
    * name, a name string and two true flags. A JSONException is logged, and the partly filled
    * object is still returned.
    */
   private static JSONObject buildEventParams(String className, String name) {
      JSONObject params = new JSONObject();

      try {
         params.put(decodeString((short) (seedValue2 | 0x38), (byte) encodedBytes3[79], (byte) encodedBytes3[240]), className);
         params.put(decodeString((short) 238, (byte) encodedBytes3[162], (byte) encodedBytes3[13]), name);
         params.put(decodeString((short) (seedValue2 | 0xa4), (byte) encodedBytes3[75], (byte) encodedBytes3[13]), true);
         params.put(decodeString((short) (seedValue2 | 0xfa), (byte) -encodedBytes3[66], (byte) encodedBytes3[63]), true);
      } catch (JSONException e) {
         LogUtils.LogError(decodeString((short) 96, (byte) -encodedBytes3[78], (byte) encodedBytes3[94]),
               decodeString((short) 268, (byte) -encodedBytes3[127], (byte) -encodedBytes3[268]) + e
               + decodeString((short) 202, (byte) encodedBytes3[35], (byte) encodedBytes3[321]) + e.getLocalizedMessage());
      }

      return params;
   }

   /**
    * Combines the advertiser data that buildAdvertiserData derives from extraParams with URL
    * details from the first element of an array nested in adInfo. The destination URL is added
    * only when buildAdvertiserData gives null. The final URL is added only if the key is missing,
    * and optString turns an absent value into an empty string. Any exception, including from a
    * null adInfo or a missing key, is reported as an integration error, and the result as built so
    * far is returned.
    */
   static JSONObject appendUrlInfo(JSONObject extraParams, JSONObject adInfo) {
      JSONObject result = buildAdvertiserData(extraParams);

      try {
         JSONObject item = adInfo.getJSONObject(decodeString((short) 178, (byte) encodedBytes3[77], (byte) seedValue2));
         item = item.getJSONArray(decodeString((short) (seedValue2 | 0x98), (byte) encodedBytes3[13], (byte) encodedBytes3[25])).getJSONObject(0);
         if(result == null) {
            result = new JSONObject();
            result.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL,
                  item.getString(decodeString((short) 208, (byte) encodedBytes3[35], (byte) encodedBytes3[39])));
         }

         if(!result.has(LocalEventConsts.EVENT_KEY_FINAL_URL)) {
            result.put(LocalEventConsts.EVENT_KEY_FINAL_URL,
                  item.optString(decodeString((short) 322, (byte) encodedBytes3[58], (byte) encodedBytes3[39])));
         }
      } catch (Exception e) {
         IntegrationUtils.sendErrorForIntegration(decodeString((short) 96, (byte) -encodedBytes3[78], (byte) encodedBytes3[94]),
               decodeString((short) encodedBytes3[92], (byte) encodedBytes3[89], (byte) -encodedBytes3[268]),
               decodeString((short) 204, (byte) encodedBytes3[6], (byte) (encodedBytes3[6] | 0x30)), e);
      }

      return result;
   }

   // Decodes a string stored in encodedBytes3 as a chain of deltas
   static String decodeString(short offset, short length, short seed) {
      // Produces length + 1 characters: the first is 117 minus seed, and each next one subtracts
      // the next table entry and adds 1. The result is built with the high-byte String constructor
      // and high byte 0, then interned. length must be at least 0, or writing the first character
      // fails.
      byte[] table = encodedBytes3;
      int count = length + 1;
      byte[] decoded = new byte[count];
      // index is incremented before each read, so the entries used run from offset + 5 to offset +
      // 3 + count; for offset 0 and length 2, entries 5 and 6 are read and three characters are
      // returned.
      int index = offset + 4;
      int value = 117 - seed;
      int written = 0;
      while (true) {
         index++;
         decoded[written] = (byte) value;
         if (++written == count) {
            return new String(decoded, 0).intern();
         }
         value = value - table[index] + 1;
      }
   }

   /**
    * The listeners are registered before the looper thread starts; an event that arrives earlier
    * blocks in getHandler until the thread publishes its handler.
    */
   NativeAdIntegration() {
      IntegrationUtils.setupViewListeners(buildEventParams(NativeAppInstallAdView.class.getName(),
            decodeString((short) 210, (byte) -encodedBytes3[127], (byte) (encodedBytes3[67] - 1))));
      IntegrationUtils.setupViewListeners(buildEventParams(NativeContentAdView.class.getName(),
            decodeString((short) (seedValue2 | 0x46), (byte) encodedBytes3[126], (byte) (encodedBytes3[67] - 1))));
      // The event name ends with the same string that is passed for the install ad view above, so
      // each view class has its own displayed event.
      LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED
            + decodeString((short) encodedBytes3[80], (byte) encodedBytes3[39], (byte) (encodedBytes3[39] | 0x3b))
            + decodeString((short) 210, (byte) -encodedBytes3[127], (byte) (encodedBytes3[67] - 1)), new LocalEvent() {
         @Override
         public final void onEvent(JSONObject params, Object... args) {
            NativeAdView adView = (NativeAppInstallAdView)this.getParam(0, args);
            if(adView instanceof NativeAppInstallAdView) {
               NativeAppInstallAdView installView = (NativeAppInstallAdView)adView;
               // One ClickRunnable is shared by all asset views of this ad, so a click on any of
               // them produces the same click event.
               ClickRunnable clickAction = new ClickRunnable(NativeAdIntegration.this, adView, params);
               // attachClickListener skips null views, so assets that the ad layout does not set
               // are ignored.
               NativeAdIntegration.this.attachClickListener(installView.getCallToActionView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getBodyView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getHeadlineView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getIconView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getImageView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getMediaView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getPriceView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getStoreView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getStarRatingView(), clickAction);
            } else if(adView instanceof NativeContentAdView) {
               NativeContentAdView contentView = (NativeContentAdView)adView;
               ClickRunnable clickAction = new ClickRunnable(NativeAdIntegration.this, adView, params);
               NativeAdIntegration.this.attachClickListener(contentView.getCallToActionView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getBodyView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getHeadlineView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getLogoView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getImageView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getAdvertiserView(), clickAction);

               // Any Throwable from getMediaView is swallowed, so the other listeners stay
               // attached and the display is still posted.
               try {
                  NativeAdIntegration.this.attachClickListener(contentView.getMediaView(), clickAction);
               } catch (Throwable ignored) {
               }
            }

            // The display is processed on the handler thread; this call may block until the looper
            // thread has created the handler.
            NativeAdIntegration.this.getHandler().post(new DisplayRunnable(NativeAdIntegration.this, adView, params));
         }
      });
      // The event name ends with the same string that is passed for the content ad view above.
      LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED
            + decodeString((short) encodedBytes3[80], (byte) encodedBytes3[39], (byte) (encodedBytes3[39] | 0x3b))
            + decodeString((short) (seedValue2 | 0x46), (byte) encodedBytes3[126], (byte) (encodedBytes3[67] - 1)), new LocalEvent() {
         @Override
         public final void onEvent(JSONObject params, Object... args) {
            // Same handling as the install-view subscription, except that the parameter is cast to
            // NativeContentAdView.
            NativeAdView adView = (NativeContentAdView)this.getParam(0, args);
            if(adView instanceof NativeAppInstallAdView) {
               NativeAppInstallAdView installView = (NativeAppInstallAdView)adView;
               ClickRunnable clickAction = new ClickRunnable(NativeAdIntegration.this, adView, params);
               NativeAdIntegration.this.attachClickListener(installView.getCallToActionView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getBodyView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getHeadlineView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getIconView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getImageView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getMediaView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getPriceView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getStoreView(), clickAction);
               NativeAdIntegration.this.attachClickListener(installView.getStarRatingView(), clickAction);
            } else if(adView instanceof NativeContentAdView) {
               NativeContentAdView contentView = (NativeContentAdView)adView;
               ClickRunnable clickAction = new ClickRunnable(NativeAdIntegration.this, adView, params);
               NativeAdIntegration.this.attachClickListener(contentView.getCallToActionView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getBodyView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getHeadlineView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getLogoView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getImageView(), clickAction);
               NativeAdIntegration.this.attachClickListener(contentView.getAdvertiserView(), clickAction);

               try {
                  NativeAdIntegration.this.attachClickListener(contentView.getMediaView(), clickAction);
               } catch (Throwable ignored) {
               }
            }

            NativeAdIntegration.this.getHandler().post(new DisplayRunnable(NativeAdIntegration.this, adView, params));
         }
      });
      (new Thread(new SafeRunnable() {
         @Override
         public final void safeRun() {
            // Looper.prepare must come before new Handler() so that the handler binds to this
            // thread's looper; Looper.loop then runs posted runnables on this thread without
            // returning.
            Looper.prepare();
            // Assigning and notifying under the monitor means a caller that saw null in getHandler
            // is already waiting when notifyAll runs, so the wakeup cannot be missed.
            synchronized(NativeAdIntegration.this) {
               NativeAdIntegration.this.handler = new Handler();
               NativeAdIntegration.this.notifyAll();
            }

            Looper.loop();
         }
      })).start();
   }

   /**
    * Lets tracking run on every click without replacing the app's own click handling.
    */
   private final class ClickListenerWrapper implements View.OnClickListener {
      private View.OnClickListener delegate;
      private ClickRunnable action;

      ClickListenerWrapper(View.OnClickListener delegate, ClickRunnable action) {
         this.delegate = delegate;
         this.action = action;
      }

      @Override
      public final void onClick(View view) {
         // The ClickRunnable runs synchronously on the thread that delivers the click, before the
         // delegate; it posts its event to the handler thread.
         this.action.run();
         if(this.delegate != null) {
            this.delegate.onClick(view);
         }

      }
   }
}
