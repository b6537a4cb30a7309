/*
 * Describes one downloadable file for a company and maps it to a local File and a request URL. It
 * is built from a cursor or JSON row, or filled in field by field as MVItem.getThumbnail does.
 * getFile resolves the local file once and caches it in _file, so name, url and appendMD5 must be
 * set before the first call. Later edits to those fields do not change the cached file. equals,
 * hashCode and filterByPending all go through getFile, so they share that cached result.
 */
package com.pelnoro.mobileview.structure;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import com.google.common.base.Predicate;
import com.pelnoro.shared.objects.ApplicationEx;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.ObjectEx;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVFile {

	public enum MVFileKindConstants {
		DEFAULT, THUMBNAIL
	}
	
	public static final Predicate<MVFile> filterByPending = new Predicate<MVFile>() {		
		@Override
		public boolean apply(MVFile file) {
			// Keeps files that have a URL, and so a local File, but are not on disk yet; files
			// with an empty url are dropped.
			return file.getFile() != null && !file.getFile().exists();
		}
	};
	public MVFileKindConstants	kind;

	public long companyID;
	public String name;
	public String url;
	public boolean appendMD5;
	/**
	 * Filled on the first getFile call that has a non-empty url, and reused after that.
	 */
	private File _file;
	public boolean appendUniqueHash;

	public MVFile() {

	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MVFile))
			return false;
		MVFile file = (MVFile) o;
		if (companyID != file.companyID)
			return false;
		if (!ObjectEx.equals(url, file.url))
			return false;
		if (!ObjectEx.equals(getFile(), file.getFile()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses only the local file, which agrees with equals: equal files always resolve to equal
		// File objects.
		return ObjectEx.hashCode(getFile());
	}

	public MVFile(CursorEx cursor) throws JSONException {

		appendUniqueHash = cursor.getInt("appendUniqueHash") == 1;
		companyID = cursor.getLong("companyID");
		name = cursor.getString("fileName");
		url = cursor.getString("fileURL");

		// Cursor rows may spell the column "fileURL" or "fileUrl"; the second is tried only when
		// the first is empty.
		if (StringUtils.isEmpty(url))
			url = cursor.getString("fileUrl");
	}

	public MVFile(JSONObjectEx json) throws JSONException {
		this(new CursorEx(json));
	}

	public File getFile() {
		if (StringUtils.isEmpty(url))
			return null;
		if (_file == null) {
			String name = this.name;
			if (appendMD5) {
				// Adds the URL's "hash" query value to the local name, for example name "a.pdf"
				// with "?hash=abc" becomes "a.pdf-abc". A missing or empty hash keeps the plain
				// name.
				UrlQuerySanitizer query = new UrlQuerySanitizer(url);
				String hash = query.getValue("hash");
				if (!StringUtils.isEmpty(hash))
					name = name + String.format("-%s", hash);
			}
			_file = ApplicationEx.getInstance().getFile(name);
		}
		return _file;
	}

	public String getRequestUrl() {
		if (StringUtils.isEmpty(url))
			return null;
		if (appendUniqueHash)
			return String.format("%s&uniqueHash=%s", url, Uri.encode(com.pelnoro.mobileview.objects.ApplicationEx.getInstance().getUniqueHash()));
		return url;
	}

	public boolean isOptional() {
		return true;
	}
}
