/*
 * Holds a company's colors as hex strings without "#" plus a logo link, filled from a cursor or
 * JSON, with resource defaults for missing colors. The getFor overloads reduce a data object to
 * its companyID and load the theme from MVDatabase, falling back to a default theme when none is
 * stored. The color getters put "#" in front of the stored strings and parse them into Android
 * color ints. The logo MVFile is built on first request and kept on the instance.
 */
package com.pelnoro.mobileview.structure;

import android.graphics.Color;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.ColorEx;
import com.pelnoro.shared.objects.CursorEx;
import com.pelnoro.shared.objects.IntegerEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.StringEx;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class MVCompanyTheme {
	
	/**
	 * Built by getLogo on its first call, and only when a logo link exists.
	 */
	private MVFile _logo;
	public long companyID;
	public String color1;
	/**
	 * color2 has no resource default and stays null unless the source supplies a value.
	 */
	public String color2 = null;
	public String accentColor;
	public String iconColor;
	public String logoLink = null;
	public String frontBackColor;
	
	/**
	 * companyID, color2 and logoLink are left unset. Integer.toHexString keeps the alpha byte, so
	 * an opaque color such as white, 0xFFFFFFFF, becomes "ffffffff", which parseColor reads back
	 * as #AARRGGBB.
	 */
	@SuppressWarnings("deprecation")
	public MVCompanyTheme() {
		this.color1 = Integer.toHexString((ApplicationEx.getInstance().getResources().getColor(R.color.default_company_color1)));
		this.iconColor = Integer.toHexString(ApplicationEx.getInstance().getResources().getColor(R.color.default_company_icon_color));
		this.accentColor = Integer.toHexString(ApplicationEx.getInstance().getResources().getColor(R.color.default_company_accent_color));
		this.frontBackColor = Integer.toHexString(ApplicationEx.getInstance().getResources().getColor(R.color.default_company_front_backcolor));
	}
	
	@SuppressWarnings("deprecation")
	public MVCompanyTheme(CursorEx cursor) throws JSONException {

		// Each color uses the source value when it is non-empty and otherwise falls back to its
		// resource default, formatted the same way as in the default constructor.
		if (StringUtils.isEmpty(cursor.getString("color1")) == false) {
			this.color1 = cursor.getString("color1");
		} else {
			this.color1 = Integer.toHexString((ApplicationEx.getInstance().getResources().getColor(R.color.default_company_color1)));
		}
		if (StringUtils.isEmpty(cursor.getString("color2")) == false) {
			this.color2 = cursor.getString("color2");
		} else {
			this.color2 = null;
		}
		if (StringUtils.isEmpty(cursor.getString("accentColor")) == false) {
			this.accentColor = cursor.getString("accentColor");
		} else {
			this.accentColor = Integer.toHexString((ApplicationEx.getInstance().getResources().getColor(R.color.default_company_accent_color)));
		}
		if (StringUtils.isEmpty(cursor.getString("iconColor")) == false) {
			this.iconColor = cursor.getString("iconColor");
		} else {
			this.iconColor = Integer.toHexString((ApplicationEx.getInstance().getResources().getColor(R.color.default_company_icon_color)));
		}
		this.logoLink = cursor.getString("logoLink");
		// Tries the frontBackColor key, then frontBackgroundColor, and finally the resource
		// default.
		if (StringUtils.isEmpty(cursor.getString("frontBackColor")) == false) {
			this.frontBackColor = cursor.getString("frontBackColor");
		} else if(StringUtils.isEmpty(cursor.getString("frontBackgroundColor")) == false) {
			this.frontBackColor = cursor.getString("frontBackgroundColor");
		} else {
			this.frontBackColor = Integer.toHexString((ApplicationEx.getInstance().getResources().getColor(R.color.default_company_front_backcolor)));
		}
	}
	
	public boolean isDark() {
		// The theme is dark when the icon color parses to opaque black, for example iconColor "1",
		// which getIconColor maps to "#000000".
		return (this.getIconColor() == Color.BLACK);
	}

	public MVCompanyTheme(JSONObjectEx jsonObject) throws JSONException {
		this(new CursorEx(jsonObject));
	}
	
	public static MVCompanyTheme getCurrent() {
		return getFor(ApplicationEx.getInstance().getCurrentCompanyID());
	}
	
	public boolean isEmpty() {
		if (StringUtils.isEmpty(this.color1) == false) return false;
		if (StringUtils.isEmpty(this.color2) == false) return false;
		if (StringUtils.isEmpty(this.accentColor) == false) return false;
		if (StringUtils.isEmpty(this.iconColor) == false) return false;
		if (StringUtils.isEmpty(this.logoLink) == false) return false;
		if (StringUtils.isEmpty(this.frontBackColor) == false) return false;
		return true;
	}

	/**
	 * Dispatches on the runtime type, and the casts select the typed overloads below. Any other
	 * type, and null, returns null.
	 */
	public static MVCompanyTheme getFor(Object dataObject) {

		if (dataObject instanceof MVItem) return getFor((MVItem) dataObject);
		if (dataObject instanceof MVGroup) return getFor((MVGroup) dataObject);
		if (dataObject instanceof MVCompany) return getFor((MVCompany) dataObject);
		if (dataObject instanceof MVComment) return getFor((MVComment) dataObject);
		if (dataObject instanceof MVPubCompany) return getFor(((MVPubCompany) dataObject).companyID);
		if (dataObject instanceof MVPubGroup) return getFor(((MVPubGroup) dataObject).companyID);

		return null;

	}

	public static MVCompanyTheme getFor(MVItem dataObject) {
		return getFor(dataObject.companyID);
	}
	
	public static MVCompanyTheme getFor(MVGroup dataObject) {
		return getFor(dataObject.companyID);
	}
	
	public static MVCompanyTheme getFor(MVPubTemplate dataObject) {
		return getFor(dataObject.companyID);
	}
	
	public static MVCompanyTheme getFor(MVCompany dataObject) {
		// A null company is looked up as id 0.
		return getFor((dataObject != null) ? dataObject.companyID : 0);
	}

	public static MVCompanyTheme getFor(MVComment dataObject) {
		return getFor(dataObject.companyID);
	}

	public static MVCompanyTheme getFor(long companyID) {
		MVCompanyTheme companyTheme = MVDatabase.getInstance().getCompanyThemeForID(companyID);
		// The default theme built here is returned to the caller but not stored in the database.
		if (companyTheme == null) companyTheme = new MVCompanyTheme();
		return companyTheme;
	}

	public MVFile getLogo() {		

		if (this._logo == null && StringUtils.isEmpty(this.logoLink) == false) {
			MVFile file = new MVFile();
			// The name combines the company id and the MD5 of the link, so a different link gives
			// a different file name. Once _logo is cached, later changes to logoLink are not
			// picked up.
			file.name = String.format(Locale.ENGLISH, "logo-%d-%s", this.companyID, StringEx.getMD5(this.logoLink));
			file.kind = MVFile.MVFileKindConstants.THUMBNAIL;
			file.url = this.logoLink;
			file.companyID = this.companyID;
			file.appendUniqueHash = true;
			file.appendMD5 = true;
			this._logo = file;
		}

		return this._logo;

	}

	public int getAccentColor() {
		return Color.parseColor("#" + this.accentColor);
	}
	
	public int getIconColor() {
		// A one-character iconColor acts as a flag: "1" gives black and any other single character
		// gives white. Longer values are parsed as hex.
		if (this.iconColor.length() == 1) {
			return Color.parseColor("#" + ((IntegerEx.valueOf(this.iconColor) == 1) ? "000000" : "ffffff"));
		} else {
			return Color.parseColor("#" + this.iconColor);
		}
	}
	
	public int getColor1() {
		return Color.parseColor("#" + this.color1);
	}
	
	public int getFrontBackColor() {
		// Passes Color.WHITE as a fallback argument to ColorEx.parseColor. The other getters call
		// Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
		return ColorEx.parseColor("#" + this.frontBackColor, Color.WHITE);
	}

}
