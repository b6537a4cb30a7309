/*
 * Loads the feed for one company as a background job. It reads the company's groups, fetches their
 * items from MVDatabase, keeps only active and scheduled ones, derives the unread subset, and then
 * narrows to the items the current MVListView.Filter selects. The results go into fields inherited
 * from MVSearcher. onReadyPending is called last, so listeners see all four lists filled.
 */
package com.pelnoro.mobileview.objects;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pelnoro.mobileview.controls.MVListView;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVGroup;
import com.pelnoro.mobileview.structure.MVItem;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class MVFeedSearcher extends MVSearcher<MVItem>
{
  
  public MVFeedSearcher()
  {
    super();
  }
  
  public MVFeedSearcher(long companyID, MVListView.Filter filter)
  {
    super(companyID, filter);
  }
  
  @Override
  protected void go1()
  {
    
    MVDatabase db = MVDatabase.getInstance();
    groups = db.getGroupsForCompanyID(companyID);
    
    // Items are fetched for the IDs of every group the company has; each run replaces the
    // inherited lists rather than adding to them.
    allItems = db.getItemsForGroupIDs(Collections2.transform(groups, MVGroup.transformToIdentifier), companyID);
    // Both later lists are built from this filtered list, so inactive or unscheduled items never
    // appear as unread or in the filtered result.
    allItems = new ArrayList<>(Collections2.filter(allItems, predicateForActive));
    allUnreadItems = new ArrayList<>(Collections2.filter(allItems, MVItem.filterByNotRead));
  
    items = new ArrayList<>(Collections2.filter(allItems, getPredicate()));
    onReadyPending();
    
  }
  
  private Predicate<MVItem> predicateForAll = new Predicate<MVItem>()
  {
    
    @Override
    public boolean apply(MVItem input)
    {
      return true;
    }
  };
  private Predicate<MVItem> predicateForDirect = new Predicate<MVItem>()
  {
    
    @Override
    public boolean apply(MVItem input)
    {
      return input.isPrivateMessage();
    }
  };
  private Predicate<MVItem> predicateForFavourite = new Predicate<MVItem>()
  {
    
    @Override
    public boolean apply(MVItem input)
    {
      return input.isFavourite();
    }
  };
  private Predicate<MVItem> predicateForActive = new Predicate<MVItem>()
  {
    
    @Override
    public boolean apply(MVItem input)
    {
      
      // Both conditions must hold: an item that is active but not scheduled is dropped.
      if (!input.active)
      {
        return false;
      }
      
      if (!input.isScheduled())
      {
        return false;
      }
      
      return true;
    }
  };
  
  private Predicate<MVItem> getPredicate()
  {
    
    // With no filter, every active item is kept.
    if (filter == null)
    {
      return new Predicate<MVItem>()
      {
        
        @Override
        public boolean apply(MVItem input)
        {
          return true;
        }
      };
    }
    
    return new Predicate<MVItem>()
    {
      
      @Override
      public boolean apply(MVItem input)
      {
        
        // Each kind check can only reject; once it passes, the query decides. For GROUP, at least
        // one group ID must be shared: item groups {3, 7} with filter groups {7} pass, but {3}
        // alone fails.
        if (filter.kind == MVListView.FilterKindConstants.DIRECT && !input.isPrivateMessage())
        {
          return false;
        }
        
        if (filter.kind == MVListView.FilterKindConstants.GROUP && Collections.disjoint(input.getGroupIDs(), filter.groups))
        {
          return false;
        }
        
        if (filter.kind == MVListView.FilterKindConstants.FOLLOWING && !input.isUserFollowing())
        {
          return false;
        }
        
        if (filter.kind == MVListView.FilterKindConstants.FAVOURITE && !input.isFavourite())
        {
          return false;
        }
        
        // A null or empty query matches everything; otherwise queryMatch decides.
        if (StringUtils.isEmpty(filter.query) || input.queryMatch(filter.query))
        {
          return true;
        }
        
        return false;
      }
    };
  }
}
