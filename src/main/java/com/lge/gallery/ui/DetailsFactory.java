/*
 * Builds DetailsHelper instances. Its constructor is package-private, so code outside this package
 * has to come through here.
 */
package com.lge.gallery.ui;

import android.app.Activity;

/**
 * Makes the details view of a page.
 */
public class DetailsFactory {

    /**
     * Only static methods, so no instances are made.
     */
    private DetailsFactory() {
    }

    /**
     * The details of the source's items. They show in a dialog; a GL parent is accepted for the
     * GL pages, which show them the same way.
     */
    public static DetailsHelper createHelper(Activity activity, GLView parent,
            DetailsHelper.DetailsSource source) {
        return new DetailsHelper(activity, source);
    }
}
