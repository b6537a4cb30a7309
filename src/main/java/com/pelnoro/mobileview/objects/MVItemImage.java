/*
 * Item job for images, using the base download and availability logic unchanged.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVItem;

public class MVItemImage extends MVItemBase
{
  
  public MVItemImage(MVItem item)
  {
    super(item);
  }
  
}
