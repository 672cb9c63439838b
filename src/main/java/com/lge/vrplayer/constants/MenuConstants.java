/*
 * Integer IDs for option-menu entries; a settings sub-choice shares its parent's hundreds block,
 * as with afterplay 2100 and its choices 2101 and 2102.
 */
package com.lge.vrplayer.constants;

public interface MenuConstants {
    /* Option Menu */
    int MENU_SUBTITLE = 1000;

    int MENU_SETTINGS_AFTERPLAY = 2100;
    int MENU_SETTINGS_AFTERPLAY_GOLIST = 2101;
    int MENU_SETTINGS_AFTERPLAY_REPEAT = 2102;

    int MENU_SETTINGS_PLAYSPEED = 2300;

    int MENU_DETAILS = 3000;

    int MENU_DUALSCREEN = 4000;

    int MENU_SHARE = 5000;

    int MENU_DOWNLOAD = 6000;
}
