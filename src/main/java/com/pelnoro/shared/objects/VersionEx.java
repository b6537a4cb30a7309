package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class VersionEx {

	/**
	 * True when a is the same version as b or a later one, comparing the dot-separated parts in
	 * order; missing parts count as 0. "1.2" against "1.2.0" and "3.9.2" against "3.8.3" give true.
	 */
	public static boolean isVersionAeq(String a, String b) {
		String[] partsA = StringUtils.split(a, ".");
		String[] partsB = StringUtils.split(b, ".");
		int max = Math.max(partsA.length, partsB.length);
		for (int index = 0; index < max; index++) {
			int partA = 0;
			int partB = 0;
			if (index < partsA.length) {
				partA = IntegerEx.valueOf(partsA[index]);
			}
			if (index < partsB.length) {
				partB = IntegerEx.valueOf(partsB[index]);
			}
			if (partA < partB) {
				return false;
			}
			if (partA > partB) {
				return true;
			}
		}
		return true;
	}
}
