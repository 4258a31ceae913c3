/*
 * Defines the string constants shared by the posters and handlers of local events:
 * activity-lifecycle names, ad event names, integration event names, and the keys used inside
 * event data. LocalEventManager matches names exactly, so a handler only receives events posted
 * under the identical string. A constant that is changed on one side only silently disconnects
 * that poster from its handlers.
 */
package com.dralatec.traceback;

/**
 * The names of the SDK's local events and the keys of their data.
 */
public final class LocalEventConsts {

    /**
     * Private constructor: the class holds constants only.
     */
    private LocalEventConsts() {
    }

    // the application's activity lifecycle, posted by the SDK's runtime
    public static final String EVENT_ACTIVITY_CREATED = "activity.created";
    /**
     * ActivityProvider posts this with the activity as argument 0 and its class name under
     * EVENT_KEY_ACTIVITY in the data.
     */
    public static final String EVENT_ACTIVITY_STARTED = "activity.started";
    /**
     * Posted with the resumed activity as argument 0, which setupActivityListener reads through
     * getParam(0, args).
     */
    public static final String EVENT_ACTIVITY_RESUMED = "activity.resumed";
    public static final String EVENT_ACTIVITY_PAUSED = "activity.paused";
    public static final String EVENT_ACTIVITY_STOPPED = "activity.stopped";
    /**
     * Posted with the activity and the outgoing Bundle as arguments 0 and 1.
     */
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "activity.saveInstanceState";
    /**
     * Posted only after ActivityProvider has cleared its current activity when the destroyed one
     * was current.
     */
    public static final String EVENT_ACTIVITY_DESTROYED = "activity.destroyed";

    // ad events, handled by AdEventTracker
    public static final String EVENT_START_DISPLAY_TIMER = "ad.startDisplayTimer";
    public static final String EVENT_AD_DISPLAYED = "ad.displayed";
    public static final String EVENT_AD_DISPLAYED_CANCEL = "ad.displayedCancel";
    public static final String EVENT_IMP_EXTRA = "ad.impressionExtra";
    public static final String EVENT_AD_CREDITED = "ad.credited";
    public static final String EVENT_AD_REWARDED = "ad.rewarded";
    public static final String EVENT_AD_CLICKED = "ad.clicked";
    public static final String EVENT_AD_COLLAPSED = "ad.collapsed";
    public static final String EVENT_AD_EXPANDED = "ad.expanded";
    public static final String EVENT_I_CLICKED = "ad.userClicked";
    public static final String EVENT_CLICK_EXTRA = "ad.clickExtra";
    public static final String EVENT_AD_CLOSED = "ad.closed";
    public static final String EVENT_VIDEO_STARTED = "video.started";
    public static final String EVENT_VIDEO_SKIPPED = "video.skipped";
    public static final String EVENT_VIDEO_COMPLETED = "video.completed";
    public static final String EVENT_BROWSER_DISPLAYED = "browser.displayed";
    public static final String EVENT_BROWSER_CLICKED = "browser.clicked";
    public static final String EVENT_BROWSER_CLOSED = "browser.closed";
    /**
     * Sent to the backend by sendErrorForIntegration through ActivityProvider.postEvent, with the
     * integration, message and error keys filled.
     */
    public static final String EVENT_ERROR = "sdk.error";

    // what the core's listeners see of an integration's ad activity, view or dialog; the name is
    // followed by EVENT_NAME_SEPARATOR and the integration key of the config
    public static final String EVENT_INTG_AD_DISPLAYED = "intg.displayed";
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "intg.displayedExtra";
    public static final String EVENT_INTG_AD_CLICKED = "intg.clicked";
    public static final String EVENT_INTG_AD_CLOSED = "intg.closed";
    /**
     * Joins an event name to an integration key; e.g. with the key banner, the displayed event is
     * named intg.displayed:banner.
     */
    public static final String EVENT_NAME_SEPARATOR = ":";

    // keys of the event data
    public static final String EVENT_KEY_ACTIVITY = "activity";
    /**
     * In error reports, holds the tag that was passed to sendErrorForIntegration.
     */
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_INTG = "intg";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_MEDIATION = "mediation";
    public static final String EVENT_KEY_AD_TYPE = "adType";
    public static final String EVENT_KEY_AD_HASH = "adHash";
    public static final String EVENT_KEY_AD_PACKAGE = "adPackage";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiserId";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiserIdType";
    public static final String EVENT_KEY_ADVERTISER_ID_SOURCE = "advertiserIdSource";
    public static final String EVENT_KEY_CLICK_URL = "clickUrl";
    public static final String EVENT_KEY_CLICK_SOURCE = "clickSource";
    public static final String EVENT_KEY_DESTINATION_URL = "destinationUrl";
    public static final String EVENT_KEY_FINAL_URL = "finalUrl";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_TIME_DISPLAYED = "timeDisplayed";
    public static final String EVENT_KEY_REWARD = "reward";
    public static final String EVENT_KEY_REWARD_TYPE = "rewardType";
    public static final String EVENT_KEY_IS_REDIRECT = "isRedirect";
    public static final String EVENT_KEY_USE_SAFE_MODE = "useSafeMode";
    public static final String EVENT_KEY_FORCE_SEND_EVENT = "forceSendEvent";
    public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "doNotSendEvent";
    /**
     * In error reports, holds the name argument as a string, not the Throwable itself.
     */
    public static final String EVENT_KEY_ERROR = "error";
    /**
     * In error reports, holds the message that was also logged.
     */
    public static final String EVENT_KEY_MESSAGE = "message";
}
