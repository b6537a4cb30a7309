/*
 * PDF item job that needs exactly one file, the original PDF, and ignores additional files from
 * the database.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MVItemPdf extends MVItemBase
{
  
  public MVItemPdf(MVItem item)
  {
    super(item);
  }
  
  @Override
  public MVFile getBaseFile()
  {
    
    // Builds a fresh MVFile on each call, without the base class's caching. For item 42 named
    // Report, the name is 42-Report-original and the URL gains &original=1.
    MVFile file = new MVFile();
    file.name = String.format(Locale.ENGLISH, "%s-%s-original", parent.itemID, parent.name);
    file.appendUniqueHash = parent.appendUniqueHash;
    file.url = String.format(Locale.ENGLISH, "%s&original=1", parent.fileURL);
    
    return file;
  }
  
  @Override
  public Collection<MVFile> getRequestFiles()
  {
    List<MVFile> result = new ArrayList<>();
    
    result.add(getBaseFile());
    
    return result;
  }
}
