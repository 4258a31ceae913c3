package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;

/**
 * Looks for the ad unit id in any string field: for an AdViewIntegration one that matches the
 * regex, for a NativeAdIntegration one for which extractIdFromUrl returns non-null
 */
final class StringFieldChecker implements IntegrationUtils.ObjectFieldChecker {
    private AdViewIntegration owner;
    private NativeAdIntegration outer;
    StringFieldChecker(AdViewIntegration owner) { this.owner = owner;}
    StringFieldChecker(NativeAdIntegration outer) { this.outer = outer;}
    @Override
    public boolean check(IntegrationUtils.ObjectField objectField) {
        // The field type is checked before the cast, and null values are rejected before
        // matchAdUnitId or extractIdFromUrl is called.
        return objectField.getField().getType().equals(String.class) &&
                objectField.getValue() != null &&
                (outer != null ? NativeAdIntegration.extractIdFromUrl((String) objectField.getValue())
                        : AdViewIntegration.matchAdUnitId((String) objectField.getValue())) != null;
    }
}
