/*
 * Records the adapter position of the child that asks for a context menu and returns it from
 * getContextMenuInfo, so menu handlers can read which item was long-pressed.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * RecyclerView that tells the context menu which item was long-pressed: the adapter position of
 * the child that asked for the menu is handed on as RecyclerViewContextMenuInfo.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Set on each menu request and kept afterwards, so it holds the last requested position.
     */
    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The framework reads this while it builds the menu, which happens after
        // showContextMenuForChild has stored the position.
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        if (!saveContextMenuInfo(originalView)) return false;
        return super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        if (!saveContextMenuInfo(originalView)) return false;
        return super.showContextMenuForChild(originalView, x, y);
    }

    private boolean saveContextMenuInfo(View child) {
        int position = getChildAdapterPosition(child);
        // A child with no adapter position, such as one being removed, gets no menu: false is
        // returned and super is never called.
        if (position == NO_POSITION) return false;
        mContextMenuInfo = new RecyclerViewContextMenuInfo(position);
        return true;
    }

    /** The adapter position of the long-pressed item. */
    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;

        public RecyclerViewContextMenuInfo(int position) {
            this.position = position;
        }
    }
}
