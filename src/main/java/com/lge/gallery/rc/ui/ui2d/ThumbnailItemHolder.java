/*
 * Recycler item holder that finds the square thumbnail and the selection checkbox in the item view
 * and handles taps and long presses on that view. Taps go to a TouchListener together with the
 * adapter position; long presses open the context menu.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.lge.gallery.rc.R;

public class ThumbnailItemHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    public SquareImageView imageView;
    public CheckBox checkBox;
    private TouchListener mListener;

    public ThumbnailItemHolder(View convertView) {
        super(convertView);
        imageView = (SquareImageView) convertView.findViewById(R.id.imageview);
        checkBox = (CheckBox) convertView.findViewById(R.id.select_checkbox);
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);
    }

    public interface TouchListener {
        void onClick(View view, int position);
    }

    public void setListener(TouchListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            final int position = getAdapterPosition();
            // NO_POSITION means the item currently has no adapter position, for example just after
            // removal, so the tap is dropped.
            if (position != RecyclerView.NO_POSITION) {
                mListener.onClick(view, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The context menu opens only while the checkbox is hidden; returning true consumes the
        // long press in both cases.
        if (checkBox.getVisibility() != View.VISIBLE) {
            view.showContextMenu();
        }
        return true;
    }
}
