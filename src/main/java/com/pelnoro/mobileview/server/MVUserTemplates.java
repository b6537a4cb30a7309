/*
 * Fetches the published companies, groups and templates available to the current user and stores
 * them in the local database. MVUserSync runs it before its own data request. It always sends a
 * last-update value of 0. onResponse compares the normalized reply hash with the copy in
 * templates.dat to set receivedNewData, and onData saves everything in one transaction that is
 * aborted if any step throws.
 */
package com.pelnoro.mobileview.server;

import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVPubCompany;
import com.pelnoro.mobileview.structure.MVPubGroup;
import com.pelnoro.mobileview.structure.MVPubTemplate;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ObjectEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVUserTemplates extends MVServerRequest<MVUserTemplates> {

    public boolean receivedNewData;

    public long userID;
    public long lastUpdate;

    /**
     * lastUpdate is fixed at 0 and nothing in this class changes it, so every request sends 0.
     */
    public MVUserTemplates() {
        userID = ApplicationEx.getInstance().getCurrentUserID();
        lastUpdate = 0;
    }
    
    @Override
    protected void onRequest(HashMap<String, Object> map) {
        super.onRequest(map);

        map.put("module", "getAllQNTemplates");
        map.put("lastUpdate", lastUpdate);
    }

    @Override
    protected void onResponse(JSONObjectEx root) throws JSONException {

        // Reset on every reply so that a result from an earlier reply on this object does not
        // carry over.
        receivedNewData = false;

        File timestampFile = ApplicationEx.getInstance().getFile("/cache/sync/templates.dat");
        String newMD5 = getNormalizedMD5(root);

        // The normalized hash both decides change and is stored. A response with the same hash
        // skips all database work. The hash is stored only once the data has been saved.
        if (!ObjectEx.equals(newMD5, FileEx.readString(timestampFile))) {
            receivedNewData = true;
        }

        super.onResponse(root);

        if (receivedNewData) {
            // Written after the base handling returns without throwing, so a failed save leaves
            // the old hash and the next identical reply is treated as new.
            FileEx.writeString(timestampFile, newMD5);
        }
    }

    @Override
    protected void onData(JSONObjectEx data) throws JSONException {

        // A non-OK status or an unchanged hash leaves the stored templates as they were.
        if (status != MVServerStatusConstants.OK) {
            return;
        }

        if (!receivedNewData) {
            return;
        }

        Collection<JSONObjectEx> jsonCompanies = data.getJSONObjects("companies");

        MVDatabase.getInstance().enterTransaction();

        try {
            // Collects every company ID in the reply and is saved against the user after the loop.
            Collection<Long> companyIDs = new ArrayList<Long>();

            for (JSONObjectEx jsonCompany : jsonCompanies) {

                MVPubCompany company = new MVPubCompany(jsonCompany);
                companyIDs.add(company.companyID);

                MVDatabase.getInstance().savePubCompany(company);

                // A company without a "groups" key keeps its stored group list. An empty array
                // saves an empty list.
                if (jsonCompany.has("groups")) {

                    Collection<JSONObjectEx> jsonGroups = jsonCompany.getJSONObjects("groups");
                    Collection<Long> groupIDs = new ArrayList<Long>();

                    for (JSONObjectEx jsonGroup : jsonGroups) {

                        MVPubGroup group = new MVPubGroup(jsonGroup);
                        group.companyID = company.companyID;

                        groupIDs.add(group.groupID);

                        MVDatabase.getInstance().savePubGroup(group);
                    }

                    MVDatabase.getInstance().savePubGroupIds(groupIDs, company.companyID);
                }

                if (jsonCompany.has("templates")) {

                    Collection<JSONObjectEx> jsonTemplates = jsonCompany.getJSONObjects("templates");
                    Collection<Long> templateIDs = new ArrayList<Long>();

                    for (JSONObjectEx jsonTemplate : jsonTemplates) {

                        MVPubTemplate template = new MVPubTemplate(jsonTemplate);
                        template.companyID = company.companyID;

                        templateIDs.add(template.templateID);

                        MVDatabase.getInstance().savePubTemplate(template);

                        List<Long> groupIDs = new ArrayList<Long>();

                        // "groups" is a comma-separated ID string, for example "3,7" gives [3, 7].
                        // StringUtils.split drops empty pieces, so "3,,7" gives the same result. A
                        // piece that is not a number makes Long.valueOf throw, which aborts the
                        // transaction.
                        if (!StringUtils.isEmpty(jsonTemplate.getString("groups"))) {
                            String[] components = StringUtils.split(jsonTemplate.getString("groups"), ",");
                            for (String groupID: components) {
                                groupIDs.add(Long.valueOf(groupID));
                            }
                        }

                        // Saved even when the list is empty, so a template with no groups is
                        // stored with an empty list.
                        MVDatabase.getInstance().savePubTemplateGroupLocks(template.templateID, groupIDs, template.companyID);
                    }

                    // The template ID list follows the order of the reply.
                    MVDatabase.getInstance().savePubTemplateIds(templateIDs, company.companyID);
                }
            }

            MVDatabase.getInstance().savePubCompanyIds(companyIDs, userID);
        } catch (JSONException | RuntimeException e) {
            // A failed reply leaves the stored templates as they were.
            MVDatabase.getInstance().abortTransaction();
            throw e;
        }

        // Reached only when the try block completes without an exception.
        MVDatabase.getInstance().exitTransaction();
    }
}
