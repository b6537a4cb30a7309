/*
 * Movie item job; go1 defers entirely to the base download and retry flow.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVItem;

public class MVItemMovie extends MVItemBase
{
  
  public MVItemMovie(MVItem item)
  {
    super(item);
  }
  
  @Override
  public void go1()
  {
    super.go1();
  }
  
}
