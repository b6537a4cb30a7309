/*
 * Download job for one item's files, plus the factory that picks the subclass for each item type.
 * go1 builds the file list and hands it to an MVFilesRequest. When the request reports back,
 * onPreReadyPending checks that every required file exists locally. Missing files cause up to two
 * more rounds, one second apart, before onReadyPending fires regardless. Subclasses change which
 * files are needed by overriding getBaseFile and getRequestFiles.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.server.MVFilesRequest;
import com.pelnoro.mobileview.server.MVServerStatusConstants;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.OnReadyListener;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class MVItemBase extends Job
{
  
  public MVServerStatusConstants status;
  public MVItem parent;
  /**
   * Total rounds allowed, including the first; onPreReadyPending decrements it.
   */
  public int attempts = 3;
  protected Collection<MVFile> _requestFiles;
  protected MVFile _baseFile;
  
  public MVItemBase(MVItem item)
  {
    parent = item;
  }
  
  public static MVItemBase getObjectForItem(MVItem item)
  {
    
    try
    {
      // Every subclass must offer a public constructor that takes one MVItem; any reflection
      // failure is printed and null is returned.
      return getClassForItem(item).getConstructor(MVItem.class).newInstance(item);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return null;
    
  }
  
  public static Class<? extends MVItemBase> getClassForItem(MVItem item)
  {
    // A null item, a null type or an unlisted type yields MVItemUnsupported.
    if (item != null && item.type != null)
    {
      switch (item.type)
      {
      
        case PDF:
          
          return MVItemPdf.class;
        
        case IMAGE:
          
          return MVItemImage.class;
        
        case HTML:
        case QUICKNOTE:
        case BOOKING_VISITS:
        case BOOKING_ROOM:
        case WEBSITE:
        case QUICKSTAT:
        case DELIVERYFLOW:
          
          return MVItemWeb.class;
        
        case OFFICE:
          
          return MVItemImages.class;
        
        case IPPAPP:
          
          return MVItemQuickNote.class;
        
        case MOVIE:
          
          return MVItemMovie.class;
        
        default:
          
          break;
        
      }
    }
    
    return MVItemUnsupported.class;
    
  }
  
  public MVFile getBaseFile()
  {
    // Built once and cached, named after the item ID. With no parent or an empty fileURL it
    // returns null and is checked again on the next call.
    if (_baseFile == null && parent != null && !StringUtils.isEmpty(parent.fileURL))
    {
      MVFile file = new MVFile();
      file.name = String.valueOf(parent.itemID);
      file.appendUniqueHash = parent.appendUniqueHash;
      file.url = parent.fileURL;
      
      _baseFile = file;
    }
    
    return _baseFile;
  }
  
  public Collection<MVFile> getRequestFiles()
  {
    
    Collection<MVFile> result = _requestFiles;
    
    // The list is cached after the first call, so later retries reuse it rather than reading
    // additional files from the database again.
    if (result == null)
    {
      result = new ArrayList<>();
      
      if (getBaseFile() != null)
      {
        result.add(getBaseFile());
      }
  
      if (parent != null)
      {
        result.addAll(MVDatabase.getInstance().getAdditionalFilesForItemID(parent.itemID, parent.companyID));
      }
      
      _requestFiles = result;
    }
    
    return result;
    
  }
  
  @Override
  public void go1()
  {
    
    // status is reset to OK at the start of every round, including retries.
    status = MVServerStatusConstants.OK;
    
    MVFilesRequest request = new MVFilesRequest(getRequestFiles());
    request.OnBusyListenersOnUI.add(new OnReadyListener<MVFilesRequest>()
    {
      @Override
      public void onReady(MVFilesRequest job)
      {
        onPreReadyPending();
      }
    });
    request.go();
    
  }
  
  public void onPreReadyPending()
  {
    // With attempts at 3: a miss in round one leaves 2 and retries, a miss in round two leaves 1
    // and retries, and a miss in round three leaves 0 and falls through to onReadyPending.
    if (!isAvailable())
    {
      attempts--;
      
      if (attempts > 0)
      {
        getExecutor().execute(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              // The wait runs on the executor thread; an interrupt only shortens it.
              Thread.sleep(1000L);
            }
            catch (InterruptedException ie)
            {
              // Ignored
            }
            
            go1();
          }
        });
        
        return;
      }
    }
    
    onReadyPending();
  }
  
  public boolean isBaseAvailable()
  {
    
    MVFile file = getBaseFile();
    
    if (file != null && file.getFile() != null && !file.getFile().exists())
    {
      return false;
    }
    
    return true;
  }
  
  public boolean isAvailable()
  {
    
    Collection<MVFile> files = getRequestFiles();
    
    if (files != null && files.size() > 0)
    {
      for (MVFile file : getRequestFiles())
      {
        // A file counts as missing only if it has a local path that does not exist and it is not
        // optional; a null or empty list counts as available.
        if (file != null && file.getFile() != null && !file.getFile().exists() && !file.isOptional())
        {
          return false;
        }
      }
    }
    
    return true;
  }
  
  
}
