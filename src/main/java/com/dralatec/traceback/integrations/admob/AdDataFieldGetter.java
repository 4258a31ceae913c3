/*
 * Supplies the fields that a reflective search over a native ad view inspects when it looks for
 * the ad's JSON data object.
 */
package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class AdDataFieldGetter implements IntegrationUtils.FieldGetter {
	private NativeAdIntegration outer;

	AdDataFieldGetter(NativeAdIntegration outer) {
		this.outer = outer;
	}

	@Override
	public Field[] get(Object o) {
		return IntegrationUtils.getFields(o, true);
	}
}
