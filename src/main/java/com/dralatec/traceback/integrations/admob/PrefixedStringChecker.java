/*
 * Accepts a reflected field only when it is declared as String, holds a non-null value, and that
 * value starts with a prefix rebuilt from PREFIX on every call. DisplayRunnable uses it to find
 * the siv string.
 */
package com.dralatec.traceback.integrations.admob;

import com.dralatec.traceback.IntegrationUtils;

final class PrefixedStringChecker implements IntegrationUtils.ObjectFieldChecker {
	private NativeAdIntegration outer;

	PrefixedStringChecker(NativeAdIntegration outer) {
		this.outer = outer;
	}

	@Override
	public final boolean check(IntegrationUtils.ObjectField field) {
		boolean isString = field.getField().getType().equals(String.class);
		boolean matches;
		if(!isString) {
			matches = false;
		} else if(field.getValue() == null) {
			matches = false;
		} else {
			String value = (String)field.getValue();
			// shift, the prefix length, the starting value and the start index all come from
			// PREFIX[4]; with PREFIX[4] equal to 1, shift is 0, so the prefix has 9 characters and
			// reads PREFIX entries 4 to 11.
			byte shift = (byte)(PREFIX[4] - 1);
			byte[] table = PREFIX;
			int length = 9 + 4 * shift;
			byte[] prefix = new byte[length];
			int current = 97 + shift * 4;
			int index = 3 - shift * 2;
			int written = 0;

			while (true) {
				index++;
				prefix[written] = (byte)current;
				if (++written == length) {
					break;
				}
				current = current + table[index] + 4;
			}

			matches = value.startsWith(new String(prefix, 0).intern());
		}

		return matches;
	}

	private static final byte[] PREFIX = new byte[] {26, -77, 125, 12, 1, 3, -16, -56, 66, -19, 3, -66};
}
