/*
 * Base filter that wraps an arbitrary object together with its company; subclasses set companyID
 * and define equality.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVGroup;

public class MVFilter
{
  
  public long companyID;
  public Object object;
  
  public MVFilter(Object object)
  {
    this.object = object;
  }
  
  public String getName()
  {
    
    if (object instanceof MVGroup)
    {
      
      return ((MVGroup)object).name;
    }
    
    if (object instanceof MVCompany)
    {
      return ((MVCompany)object).name;
    }
    
    // Any other wrapped object, such as a group collection, has no name.
    return null;
    
  }
  
}
