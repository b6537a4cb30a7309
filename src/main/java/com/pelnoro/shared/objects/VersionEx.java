package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class VersionEx {

	/**
	 * True when a is the same version as b or a later one, comparing the dot-separated parts in
	 * order; missing parts count as 0. "1.2" against "1.2.0" and "3.9.2" against "3.8.3" give true.
	 */
	public static boolean isVersionAeq(String a, String b) {
		String[] va1 = StringUtils.split(a, ".");
		String[] va2 = StringUtils.split(b, ".");
		int max = Math.max(va1.length, va2.length);
		for (int index = 0; index < max; index++) {
			int i1 = 0;
			int i2 = 0;
			if (index < va1.length) {
				i1 = IntegerEx.valueOf(va1[index]);
			}
			if (index < va2.length) {
				i2 = IntegerEx.valueOf(va2[index]);
			}
			if (i1 < i2) {
				return false;
			}
			if (i1 > i2) {
				return true;
			}
		}
		return true;
	}
}
