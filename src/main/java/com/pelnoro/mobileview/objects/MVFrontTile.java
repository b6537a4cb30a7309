/*
 * Tile within a front-page row, built from a cursor or a JSON object. Its IDs link it to database
 * records: outerPlayListID gives the display item, innerPlayListID gives the target item, and
 * rowID gives its row. Each is loaded on demand through MVDatabase.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

public class MVFrontTile
{
  
  public long _id;
  public long rowID;
  public long companyID;
  public long innerPlayListID;
  public long outerPlayListID;
  public int order;
  public int height;
  public int width;
  public String lastModified;
  public boolean isDeleted;
  
  public MVFrontTile()
  {
  
  }
  
  public MVFrontTile(JSONObjectEx jsonObject) throws JSONException
  {
    this(new CursorEx(jsonObject));
  }
  
  public MVFrontTile(CursorEx cursor) throws JSONException
  {
    _id = cursor.getLong("tileID");
    
    // A tileID of 0 means the record carries its identifier under the plain id key.
    if (_id == 0L)
    {
      _id = cursor.getLong("id");
    }
  
    rowID = cursor.getLong("rowID");
    companyID = cursor.getLong("companyID");
    innerPlayListID = cursor.getLong("innerPlayListID");
    outerPlayListID = cursor.getLong("outerPlayListID");
    order = cursor.getInt("order");
    height = cursor.getInt("height");
    width = cursor.getInt("width");
    lastModified = cursor.getString("lastModified");
    isDeleted = cursor.getLong("isDeleted") == 1L;
  }
  
  public MVItem getTargetItem()
  {
    return MVDatabase.getInstance().getItemForID(innerPlayListID, companyID);
  }
  
  public MVItem getDisplayItem()
  {
    return MVDatabase.getInstance().getItemForID(outerPlayListID, companyID);
  }
  
  /**
   * A tile is empty when its display item is not in the database for this company, whatever the
   * target item is.
   */
  public boolean isEmpty()
  {
    return getDisplayItem() == null;
  }
  
  public MVFrontRow getRow()
  {
    return MVDatabase.getInstance().getRowForID(rowID, companyID);
  }
}
