/*
 * Reads typed column values from either an Android Cursor or a JSONObjectEx through one set of
 * getters. Each getter checks which kind of source it holds and maps any failure or absent column
 * to 0 or null instead of throwing. getLongs builds on getString to turn a delimited text column
 * into numbers.
 */
package com.pelnoro.shared.objects;

import android.database.Cursor;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class CursorEx
{

   /**
    * Holds a Cursor or a JSONObjectEx. Every getter treats anything that is not a Cursor as
    * JSONObjectEx and casts it.
    */
   public Object parent;

   public CursorEx(JSONObjectEx parent)
   {
      this.parent = parent;
   }

   public CursorEx(Cursor parent)
   {
      this.parent = parent;
   }

   /**
    * The column index is looked up by name on every call, and -1 means the column is absent. An
    * absent column, a swallowed IllegalStateException and a stored zero all return 0.
    */
   public int getInt(String column)
   {
      if (!(parent instanceof Cursor))
      {
         try
         {
            return ((JSONObjectEx) parent).getInt(column);
         }
         catch (JSONException ex)
         {
            return 0;
         }
      }
      try
      {
         int index = ((Cursor) parent).getColumnIndex(column);
         if (index != -1)
         {
            return ((Cursor) parent).getInt(index);
         }
      }
      catch (IllegalStateException ex)
      {
      }
      return 0;
   }

   public long getLong(String column)
   {
      if (!(parent instanceof Cursor))
      {
         try
         {
            return ((JSONObjectEx) parent).getLong(column);
         }
         catch (JSONException ex)
         {
            return 0;
         }
      }
      try
      {
         int index = ((Cursor) parent).getColumnIndex(column);
         if (index != -1)
         {
            return ((Cursor) parent).getLong(index);
         }
      }
      catch (IllegalStateException ex)
      {
      }
      return 0;
   }

   /**
    * Follows the same pattern as getInt, but a missing column, a JSON error or an
    * IllegalStateException all give null.
    */
   public String getString(String column)
   {
      if (!(parent instanceof Cursor))
      {
         try
         {
            return ((JSONObjectEx) parent).getString(column);
         }
         catch (JSONException ex)
         {
            return null;
         }
      }
      try
      {
         int index = ((Cursor) parent).getColumnIndex(column);
         if (index != -1)
         {
            return ((Cursor) parent).getString(index);
         }
      }
      catch (IllegalStateException ex)
      {
      }
      return null;
   }

   public ArrayList<Long> getLongs(String column, String delimiter)
   {
      // StringUtils.split treats delimiter as a set of characters and drops empty tokens, so
      // "1,,2" split on "," gives 1 and 2. A missing or null value gives an empty list.
      ArrayList<String> stringArray = new ArrayList<String>(Arrays.asList(StringUtils.split(StringUtils.defaultString(this.getString(column)), delimiter)));
      // Collections2.transform returns a lazy view, so copying it into an ArrayList runs
      // LongEx.valueOf once per token. A value "5;7" with delimiter ";" gives [5, 7].
      ArrayList<Long> longArray = new ArrayList<Long>(Collections2.transform(stringArray, new Function<String, Long>()
      {
         @Override
         public Long apply(String text)
         {
            return LongEx.valueOf(text);
         }
      }));
      return longArray;
   }

}
