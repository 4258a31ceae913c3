/*
 * Tests that the AppLovin integration loaded at app start picks its delegate by which AppLovin SDK
 * classes the app can load, answers its name and version queries, and has each delegate register
 * its handlers. Private state is reached by reflection. delegateOf reads the delegate field.
 * handlersOf scans the static handler map of LocalEventManager for handlers that point back to one
 * delegate. assertRegistered reduces those handlers to sorted strings for comparison.
 * AppWithoutSdk reloads this package's classes under a loader that refuses chosen package
 * prefixes, so one JVM can play an app that lacks an SDK.
 */
package com.dralatec.traceback.integrations.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.adevents.ActivityProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK loads TracebackAppLovin at start; its delegate picks the integration of the AppLovin SDK
 * that the app holds, found by either probe, and the integration registers its handlers. The answers
 * and most event names come from decoders: answers are checked non-empty only, names are matched on
 * their plain LocalEventConsts part only and never shown.
 */
@RunWith(RobolectricTestRunner.class)
public class TracebackAppLovinTest {

    /**
     * Prefixes passed to AppWithoutSdk: refusing BASE_SDK alone makes the delegate
     * UpsightAppLovinIntegration, and refusing both leaves no integration to pick.
     */
    static final String BASE_SDK = "com.applovin.";
    static final String ALT_SDK = "com.upsight.mediation.al.";

    /**
     * The TracebackAppLovin that this test's app start created (the SDK's list keeps earlier ones).
     */
    static TracebackListener startedAppLovin() {
        // Assigning on every match instead of breaking keeps the last TracebackAppLovin in list
        // order.
        TracebackListener appLovin = null;
        for (TracebackListener integration : ActivityProvider.getInstance().getIntegrations()) {
            if (integration instanceof TracebackAppLovin) {
                appLovin = integration;
            }
        }
        assertNotNull("the SDK loaded TracebackAppLovin at start", appLovin);
        return appLovin;
    }

    static Object delegateOf(TracebackListener appLovin) throws Exception {
        // getDeclaredField does not search further up, so this needs the field declared on the
        // direct superclass. It also works for instances built by AppWithoutSdk, because
        // getClass() then returns that loader's class.
        Field delegate = appLovin.getClass().getSuperclass().getDeclaredField("delegate");
        delegate.setAccessible(true);
        return delegate.get(appLovin);
    }

    /**
     * Order matters because assertRegistered takes the first prefix that matches. As the expected
     * strings show, intg.displayed is a prefix of intg.displayedExtra, so the Extra constant must
     * be tried first or a displayedExtra name would be split after intg.displayed.
     */
    private static final String[] PLAIN_NAMES = {LocalEventConsts.EVENT_ACTIVITY_CREATED,
            LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA, LocalEventConsts.EVENT_INTG_AD_DISPLAYED,
            LocalEventConsts.EVENT_INTG_AD_CLICKED, LocalEventConsts.EVENT_INTG_AD_CLOSED};

    /**
     * The handlers that the integration registered, with the names they are registered under.
     */
    @SuppressWarnings("unchecked")
    static Map<LocalEvent, String> handlersOf(Object integration) throws Exception {
        // The field is static, hence get(null), and maps each event name to the list of handlers
        // registered under it.
        Field handlers = LocalEventManager.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        Map<LocalEvent, String> found = new HashMap<LocalEvent, String>();
        for (Map.Entry<String, List<LocalEvent>> entry : ((Map<String, List<LocalEvent>>) handlers.get(null)).entrySet()) {
            for (LocalEvent handler : entry.getValue()) {
                // A handler belongs to the integration when its first field of the integration's
                // class holds that very object. The identity test skips handlers of other
                // instances of the same class left from earlier tests, and a null field skips
                // handlers unrelated to the integration.
                Field owner = IntegrationUtils.getFirstFieldOfType(handler.getClass(), integration.getClass());
                if (owner != null && owner.get(handler) == integration) {
                    // Keyed by handler, so a handler registered under two names would keep only
                    // the name seen last.
                    found.put(handler, entry.getKey());
                }
            }
        }
        return found;
    }

    /**
     * Each handler class with the plain part of its event name, and the handlers grouped by the rest
     * of the name (the hidden suffix that one ad kind's config and registrations share).
     */
    private static void assertRegistered(Object integration, String registered, String groups) throws Exception {
        List<String> seen = new ArrayList<String>();
        Map<String, TreeSet<String>> bySuffix = new TreeMap<String, TreeSet<String>>();
        for (Map.Entry<LocalEvent, String> entry : handlersOf(integration).entrySet()) {
            String name = entry.getKey().getClass().getSimpleName();
            // Dropping the prefix makes both delegates' handler classes compare under the same
            // names, for example UpsightBannerClickedEvent and AppLovinBannerClickedEvent both
            // become BannerClickedEvent.
            name = name.replaceFirst("^(AppLovin|Upsight)", "");
            String plain = "other";
            for (String candidate : PLAIN_NAMES) {
                if (entry.getValue().startsWith(candidate)) {
                    plain = candidate;
                    break;
                }
            }
            seen.add(name + " " + plain);
            // The suffix is what follows the plain part, so two handlers whose names differ only
            // after intg.clicked and intg.closed land in different groups only if those tails
            // differ.
            String suffix = entry.getValue().substring(plain.length());
            if (!bySuffix.containsKey(suffix)) {
                bySuffix.put(suffix, new TreeSet<String>());
            }
            bySuffix.get(suffix).add(name);
        }
        // HashMap iteration order is unspecified, so the list is sorted before comparing its
        // toString.
        Collections.sort(seen);
        assertEquals(registered, seen.toString());
        TreeSet<String> grouped = new TreeSet<String>();
        // Collecting each group's string into a TreeSet makes the result depend only on which
        // handlers share a suffix, not on the suffix values or their order.
        for (TreeSet<String> group : bySuffix.values()) {
            grouped.add(group.toString());
        }
        assertEquals(groups, grouped.toString());
    }

    @Test
    public void appStartLoadsTheBaseIntegrationThatAnswers() throws Exception {
        TracebackListener appLovin = startedAppLovin();
        // With the base SDK loadable, the delegate is the base integration rather than the
        // alternative.
        assertEquals(AppLovinIntegration.class, delegateOf(appLovin).getClass());
        String[] answers = {appLovin.getListenerName(), appLovin.getListenerVersion(), appLovin.getSdkVersion(),
                appLovin.getMinSdkVersion(), appLovin.getMaxSdkVersion()};
        for (String answer : answers) {
            assertFalse(answer == null || answer.isEmpty());
        }
    }

    @Test
    public void bothProbesFindTheSdkTheAppHoldsAndNoSdkIsAnError() throws Exception {
        // The false pass runs first, because setting the flag below is never undone within the
        // test.
        for (boolean debuggable : new boolean[]{false, true}) {
            if (debuggable) {
                RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            }
            // not debuggable: the class-literal probe; debuggable: the by-name probe
            assertEquals(!debuggable, IntegrationUtils.isProductionBuild());
            // Built in the test's own loader, where the base SDK classes load.
            assertEquals(AppLovinIntegration.class, delegateOf(new TracebackAppLovin()).getClass());
            // Compared by name because the class defined by AppWithoutSdk's loader is a different
            // Class object from UpsightAppLovinIntegration.class.
            assertEquals(UpsightAppLovinIntegration.class.getName(),
                    delegateOf(AppWithoutSdk.create(BASE_SDK)).getClass().getName());
            try {
                // create unwraps the constructor's InvocationTargetException, so the failure
                // reaches here as the RuntimeException thrown inside the constructor.
                AppWithoutSdk.create(BASE_SDK, ALT_SDK);
                fail("no AppLovin SDK, no integration");
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void eachIntegrationRegistersEveryHandlerUnderItsEvent() throws Exception {
        assertRegistered(delegateOf(startedAppLovin()),
                "[ActivityCreatedEvent activity.created, AdViewClickedEvent intg.clicked, AdViewClosedEvent intg.closed, "
                        + "AdViewDisplayedEvent intg.displayed, AdViewDisplayedExtraEvent intg.displayedExtra, "
                        + "BannerClickedEvent intg.clicked, BannerDisplayedEvent intg.displayed, "
                        + "InterstitialClickedEvent intg.clicked, InterstitialClosedEvent intg.closed, "
                        + "InterstitialDisplayedEvent intg.displayed, InterstitialDisplayedExtraEvent intg.displayedExtra]",
                "[[ActivityCreatedEvent], "
                        + "[AdViewClickedEvent, AdViewClosedEvent, AdViewDisplayedEvent, AdViewDisplayedExtraEvent], "
                        + "[BannerClickedEvent, BannerDisplayedEvent], [InterstitialClickedEvent, InterstitialClosedEvent, "
                        + "InterstitialDisplayedEvent, InterstitialDisplayedExtraEvent]]");
        // The started instance was initialized at app start; this one must be initialized here or
        // it registers no handlers. Its expected list below has no Banner handlers.
        TracebackListener alternative = AppWithoutSdk.create(BASE_SDK);
        alternative.initialize(ActivityProvider.getInstance().getContext());
        assertRegistered(delegateOf(alternative),
                "[ActivityCreatedEvent activity.created, AdViewClickedEvent intg.clicked, AdViewClosedEvent intg.closed, "
                        + "AdViewDisplayedEvent intg.displayed, AdViewDisplayedExtraEvent intg.displayedExtra, "
                        + "InterstitialClickedEvent intg.clicked, InterstitialClosedEvent intg.closed, "
                        + "InterstitialDisplayedEvent intg.displayed, InterstitialDisplayedExtraEvent intg.displayedExtra]",
                "[[ActivityCreatedEvent], "
                        + "[AdViewClickedEvent, AdViewClosedEvent, AdViewDisplayedEvent, AdViewDisplayedExtraEvent], "
                        + "[InterstitialClickedEvent, InterstitialClosedEvent, InterstitialDisplayedEvent, "
                        + "InterstitialDisplayedExtraEvent]]");
    }

    /**
     * An app that lacks some SDKs: this package's classes are loaded anew by a loader that cannot
     * load the classes under the missing SDKs' package prefixes; all others are the test's own.
     */
    static final class AppWithoutSdk extends ClassLoader {
        /**
         * The trailing dot limits reloading to this package and its subpackages.
         */
        private static final String PACKAGE = AppWithoutSdk.class.getPackage().getName() + ".";
        private final String[] missing;

        private AppWithoutSdk(String... missing) {
            // The parent is the test's loader, which serves every class outside this package and
            // the bytes of those inside.
            super(AppWithoutSdk.class.getClassLoader());
            this.missing = missing;
        }

        /**
         * TracebackAppLovin created by name in that app, as the SDK does at start.
         */
        static TracebackListener create(String... missing) throws Exception {
            try {
                return (TracebackListener) new AppWithoutSdk(missing).loadClass(TracebackAppLovin.class.getName())
                        .getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                // Unchecked cast: a cause that is not a RuntimeException would surface as
                // ClassCastException instead.
                throw (RuntimeException) e.getCause();
            }
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Refusal comes first, so a missing prefix is refused even though the parent could
            // load it.
            for (String prefix : missing) {
                if (name.startsWith(prefix)) {
                    throw new ClassNotFoundException(name);
                }
            }
            if (!name.startsWith(PACKAGE)) {
                return super.loadClass(name, resolve);
            }
            // Defining this package's classes here makes their references to SDK classes resolve
            // through this loader, where the refusal above applies.
            synchronized (getClassLoadingLock(name)) {
                // A class already defined is returned, since defining the same name twice in one
                // loader throws LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    // A missing resource gives a null stream, and the resulting exception is
                    // turned into ClassNotFoundException like any read failure.
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }
        }
    }
}
