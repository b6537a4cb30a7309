/*
 * Item job whose base file is an HTML page saved as <itemID>.html. The page is requested with a
 * parameter naming the local folder that holds the item's files, and it goes through the base
 * download and retry flow.
 */
package com.pelnoro.mobileview.objects;

import android.net.Uri;

import com.pelnoro.mobileview.structure.MVFile;
import com.pelnoro.mobileview.structure.MVItem;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MVItemQuickNote extends MVItemBase {

    public MVItemQuickNote(MVItem item) {
        super(item);
    }

    public MVFile getBaseFile() {

        MVFile file;
        String url;

        // localStoragePrefix points the page at the item's local folder
        url = parent.fileURL + String.format("&localStoragePrefix=%s",
                Uri.encode(StringUtils.appendIfMissing(ApplicationEx.getInstance().getFile(String.valueOf(parent.itemID)).getParentFile().getAbsolutePath(), "/"))
        );

        file = new MVFile();
        file.name = String.format(Locale.ENGLISH, "%d.html", parent.itemID);
        file.companyID = parent.companyID;
        // appendUniqueHash is always set here, whatever the item's own flag says.
        file.appendUniqueHash = true;
        file.url = url;

        return file;

    }

    public String getUrl() {
        return "file://" + StringUtils.leftPad(getBaseFile().getFile().getAbsolutePath(), 1, "/");
    }
}
