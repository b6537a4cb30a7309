/*
 * Filter over a collection of groups. Its companyID comes from the given company or, failing that,
 * from the first group. Equality and hashing treat the collection as a set.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.objects.CollectionsEx;
import com.pelnoro.shared.objects.ObjectEx;

import java.util.Collection;
import java.util.HashSet;

public class MVFilterDirect extends MVFilter
{
    
    public MVFilterDirect(Collection<MVGroup> groups, MVCompany company)
    {
        super(groups);
    
        // If company is null and groups has no first element, companyID stays 0.
        if (company != null)
        {
            companyID = company.companyID;
        } else if (CollectionsEx.getFirst(groups) != null)
        {
            companyID = CollectionsEx.getFirst(groups).companyID;
        }
    }
    
    @Override
    public int hashCode()
    {
      // Order and duplicates are ignored, as in equals.
      return ObjectEx.hashCode(new HashSet<MVGroup>(getObject()));
    }
    
    public Collection<MVGroup> getObject()
    {
        return (Collection<MVGroup>)object;
    }
    
    @Override
    public boolean equals(Object other)
    {
        
        if (!(other instanceof MVFilterDirect))
        {
            return false;
        }
        
        // The two containsAll checks make equality set-like: [A, B] equals [B, A, A], but [A] does
        // not equal [A, B].
        if (!getObject().containsAll(((MVFilterDirect)other).getObject()))
        {
          return false;
        }
        
        if (!((MVFilterDirect) other).getObject().containsAll(getObject()))
        {
          return false;
        }
        
        return true;
    }
}
