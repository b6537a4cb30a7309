/*
 * Job that loads the company's front-page rows, limited to the filter's groups when it lists any.
 * It passes them through CollectionsEx.uniques keyed on _id, keeps the visible rows and then
 * signals readiness.
 */
package com.pelnoro.mobileview.objects;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.CollectionsEx;

import java.util.ArrayList;

public class MVFrontSearcher extends MVSearcher<MVFrontRow>
{
  
  @Override
  public void go1()
  {
    
    if (filter != null && filter.groups != null && filter.groups.size() > 0)
    {
      items = MVDatabase.getInstance().getRowsForCompanyID(companyID, filter.groups);
    }
    else
    {
      items = MVDatabase.getInstance().getRowsForCompanyID(companyID);
    }
    
    
    items = new ArrayList<>(CollectionsEx.uniques(items, new Function<MVFrontRow, String>()
    {
      @Override
      public String apply(MVFrontRow input)
      {
        return String.valueOf(input._id);
      }
    }));
    
    
    // Visibility queries each row's tiles and their items, so this step reads the database per
    // row.
    items = new ArrayList<>(Collections2.filter(items, MVFrontRow.filterByVisible));
    
    onReadyPending();
    
  }
}
