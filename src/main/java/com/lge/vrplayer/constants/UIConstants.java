/*
 * drawUI type codes in thousands, each with sub-codes under the same thousand prefix. For example,
 * onDownloadReceiver passes UI_PLAYERUI (2000) with PLAYERUI_CONNECTING_END (2006).
 */
package com.lge.vrplayer.constants;

public interface UIConstants {
    /* DrawUI Type */
    int UI_OPTIONMENU = 1000;
    int UI_PLAYERUI = 2000;
    int UI_SYSTEMUI = 3000;

    /* UI_OPTIONMENU */
    int OPTIONMENU_SUBTITLE = 1001;
    int OPTIONMENU_DETAILS = 1002;
    int OPTIONMENU_AFTERPLAY = 1003;
    int OPTIONMENU_PLAYSPEED = 1004;

    /* UI_PLAYERUI */
    int PLAYERUI_NEW_ORIENTATION = 2001;
    int PLAYERUI_TIME_INFO = 2002;
    int PLAYERUI_PROGRESSTIME = 2003;
    int PLAYERUI_PLAYPAUSE = 2004;
    int PLAYERUI_CONNECTING_START = 2005;
    int PLAYERUI_CONNECTING_END = 2006;
    int PLAYERUI_BUFFERING_START = 2007;
    int PLAYERUI_BUFFERING_UPDATE = 2008;
    int PLAYERUI_BUFFERING_END = 2009;
    int PLAYERUI_ERROR = 2010;


    /* UI_SYSTEMUI */
    int SYSTEMUI_ACTIONBAR_TITLE = 3001;
}
