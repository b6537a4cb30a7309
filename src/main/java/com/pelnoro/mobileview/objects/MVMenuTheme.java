/*
 * Builds the color set for the side menu by merging a company's accent and icon colors with one of
 * two fixed palettes read from string resources. getFor first copies the company theme's accent
 * and icon colors, then uses that icon color to choose the palette: white icons get the light
 * palette, anything else the dark one. Each palette is built once on first request and kept in a
 * static field, so every menu theme copies from the same instance. The palette merge overwrites
 * only the seven text and background fields, which leaves the company's icon and accent colors in
 * place.
 */
package com.pelnoro.mobileview.objects;

import android.content.res.Resources;
import android.graphics.Color;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.structure.MVCompanyTheme;

public class MVMenuTheme {

    public int textUnselected;
    public int textSelected;
    public int listDivider;
    public int listTitle;
    public int background;
    public int backgroundSelected;
    public int backgroundExpanded;
    public int iconColor;
    public int accentColor;

    /**
     * Uses whichever company MVCompany.getCurrent returns; a null company falls through to the
     * dark palette.
     */
    public static MVMenuTheme getCurrent() {
        return getFor(MVCompany.getCurrent());
    }

    public static MVMenuTheme getFor(MVCompany currentCompany) {
        MVMenuTheme result = new MVMenuTheme();
        // With no company, accentColor stays 0, and iconColor also stays 0 because
        // add(MVMenuTheme) never copies it from the dark palette.
        if (currentCompany != null) {
            result.add(MVCompanyTheme.getFor(currentCompany.companyID));
            // The company colors must be copied first because this test reads iconColor. It needs
            // an exact match on Color.WHITE, so a near-white icon color still gets the dark
            // palette.
            if (result.iconColor == Color.WHITE) {
                result.add(getLight());
            } else {
                result.add(getDark());
            }
        } else
            result.add(getDark());

        return result;
    }

    /**
     * Copies the seven text and background colors only; iconColor and accentColor are left as they
     * were, and a null argument changes nothing.
     */
    public void add(MVMenuTheme other) {
        if (other == null)
            return;

        this.textUnselected = other.textUnselected;
        this.textSelected = other.textSelected;
        this.listDivider = other.listDivider;
        this.listTitle = other.listTitle;
        this.background = other.background;
        this.backgroundSelected = other.backgroundSelected;
        this.backgroundExpanded = other.backgroundExpanded;

    }

    public void add(MVCompanyTheme other) {
        if (other == null)
            return;
        this.accentColor = other.getAccentColor();
        this.iconColor = other.getIconColor();
    }

    public static MVMenuTheme darkTheme;
    public static MVMenuTheme lightTheme;

    /**
     * Color.parseColor throws IllegalArgumentException if a resource string is not a color it
     * recognizes.
     */
    public static MVMenuTheme getDark() {
        if (darkTheme == null) {
            Resources r = ApplicationEx.getInstance().getResources();

            darkTheme = new MVMenuTheme();
            darkTheme.textUnselected = Color.parseColor(r.getString(R.string.color_menu_dark_text_unselected));
            darkTheme.textSelected = Color.parseColor(r.getString(R.string.color_menu_dark_text_selected));
            darkTheme.listDivider = Color.parseColor(r.getString(R.string.color_menu_dark_list_divider));
            darkTheme.listTitle = Color.parseColor(r.getString(R.string.color_menu_dark_list_title));
            darkTheme.background = Color.parseColor(r.getString(R.string.color_menu_dark_background));
            darkTheme.backgroundExpanded = Color.parseColor(r.getString(R.string.color_menu_dark_background_expanded));
            darkTheme.backgroundSelected = Color.parseColor(r.getString(R.string.color_menu_dark_background_selected));
            darkTheme.iconColor = Color.BLACK;
        }

        return darkTheme;
    }

    public static MVMenuTheme getLight() {
        if (lightTheme == null) {
            Resources r = ApplicationEx.getInstance().getResources();

            lightTheme = new MVMenuTheme();
            lightTheme.textUnselected = Color.parseColor(r.getString(R.string.color_menu_light_text_unselected));
            lightTheme.textSelected = Color.parseColor(r.getString(R.string.color_menu_light_text_selected));
            lightTheme.listDivider = Color.parseColor(r.getString(R.string.color_menu_light_list_divider));
            lightTheme.listTitle = Color.parseColor(r.getString(R.string.color_menu_light_list_title));
            lightTheme.background = Color.parseColor(r.getString(R.string.color_menu_light_background));
            lightTheme.backgroundExpanded = Color.parseColor(r.getString(R.string.color_menu_light_background_expanded));
            lightTheme.backgroundSelected = Color.parseColor(r.getString(R.string.color_menu_light_background_selected));
            lightTheme.iconColor = Color.WHITE;
        }

        return lightTheme;
    }
}
