/*
 * Plain record for a front-page zone, filled from a cursor or from a JSON object wrapped in one.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import org.json.JSONException;

public class MVFrontZone
{
  
  
  public long _id;
  public long companyID;
  public long order;
  public String lastModified;
  public boolean isDeleted;
  
  public MVFrontZone()
  {
  
  }
  
  public MVFrontZone(JSONObjectEx jsonObject) throws JSONException
  {
    this(new CursorEx(jsonObject));
  }
  
  public MVFrontZone(CursorEx cursor) throws JSONException
  {
    _id = cursor.getLong("zoneID");
    
    // When zoneID reads as 0, the id column supplies the identifier instead.
    if (_id == 0)
    {
      _id = cursor.getLong("id");
    }
    
    companyID = cursor.getLong("companyID");
    order = cursor.getLong("order");
    lastModified = cursor.getString("lastModified");
    // isDeleted is true only for the exact value 1; 0 or any other number reads as not deleted.
    isDeleted = cursor.getLong("isDeleted") == 1L;
  }
}
