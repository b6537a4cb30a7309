/*
 * Filter for followed content within one MVCompany. companyID is copied from it, so the company
 * must not be null.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.shared.objects.ObjectEx;

public class MVFilterFollow extends MVFilter
{
    
    public MVFilterFollow(MVCompany object)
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
        
        // A follow filter never equals a company filter that wraps the same company, because the
        // type check comes first.
        if (!(other instanceof MVFilterFollow))
        {
            return false;
        }
        
        if (!ObjectEx.equals(((MVFilterFollow) other).object, object))
        {
            return false;
        }
        
        return true;
    }
}
