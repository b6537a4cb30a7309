/*
 * Models a group that belongs to a company and may sit under a parent group, built from JSON or
 * from a cursor row. Groups form a tree through parentID, with 0 marking a root. The recursive
 * methods climb that chain by loading each parent from the database singleton, so the parent rows
 * must already be stored there.
 */
package com.pelnoro.mobileview.structure;

import android.database.Cursor;

import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVPubGroup {

	/**
	 * Maps stored integer codes to group kinds; get returns null for a code not listed.
	 */
	public static enum MVPubGroupTypeConstants 
	{
		NORMAL    (0),      //Normal Group
		DIRECT    (1),      //1 to 1 chat
		TEMPORARY (2);      //Other users groups

		private int code;
     
		private MVPubGroupTypeConstants(int code) 
		{
			this.code = code;
		}
	
		public int getCode() { return code; }
	
		private static final Map<Integer,MVPubGroupTypeConstants> lookup 
                = new HashMap<Integer,MVPubGroupTypeConstants>();
        
        static 
        {
        	for(MVPubGroupTypeConstants s : EnumSet.allOf(MVPubGroupTypeConstants.class))
        		lookup.put(s.getCode(), s);
        }
       
        public static MVPubGroupTypeConstants get(int code) 
        { 
        	return lookup.get(code); 
        }
	}
	
	
	public long   numberOfRecipients;                 //Number of members in this group
	public String recipients;						  //List of users fetched from e-mail list
	public long   companyID; 						  
	public long   parentID;							  //ID of super-group (tree structure)
	public long   groupID;						
	public MVPubGroupTypeConstants type;			          
	public String name;
	
	/**
	 * Left empty so MVPubCurrentGroup can fill the fields itself.
	 */
	public MVPubGroup()
	{
		
	}
	
	public MVPubGroup(JSONObjectEx json) throws JSONException
	{
		numberOfRecipients = json.getLong("numberOfRecipients");
		// An unknown type code leaves type null.
		type = MVPubGroupTypeConstants.get(json.getInt("type"));
		recipients = json.getString("recipients");
		companyID = json.getLong("companyID");
		parentID = json.getLong("parentID");
		
		groupID = json.getLong("groupID");
		// A zero groupID falls back to the id key, as the cursor constructor does with a missing
		// column.
		if(groupID == 0)
			groupID = json.getLong("id");
		
		name = json.getString("name");
	}
	
	public MVPubGroup(Cursor cursor) throws JSONException
	{
		numberOfRecipients = cursor.getLong(cursor.getColumnIndex("numberOfRecipients"));
		recipients = cursor.getString(cursor.getColumnIndex("recipients"));
		companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
		parentID = cursor.getLong(cursor.getColumnIndex("parentID"));
		
		// Rows lacking a groupID column take the ID from the id column instead.
		if(cursor.getColumnIndex("groupID") != -1)
			groupID = cursor.getLong(cursor.getColumnIndex("groupID"));
		else
			groupID = cursor.getLong(cursor.getColumnIndex("id"));
		
		type = MVPubGroupTypeConstants.get(cursor.getInt(cursor.getColumnIndex("type")));
		name = cursor.getString(cursor.getColumnIndex("name"));
	}
	
	/**
	 * Falls back to the recipients text when name is null or empty, so a group without a name
	 * still shows its recipient list.
	 */
	public String getName()
	{
		if (!StringUtils.isEmpty(name)) 
		{
			return name;
		}
		else
		{
			return recipients;
		}
	}
	
	/**
	 * Queries the database on every call, keyed by this group's ID and company.
	 */
	public boolean hasChildren()
	{
		return MVDatabase.getInstance().getPubGroupHasChildren(groupID, companyID);
	}
	
	/**
	 * Lists this group's name first, then each ancestor's up to the root: for C under B under root
	 * A it returns [C, B, A]. Each level costs one database lookup by parentID within the same
	 * company.
	 */
	public List<String> getRecursiveGroupNames()
	{
		List<String> result = new ArrayList<String>();
		result.add(getName());
		if(parentID != 0)
		{
			result.addAll(MVDatabase.getInstance().getPubGroupForID(parentID, companyID).getRecursiveGroupNames());
		}
		return result;
	}
	
	/**
	 * Same climb as getRecursiveGroupNames but collecting IDs, giving the IDs of C, B and A in
	 * that order.
	 */
	public List<Long> getRecursiveGroupIds()
	{
		List<Long> result = new ArrayList<Long>();
		result.add(groupID);
		if(parentID != 0)
		{
			result.addAll(MVDatabase.getInstance().getPubGroupForID(parentID, companyID).getRecursiveGroupIds());
		}
		return result;
	}
}
