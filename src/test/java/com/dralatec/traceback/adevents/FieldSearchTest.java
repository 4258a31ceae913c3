/*
 * Tests TrackingManager.findObjectField, which walks fields obtained from a FieldGetter down to a
 * depth limit and returns an ObjectField whose value the checker accepts. The returned ObjectField
 * reads and writes the real field on the object it was found in. A counting FieldGetter shows that
 * a second search from the same holder reuses the path found before and lists no fields. A limit
 * of 1 is too shallow to reach the name behind the WeakReference.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldSearchTest {

    static class Target {
        String name = "ad-42";
    }

    static class Holder {
        /**
         * A null field on the way, which the search must pass over.
         */
        Object nothing = null;
        /**
         * The target is reachable only through the WeakReference, so its name lies several levels
         * below the holder: it is found with depth 3 and not with depth 1.
         */
        WeakReference<Target> target;
    }

    static final class NamedChecker implements IntegrationUtils.ObjectFieldChecker {
        @Override
        public boolean check(IntegrationUtils.ObjectField field) {
            return "ad-42".equals(field.getValue());
        }
    }

    static final class DeclaredFields implements IntegrationUtils.FieldGetter {
        /**
         * Static, so the count is shared by every instance and every test; the test compares
         * before and after values rather than an absolute number.
         */
        static int calls;

        @Override
        public Field[] get(Object object) {
            calls++;
            return IntegrationUtils.getFields(object);
        }
    }

    @Test
    public void findsAFieldAtDepthAndReusesTheFoundPath() {
        Target target = new Target();
        Holder holder = new Holder();
        holder.target = new WeakReference<Target>(target);

        IntegrationUtils.ObjectField<String> found = TrackingManager.findObjectField(holder, new NamedChecker(),
                new DeclaredFields(), Collections.<String>emptyList(), 3);
        assertEquals("ad-42", found.getValue());
        // Writing through the ObjectField changes the target's own field, which the next assertion
        // reads directly.
        found.setValue("ad-43");
        assertEquals("ad-43", target.name);

        // Restored so the checker accepts the value again on the second search.
        target.name = "ad-42";
        // The call count before the second search; it must be unchanged afterwards.
        int searched = DeclaredFields.calls;
        IntegrationUtils.ObjectField<String> again = TrackingManager.findObjectField(holder, new NamedChecker(),
                new DeclaredFields(), Collections.<String>emptyList(), 3);
        assertEquals(found.getField(), again.getField());
        assertEquals("the cached path is used, no search", searched, DeclaredFields.calls);
    }

    @Test
    public void aFieldOutOfDepthIsNotFound() {
        Holder holder = new Holder();
        holder.target = new WeakReference<Target>(new Target());
        assertNull(TrackingManager.findObjectField(holder, new NamedChecker(), new DeclaredFields(),
                Collections.<String>emptyList(), 1));
    }
}
