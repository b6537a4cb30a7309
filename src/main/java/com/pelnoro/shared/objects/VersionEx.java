package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class VersionEx {

	/**
	 * Each dot-separated part of a must be no smaller than the same part of b, and missing parts
	 * count as 0. "1.2" against "1.2.0" gives true.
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
		}
		return true;
	}
}
