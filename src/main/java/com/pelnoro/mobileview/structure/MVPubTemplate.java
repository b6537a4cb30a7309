/*
 * Describes a company's template, with its resolution, revision, thumbnail and edit URLs and
 * thumbnail render state, loaded from JSON or from a cursor row. getThumb turns the thumbnail URL,
 * template ID and revision into an MVFile descriptor whose name changes with each revision.
 */
package com.pelnoro.mobileview.structure;

import android.database.Cursor;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MVPubTemplate {

	/**
	 * Render states keyed by integer code; get returns null for a code not listed.
	 */
	public static enum MVPubTemplateRenderConstants
	{
		READY   (0),   // Thumbnail ready to download
		PENDING (1),   // Thumbnail is being created
		ERROR   (2);   // Error when creating thumbnail for this template
		private int code;
     
		private MVPubTemplateRenderConstants(int code) 
		{
			this.code = code;
		}
	
		public int getCode() { return code; }
	
		private static final Map<Integer,MVPubTemplateRenderConstants> lookup 
                = new HashMap<Integer,MVPubTemplateRenderConstants>();
        
        static 
        {
        	for(MVPubTemplateRenderConstants s : EnumSet.allOf(MVPubTemplateRenderConstants.class))
        		lookup.put(s.getCode(), s);
        }
       
        public static MVPubTemplateRenderConstants get(int code) 
        { 
        	return lookup.get(code); 
        }
	}

	public String name;
	public long   companyID; 
	public long   xres;
	public long   yres;
	public long revision;
	public String thumbURL;
	public String editURL;
	public MVPubTemplateRenderConstants rendering;
	public long templateID;

  public MVPubTemplate(JSONObjectEx json) throws JSONException
  {
	name = json.getString("name");
	companyID = json.getLong("companyID");
    xres = json.getLong("xres");
    yres = json.getLong("yres");
	revision = json.getLong("revision");
	thumbURL = json.getString("thumbURL");
	editURL = json.getString("editURL");

	templateID = json.getLong("templateID");

    // An unknown rendering code leaves rendering null.
    rendering = MVPubTemplateRenderConstants.get(json.getInt("rendering"));

	// A zero templateID falls back to the id key, matching the cursor constructor's column
	// fallback.
	if(templateID == 0)
		templateID = json.getLong("id");
  }

  public MVPubTemplate(Cursor cursor) throws JSONException
  {
		name = cursor.getString(cursor.getColumnIndex("name"));
		companyID = cursor.getLong(cursor.getColumnIndex("companyID"));
		xres = cursor.getLong(cursor.getColumnIndex("xres"));
		yres = cursor.getLong(cursor.getColumnIndex("yres"));
		revision = cursor.getLong(cursor.getColumnIndex("revision"));
		thumbURL = cursor.getString(cursor.getColumnIndex("thumbURL"));
		editURL = cursor.getString(cursor.getColumnIndex("editURL"));

		rendering = MVPubTemplateRenderConstants.get(cursor.getInt(cursor.getColumnIndex("rendering")));

		// Rows without a templateID column use the id column instead.
		if(cursor.getColumnIndex("templateID") != -1)
			templateID = cursor.getLong(cursor.getColumnIndex("templateID"));
		else
			templateID = cursor.getLong(cursor.getColumnIndex("id"));
  }

	/**
	 * Only builds a descriptor from this template's fields; nothing is fetched here.
	 */
	public MVFile getThumb()
	{
		// No thumbnail URL means no descriptor, so callers receive null.
		if (thumbURL == null) return null;
		
		MVFile file = new MVFile();
		
		file.appendUniqueHash = true;
		//Modify the name of the thumbnail because a thumbnail is identified by the revision number (some kind of version number).
		file.name = String.format("qntemplate-%d-%d-thumbnail-v2",templateID,revision);
		file.companyID = companyID;
		file.url = thumbURL;
		
		return file;	
		
	}
	
	
}
