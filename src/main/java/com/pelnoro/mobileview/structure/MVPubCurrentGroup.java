package com.pelnoro.mobileview.structure;

/**
 * Copies every field of the wrapped group and keeps it in object.
 */
public class MVPubCurrentGroup extends MVPubGroup{

	
	public MVPubGroup object;
	
	public MVPubCurrentGroup(MVPubGroup o)
	{
		object = o;
		name = object.name;
		type = object.type;
		groupID = object.groupID;
		parentID = object.parentID;
		companyID = object.companyID;
		recipients = object.recipients;
		numberOfRecipients = object.numberOfRecipients;
	}

}
