/*
 * Bundles a template with its target groups for one company.
 */
package com.pelnoro.mobileview.structure;

import java.util.ArrayList;

public class MVPubTask {

	public long companyID;
	public MVPubTemplate templ;
	public ArrayList<MVPubGroup> groups;

}
