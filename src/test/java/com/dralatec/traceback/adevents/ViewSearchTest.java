/*
 * Builds a small view tree in MainActivity and tests TrackingManager's view searches against it.
 * findViews and findFirstView search an activity by view type, with an optional container id,
 * class-name prefix and two flags, while collectViews searches below a given view. Results come in
 * depth-first order. Giving a container makes findViews list that container's matches first and
 * then the whole tree's again.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.voodoo.paperio.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewSearchTest {

    private Activity activity;
    private FrameLayout container;
    private FrameLayout inner;
    private FrameLayout holder;
    private Button inContainer;
    private Button nested;

    /**
     * The tree is root LinearLayout [TextView, container (id 42) [inContainer Button, inner
     * FrameLayout], holder FrameLayout [nested Button]], placed under android.R.id.content.
     */
    @Before
    public void buildHierarchy() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        container = new FrameLayout(activity);
        container.setId(42);
        inContainer = new Button(activity);
        inner = new FrameLayout(activity);
        holder = new FrameLayout(activity);
        nested = new Button(activity);
        container.addView(inContainer);
        container.addView(inner);
        holder.addView(nested);
        root.addView(new TextView(activity));
        root.addView(container);
        root.addView(holder);
        activity.setContentView(root);
    }

    @Test
    public void findsViewsOfATypeWithAndWithoutAContainer() {
        // A container id of -1 means no container, so both Buttons come back in tree order.
        assertEquals(Arrays.<View>asList(inContainer, nested),
                TrackingManager.findViews(activity, Button.class, -1, null, false, false));
        // With container id 42, the first Button found is the one inside that container.
        assertSame(inContainer, TrackingManager.findFirstView(activity, Button.class, 42, null));
        // the container is searched first, then the whole hierarchy again
        assertEquals(Arrays.<View>asList(inContainer, inContainer, nested),
                TrackingManager.findViews(activity, Button.class, 42, null, false, false));
        // No WebView exists in the tree, so the result is null.
        assertNull(TrackingManager.findFirstView(activity, WebView.class, -1, null));
    }

    @Test
    public void aClassPrefixFirstOnlyAndLookDeepNarrowOrWidenTheSearch() {
        // Both Buttons are TextViews with a Button class-name prefix, yet only one comes back, so
        // the first true flag stops the search at the first match; the plain TextView fails the
        // prefix.
        assertEquals(Arrays.<View>asList(inContainer),
                TrackingManager.findViews(activity, TextView.class, -1, Button.class.getName(), true, false));
        View content = activity.findViewById(android.R.id.content);
        // With the last flag false, the search does not descend into a matching FrameLayout, so
        // inner inside container is skipped; with true, inner appears between container and
        // holder.
        assertEquals(Arrays.<View>asList(container, holder),
                TrackingManager.collectViews(content, FrameLayout.class, null, false, false));
        assertEquals(Arrays.<View>asList(container, inner, holder),
                TrackingManager.collectViews(content, FrameLayout.class, null, false, true));
    }
}
