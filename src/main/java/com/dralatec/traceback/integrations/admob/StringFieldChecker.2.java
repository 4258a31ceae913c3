package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;

final class StringFieldChecker implements IntegrationUtils.ObjectFieldChecker {
	private BannerAdapter outer;

	StringFieldChecker(BannerAdapter outer) {
		this.outer = outer;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField field) {
		// Matches only a non-null String field for which extractIdFromUrl returns non-null.
		return field.getField().getType().equals(String.class) && field.getValue() != null
				&& BannerAdapter.extractIdFromUrl((String) field.getValue()) != null;
	}
}
