package com.pelnoro.mobileview.objects;

/**
 * Empty type with no fields or methods.
 */
public class MVActionDivider {
}
