/*
 * Stand-in for the swipyrefreshlayout library (not served here): the side a refresh was pulled from.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
