/*
 * Accepts a reflected field only if it is declared as JSONObject, holds a non-null value, and that
 * value has a non-empty string under the key built by decodeKey. Whichever branch seedValue
 * selects, the checks come to the same result.
 */
package com.dralatec.traceback.integrations.admob;

import android.text.TextUtils;

import com.dralatec.traceback.IntegrationUtils;

import org.json.JSONObject;

final class JsonFieldChecker implements IntegrationUtils.ObjectFieldChecker {
	private static final byte[] KEY = new byte[] {22, -121, 88, 93, 8, -6, -8};
	private static int seedValue = 1;
	private NativeAdIntegration outer;

	JsonFieldChecker(NativeAdIntegration outer) {
		this.outer = outer;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField field) {
		if (!field.getField().getType().equals(JSONObject.class)) {
			return false;
		}

		if ((seedValue + 43) % 2 != 0) {
			if (field.getValue() == null) {
				return false;
			}
		} else {
			if (field.getValue() == null) {
				return false;
			}
			if ((seedValue + 89) % 2 != 0) {
				return !TextUtils.isEmpty(((JSONObject) field.getValue()).optString(decodeKey().intern()));
			}
		}

		if (TextUtils.isEmpty(((JSONObject) field.getValue()).optString(decodeKey().intern()))) {
			return false;
		}
		if ((seedValue + 111) % 2 != 0) {
		}
		return true;
	}

	/**
	 * Builds a four-character key that is rebuilt on every call. The first character is a fixed
	 * starting value, and each following one adds the next KEY entry, starting at index 4, and
	 * subtracts 3. The key is not cached, so each check rebuilds and interns it.
	 */
	private static String decodeKey() {
		byte[] table = KEY;
		byte[] decoded = new byte[4];
		int index = 3;
		int value = 116;
		int written = 0;

		while(true) {
			index++;
			decoded[written] = (byte)value;
			if(written == 3) {
				return new String(decoded, 0);
			}

			written++;
			value = value + table[index] - 3;
		}
	}
}
