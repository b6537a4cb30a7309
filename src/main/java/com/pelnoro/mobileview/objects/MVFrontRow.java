/*
 * Row of the front-page layout, built from a database cursor or a JSON object. Its tiles are read
 * fresh from MVDatabase on every call, and the row's visibility and size are derived from them.
 */
package com.pelnoro.mobileview.objects;

import com.google.common.base.Predicate;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.List;

import org.json.JSONException;

public class MVFrontRow
{
  
  
  /**
   * Keeps rows that have at least one tile with a display item.
   */
  public static Predicate<MVFrontRow> filterByVisible = new Predicate<MVFrontRow>()
  {
    
    @Override
    public boolean apply(MVFrontRow input)
    {
      return !input.isEmpty();
    }
  };
  
  public long _id;
  public long companyID;
  public long zoneID;
  public long zoneOrder;
  public long order;
  public String lastModified;
  public boolean isDeleted;
  public long groupID;
  
  
  public MVFrontRow()
  {
  
  }
  
  public MVFrontRow(JSONObjectEx jsonObject) throws JSONException
  {
    this(new CursorEx(jsonObject));
  }
  
  public MVFrontRow(CursorEx cursor) throws JSONException
  {
    _id = cursor.getLong("rowID");
    
    // When rowID reads as 0, the id field is used instead.
    if (_id == 0L)
    {
      _id = cursor.getLong("id");
    }
    
    companyID = cursor.getLong("companyID");
    order = cursor.getLong("order");
    zoneID = cursor.getLong("zoneID");
    zoneOrder = cursor.getLong("zoneOrder");
    lastModified = cursor.getString("lastModified");
    // Only the value 1 counts as deleted.
    isDeleted = cursor.getLong("isDeleted") == 1L;
    groupID = cursor.getLong("groupID");
  }
  
  public boolean isEmpty()
  {
    
    for (MVFrontTile tile : getTiles())
    {
      if (!tile.isEmpty())
      {
        return false;
      }
    }
    
    // A row with no tiles is also empty.
    return true;
  }
  
  public List<MVFrontTile> getTiles()
  {
    return MVDatabase.getInstance().getTilesForRowID(_id, companyID);
  }
  
  /**
   * Height is the tallest tile and width is the sum of all widths, so tiles sit side by side. For
   * example, tiles of 100x50 and 200x80 give width 300, height 80 and ratio 3.75.
   */
  public int getClientHeight()
  {
    
    int result = 0;
    
    for (MVFrontTile tile : getTiles())
    {
      result = Math.max(result, tile.height);
    }
    
    return result;
  }
  
  public int getClientWidth()
  {
    int result = 0;
    
    for (MVFrontTile tile : getTiles())
    {
      result += tile.width;
    }
    
    return result;
  }
  
  public float getClientRatio()
  {
    // Float division does not throw: a height of 0 gives Infinity, or NaN if the width is also 0.
    return (float)getClientWidth() / (float)getClientHeight();
  }
}
