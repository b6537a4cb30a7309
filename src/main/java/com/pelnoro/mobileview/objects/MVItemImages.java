/*
 * Item job that fetches one image per page instead of the base file and the database extras.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class MVItemImages extends MVItemBase
{
  
  public MVItemImages(MVItem item)
  {
    super(item);
  }
  
  @Override
  public Collection<MVFile> getRequestFiles()
  {
    return getPageFiles();
  }
  
  public List<MVFile> getPageFiles()
  {
    
    List<MVFile> result = new ArrayList<>();
    
    for (int i = 0; i < parent.pages; i++)
    {
      MVFile file = new MVFile();
      // Pages start at 0. Item 42 with 2 pages gives 42-page0-image and 42-page1-image, with URLs
      // ending &page=0 and &page=1. Zero pages gives an empty list, which counts as available.
      file.name = String.format(Locale.ENGLISH, "%s-page%s-image", parent.itemID, i);
      file.appendUniqueHash = parent.appendUniqueHash;
      file.url = String.format(Locale.ENGLISH, "%s&page=%d", parent.fileURL, i);
      
      result.add(file);
    }
    
    return result;
    
  }
}
