package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVItem;

/**
 * Handler for unmapped or missing item types; downloads exactly as MVItemBase does.
 */
public class MVItemUnsupported extends MVItemBase
{
  
  public MVItemUnsupported(MVItem item)
  {
    super(item);
  }
  
}
