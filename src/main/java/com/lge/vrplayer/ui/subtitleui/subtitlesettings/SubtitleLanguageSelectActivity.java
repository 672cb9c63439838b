/*
 * Lists the subtitle languages passed in the launching intent as radio rows, with a second line
 * from the matching storage entry, and checks the current index. Tapping a row marks it, passes
 * the position to PreferenceActivityModel and closes the screen. The storage array must have at
 * least as many entries as the language array, because rows index both by the same position.
 */
package com.lge.vrplayer.ui.subtitleui.subtitlesettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.vrplayer.BaseActivity;
import com.lge.vrplayer.R;
import com.lge.vrplayer.util.VLog;

public class SubtitleLanguageSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "SubtitleLanguageSelectActivity";

    private String[] mLanguageList;
    private String[] mStorageList;

    private ListView mListView = null;
    private TwoLineListAdapter mListAdapter;

    /**
     * Stays -1 when no CURRENT_INDEX extra is given, and then no row is checked.
     */
    private int mCurrentIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VLog.e(TAG, "called onCreate");
        setContentView(R.layout.activity_subtitle_select);

        prepareActionBar("tool_bar", false);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);

        // Must run before the adapter is built, because the adapter constructor reads
        // mLanguageList.
        initList();

        mListAdapter = new TwoLineListAdapter(this, mCurrentIndex);
        mListView.setAdapter(mListAdapter);
        setDisplayHomeAsUpEnabled(true);
    }

    private void initList() {
        Intent i = getIntent();
        if (i.hasExtra("LANGUAGE_LIST")) {
            mLanguageList = i.getStringArrayExtra("LANGUAGE_LIST");
        } else {
            mLanguageList = null;
        }

        if (i.hasExtra("STORAGE_LIST")) {
            mStorageList = i.getStringArrayExtra("STORAGE_LIST");
        } else {
            mStorageList = null;
        }

        if (i.hasExtra("CURRENT_INDEX")) {
            mCurrentIndex = i.getIntExtra("CURRENT_INDEX", -1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is updated before the model is notified. finish then closes the list whether
        // or not a model instance exists.
        mCurrentIndex = position;
        mListAdapter.setCurrentSelectedItem(mCurrentIndex);

        PreferenceActivityModel model = PreferenceActivityModel.getInstance();
        if (model != null) {
            model.notifyChanged(mCurrentIndex);
        }
        finish();
    }

    /**
     * Each row is bound from the outer arrays rather than from the adapter's own items, and the
     * radio is checked only for position mCurIdx.
     */
    private class TwoLineListAdapter extends ArrayAdapter<CharSequence> {

        private LayoutInflater mInflater;
        private int mLayout;
        private int mCurIdx = -1;

        public TwoLineListAdapter(Context context, int idx) {
            super(context, R.layout.language_item, mLanguageList);
            mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mLayout = R.layout.language_item;
            mCurIdx = idx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the radio is set on every bind rather than only when it
            // is checked.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
            }
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            text1.setText(mLanguageList[position]);

            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
            text2.setText(mStorageList[position]);

            RadioButton radio = (RadioButton) convertView.findViewById(R.id.subtitle_outline_checkbox);
            if (position == mCurIdx) {
                radio.setChecked(true);
            } else {
                radio.setChecked(false);
            }

            return convertView;
        }

        public void setCurrentSelectedItem(int idx) {
            // Refreshes the list only when the index actually changes, which avoids a redraw when
            // the checked row is tapped again.
            if (mCurIdx != idx) {
                mCurIdx = idx;
                notifyDataSetChanged();
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        final boolean retVal;
        switch (itemId) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }
}
