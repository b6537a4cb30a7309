/*
 * Enumerates offline action kinds, each paired with a fixed integer code for storage, and decodes
 * stored codes back to constants through a map built once when the enum class loads.
 */
package com.pelnoro.mobileview.structure;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MVOfflineActionKeyConstants {
	READ(1),  		
	FAVOURITE(2),
	PUSH_RECEIVED(3),
	THUMB_UP(4),
	THUMB_DOWN(5),
	FOLLOW(6),
	READCOMMENTS(7),
	CREATECOMMENT(8),
	EDITCOMMENT(9),
	VIEWCOMMENTS(10);

	private int code;

	private MVOfflineActionKeyConstants(int code) 
	{
		this.code = code;
	}

	 public int getCode() { return code; }

	   private static final Map<Integer,MVOfflineActionKeyConstants> lookup 
	            = new HashMap<Integer,MVOfflineActionKeyConstants>();

	   static 
	   {
	        for(MVOfflineActionKeyConstants s : EnumSet.allOf(MVOfflineActionKeyConstants.class))
	             lookup.put(s.getCode(), s);
	   }
	   
	   /**
	    * Returns null for codes without a constant, e.g. get(4) gives THUMB_UP but get(11) gives
	    * null.
	    */
	   public static MVOfflineActionKeyConstants get(int code) 
	   { 
	        return lookup.get(code); 
	   }
	 
	 
}
