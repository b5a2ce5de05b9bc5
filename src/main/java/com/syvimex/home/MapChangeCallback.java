/*
 * Contract for a yes/no check on a page index and a notice that the page map changed.
 */
package com.syvimex.home;

public interface MapChangeCallback {
    boolean isPageAllowed(int index);

    void onMapChanged();
}
