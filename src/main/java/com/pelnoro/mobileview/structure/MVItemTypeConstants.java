/*
 * Maps the numeric type codes stored with items to enum constants. A static SparseArray is filled
 * once from every constant, and get looks codes up in it. An unknown code gives null, which both
 * MVItem constructors log. Codes must stay unique, since a duplicate would overwrite the earlier
 * entry in the lookup.
 */
package com.pelnoro.mobileview.structure;

import android.util.SparseArray;

import java.util.EnumSet;

public enum MVItemTypeConstants {
	IMAGE(2), QUICKNOTE(8), MOVIE(1), WEBSITE(3), IPPAPP(14), BOOKING_ROOM(9), BOOKING_VISITS(10), HTML(11), BOOKING(23), OFFICE(6), PDF(7), FLASH(4), YOUTUBE(5), QUICKSTAT(12), DELIVERYFLOW(13), FTP(15), UDF(16);

	private int code;

	private static final SparseArray<MVItemTypeConstants> lookup = new SparseArray<MVItemTypeConstants>();

	static {
		for (MVItemTypeConstants aEnum : EnumSet.allOf(MVItemTypeConstants.class)) {
			lookup.put(aEnum.getCode(), aEnum);
		}
	}

	private MVItemTypeConstants(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static MVItemTypeConstants get(int code) {
		return lookup.get(code);
	}

}
