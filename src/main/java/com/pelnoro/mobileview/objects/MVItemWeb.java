/*
 * Item job for web-style types that requests no files and resolves the address to open from the
 * item's hashed file URL.
 */
package com.pelnoro.mobileview.objects;

import android.util.Patterns;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;

import java.util.Collection;

public class MVItemWeb extends MVItemBase
{
  
  public MVItemWeb(MVItem item)
  {
    super(item);
  }
  
  public String getWebRoot()
  {
    return ApplicationEx.getInstance().getString(R.string.server_host);
  }
  
  public String getUrl()
  {
    // Tried in order: the URL as it is, then the URL prefixed with the server_host string. If
    // neither matches Patterns.WEB_URL, the bare URL is returned anyway.
    if (Patterns.WEB_URL.matcher(parent.getHashedFileURL()).matches())
    {
      return parent.getHashedFileURL();
    }
    
    if (Patterns.WEB_URL.matcher(getWebRoot() + parent.getHashedFileURL()).matches())
    {
      return getWebRoot() + parent.getHashedFileURL();
    }
    
    
    return parent.getHashedFileURL();
  }
  
  @Override
  public Collection<MVFile> getRequestFiles()
  {
    // isAvailable treats null as nothing required, so no retry rounds ever occur.
    return null;
  }
}
