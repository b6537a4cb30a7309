/*
 * Filter for one company, identified by the wrapped MVCompany. The constructor reads its
 * companyID, so the company must not be null.
 */
package com.pelnoro.mobileview.objects;

import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.shared.objects.ObjectEx;

public class MVFilterCompany extends MVFilter
{
    
    public MVFilterCompany(MVCompany object)
    {
        super(object);
        companyID = object.companyID;
    }
    
    public MVCompany getObject()
    {
        return (MVCompany) object;
    }
    
    @Override
    public int hashCode()
    {
        return ObjectEx.hashCode(object);
    }
    
    @Override
    public boolean equals(Object other)
    {
        
        // Only another company filter can match, so a group or follow filter over the same object
        // is never equal to this one.
        if (!(other instanceof MVFilterCompany))
        {
            return false;
        }
        
        if (!ObjectEx.equals(((MVFilterCompany) other).object, object))
        {
            return false;
        }
        
        return true;
    }
    
}
