/*
 * Lists the two schedule kinds with fixed integer codes and decodes a stored code back to its
 * constant through a map filled when the enum class loads.
 */
package com.pelnoro.mobileview.structure;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MVScheduleTypeConstants {

	SCHEDULE(0),
	AVAILABILITY_SCHEDULE(1);

	private int code;

	private MVScheduleTypeConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	private static final Map<Integer, MVScheduleTypeConstants> lookup = new HashMap<Integer, MVScheduleTypeConstants>();

	static {
		for (MVScheduleTypeConstants s : EnumSet
				.allOf(MVScheduleTypeConstants.class))
			lookup.put(s.getCode(), s);
	}

	/**
	 * Returns null for any code other than 0 or 1.
	 */
	public static MVScheduleTypeConstants get(int code) {
		return lookup.get(code);
	}
}
