/*
 * Supplies the fields that the ad unit search inspects on each object, passing it to
 * IntegrationUtils.getFields with the flag set to true.
 */
package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

/**
 * Get all fields in the ad view hierarchy
 */
final class AdFieldGetter implements IntegrationUtils.FieldGetter {
    private AdViewIntegration owner;
    AdFieldGetter(AdViewIntegration owner) { this.owner = owner;}

    @Override
    public Field[] get(Object o) {
        return IntegrationUtils.getFields(o, true);
    }
}
