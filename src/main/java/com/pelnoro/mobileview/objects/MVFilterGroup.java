/*
 * Filter for a single MVGroup. companyID is copied from the group, which therefore must not be
 * null.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.shared.objects.ObjectEx;

public class MVFilterGroup extends MVFilter
{
    
    public MVFilterGroup(MVGroup object)
    {
        super(object);
        companyID = object.companyID;
    }
    
    @Override
    public int hashCode()
    {
        return ObjectEx.hashCode(object);
    }
    
    @Override
    public boolean equals(Object other)
    {
        
        // Equal only to another group filter whose wrapped group ObjectEx.equals this one;
        // hashCode uses the same object, so the two stay consistent.
        if (!(other instanceof MVFilterGroup))
        {
            return false;
        }
        
        if (!ObjectEx.equals(((MVFilterGroup) other).object, object))
        {
            return false;
        }
        
        return true;
    }
}
