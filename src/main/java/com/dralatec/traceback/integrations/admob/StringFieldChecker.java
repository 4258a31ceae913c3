package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;

/**
 * Looks for the ad unit id in any string field that matches the regex
 */
final class StringFieldChecker implements IntegrationUtils.ObjectFieldChecker {
    private AdViewIntegration owner;
    StringFieldChecker(AdViewIntegration owner) { this.owner = owner;}
    @Override
    public boolean check(IntegrationUtils.ObjectField objectField) {
        // The field type is checked before the cast, and null values are rejected before
        // matchAdUnitId is called.
        return objectField.getField().getType().equals(String.class) &&
                objectField.getValue() != null &&
                AdViewIntegration.matchAdUnitId((String) objectField.getValue()) != null;
    }
}
