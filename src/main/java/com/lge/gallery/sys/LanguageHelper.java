package com.lge.gallery.sys;

/**
 * The gallery's name for the viewer's language helper; getLanguageDirection() gives 2 for a
 * right-to-left layout.
 */
public class LanguageHelper extends com.lge.gallery.vr.viewer.util.LanguageHelper {
}
