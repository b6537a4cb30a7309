/*
 * Decides whether a quick note's template is static, meaning none of its modules scroll, show the
 * date or time, or show a GIF image. The constructor pulls the JSON assigned to templateSettings
 * out of the note's HTML, and the instance check scans its modules. The public static check wraps
 * both with two caches: an in-memory map and a small boolean file per item. A result is cached
 * only once the note's base file exists, so an item without content is checked again on each call.
 */
package com.pelnoro.mobileview.objects;

import android.support.annotation.AnyThread;
import android.util.Log;

import com.pelnoro.mobileview.structure.MVItem;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MVQuickNoteFile {
    private static HashMap<MVItem, Boolean> staticContents = new HashMap<>();

    private static final String TAG = "MVQuickNoteFile";

    @AnyThread
    public MVQuickNoteFile(String content) {
        // Takes the last templateSettings assignment and the first closing script tag after it,
        // then trims and parses the text between them. If parsing fails, the exception is printed
        // and json stays null.
        int start = content.lastIndexOf("templateSettings = ");
        int end = content.indexOf("</script>", start);
        String jsonString = StringUtils.trim(content.substring(start + "templateSettings = ".length(), end));

        try {
            this.json = new JSONObjectEx(new JSONObject(jsonString));
        }
        catch(JSONException je) {
            je.printStackTrace();
        }
    }

    private JSONObjectEx json;

    /**
     * Returns false on the first scrollingText, date or time module, or on an image whose name
     * ends in .gif. Any exception, including a null json left by a failed parse, also gives false.
     * Modules of other types and a .png image pass, so such a note returns true.
     */
    @AnyThread
    private boolean isStaticContent() {
        try {
            for (JSONObjectEx module : json.getJSONObjects("modules")) {
                switch (module.getString("type")) {
                    case "scrollingText":
                    case "date":
                    case "time":
                        return false;
                    case "image":
                        if (module.getJSONObject("image").getString("name").endsWith(".gif"))
                            return false;
                        break;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @AnyThread
    private static boolean isStaticContent(MVItemQuickNote item) {
        try {
            MVQuickNoteFile f = new MVQuickNoteFile(FileEx.readString(item.getBaseFile().getFile()));
            return f.isStaticContent();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lookup order is the memory map, then the file /cache/quicknotes/v2/<itemID>/static, then
     * parsing the base file. A parsed result is written to both caches. If the base file does not
     * exist, the answer is false and nothing is cached.
     */
    @AnyThread
    public static boolean isStaticContent(MVItem item) {
        boolean result;
        File cache = ApplicationEx.getInstance().getFile(String.format(Locale.ENGLISH, "/cache/quicknotes/v2/%d/static", item.itemID));

        if (staticContents.containsKey(item))
            return staticContents.get(item);

        if (cache.exists()) {
            Log.d(TAG, "isStatic from cache");
            result = FileEx.readBoolean(cache);
            staticContents.put(item, result);
        }
        else {
            Log.d(TAG, "isStatic from content");

            // The cast assumes getObjectForItem returns an MVItemQuickNote for this item.
            MVItemQuickNote quickNoteItem = (MVItemQuickNote) MVItemQuickNote.getObjectForItem(item);
            result = false;
            if (quickNoteItem.getBaseFile().getFile().exists()) {
                result = isStaticContent(quickNoteItem);
                FileEx.writeBoolean(cache, result);
                staticContents.put(item, result);
            }
        }

        Log.d(TAG, "isStatic " + result);
        return result;
    }


}
