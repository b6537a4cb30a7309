/*
 * Declares an empty class with no fields or methods.
 */
package com.pelnoro.shared.objects;

public class
ActionBarEx {
}
