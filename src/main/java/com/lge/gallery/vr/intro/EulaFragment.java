/*
 * Shows the terms of use in a scroll view, with an agree checkbox that gates the OK button, and
 * once the user leaves it records agreement and returns to ListActivity. onCreate fetches the
 * application, onCreateView inflates the layout and caches its containers, and onViewCreated then
 * builds the localized view, the original view, the button and the agree row in that order. The
 * agreed flag kept by EulaUtils decides whether the back key finishes, whether OK starts enabled
 * and whether the agree row is shown. Every exit path goes through finishFragment, which stores
 * agreement as true.
 */
package com.lge.gallery.vr.intro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lge.gallery.appinterface.GalleryApp;
import com.lge.gallery.vr.standalone.R;
import com.lge.gallery.vr.standalone.app.ListActivity;

public class EulaFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = EulaFragment.class.getSimpleName();

    /**
     * Holds the WebView with the origin-language terms, and is also the target of the localized
     * view's jump link.
     */
    private LinearLayout mOriginEulaView;
    /**
     * Holds the WebView with the locale-specific terms, and is hidden when EulaHelper returns no
     * localized URL.
     */
    private LinearLayout mLocaleEulaView;

    /**
     * Scroll target of the "go to top" link under the localized terms.
     */
    private LinearLayout mEulaContainerView;
    private ScrollView mScrollView;

    /**
     * The application context cast to GalleryApp, passed to EulaUtils.getInstance.
     */
    private GalleryApp mContext;

    private Button mNextButton;

    private CheckBox mAgreeCheck;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used so the EulaUtils singleton does not hold on to this
        // activity.
        mContext = (GalleryApp) this.getActivity().getApplicationContext();
        setHasOptionsMenu(true);
        // The instance is retained across configuration changes, so its fields survive, but
        // onCreateView still rebuilds the views and reassigns them.
        setRetainInstance(true);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // SDK_INT above LOLLIPOP_MR1 means API 23 or later, the first level that has the light
        // status bar flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        View view = inflater.inflate(R.layout.fragment_eula, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.eula_scroll_view);
        mEulaContainerView = (LinearLayout) view.findViewById(R.id.eula_container);
        mLocaleEulaView = (LinearLayout) view.findViewById(R.id.locale_eula_view);
        mOriginEulaView = (LinearLayout) view.findViewById(R.id.origin_eula_view);

        // The back key is handled here only when the user has already agreed; otherwise it falls
        // through to the activity's default handling.
        if (EulaUtils.getInstance(mContext).isEulaAgree()) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Non-down events are consumed; only a back key press finishes
                    boolean handled = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finishFragment();
                        } else {
                            handled = false;
                        }
                    }
                    return handled;
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLocaleView(view);
        initOriginView(view);
        initButton(view);
        // initButton must run before initAgreeView, because the checkbox listener enables
        // mNextButton and would fail if the button were still null.
        initAgreeView(view);
    }


    /**
     * Always builds the original-language view, because getTermsOfUseUrl with isOrigin true never
     * returns null.
     */
    private void initOriginView(View view) {

        WebView webview = new WebView(getActivity());
        webviewSetting(webview);
        webview.loadUrl(EulaHelper.getTermsOfUseUrl(getContext(), true));
        mOriginEulaView.addView(webview);

        LinearLayout gotoTopView = (LinearLayout) view.findViewById(R.id.goto_top2);
        setGotoView(gotoTopView, mOriginEulaView);
    }

    /**
     * A null URL means the locale matches the origin or is not supported, so the localized view
     * and both of its link containers are hidden.
     */
    private void initLocaleView(View view) {
        String url = EulaHelper.getTermsOfUseUrl(getContext(), false);
        boolean isNeedLocalView = url != null;
        if (isNeedLocalView) {
            LinearLayout viewOriginalJump = (LinearLayout) view.findViewById(R.id.goto_origin);
            LinearLayout gotoTopView = (LinearLayout) view.findViewById(R.id.goto_top);
            WebView webview = new WebView(getActivity());
            webviewSetting(webview);
            webview.loadUrl(url);
            mLocaleEulaView.addView(webview);
            // The jump link's target is mOriginEulaView, which onCreateView has already assigned,
            // and its position is read only when the link is clicked.
            setGotoView(viewOriginalJump, mOriginEulaView);
            setGotoView(gotoTopView, mEulaContainerView);
        } else {
            mLocaleEulaView.setVisibility(View.GONE);
            view.findViewById(R.id.goto_origin_container).setVisibility(View.GONE);
            view.findViewById(R.id.goto_top_container).setVisibility(View.GONE);

        }
    }

    /**
     * OK starts enabled only for a user who has already agreed; otherwise it waits for the
     * checkbox.
     */
    private void initButton(View view) {
        view.findViewById(com.lge.resource.R.id.bt_left).setVisibility(View.GONE);
        mNextButton = (Button) view.findViewById(com.lge.resource.R.id.bt_right);
        mNextButton.setText(getString(R.string.sc_ok));
        mNextButton.setOnClickListener(this);
        if (EulaUtils.getInstance(mContext).isEulaAgree()) {
            mNextButton.setEnabled(true);
        } else {
            mNextButton.setEnabled(false);
        }
    }

    /**
     * Underlines the text of each direct TextView child so the row looks like a link, then on
     * click scrolls mScrollView to the target's top.
     */
    private void setGotoView(LinearLayout gotoView, final LinearLayout moveTargetView) {

        if (gotoView instanceof ViewGroup) {
            final ViewGroup viewGroup = gotoView;

            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; i++) {
                View childV = viewGroup.getChildAt(i);
                if (childV instanceof TextView) {
                    TextView textView = (TextView) childV;
                    SpannableString content = new SpannableString(textView.getText());
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    textView.setText(content);
                }
            }
        }

        gotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Posting with zero delay runs the scroll on a later pass of the UI loop, after
                // the current click has been processed.
                mScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // getTop is the target's offset within its parent, so it is read at click
                        // time, after the WebViews have laid out their content.
                        mScrollView.smoothScrollTo(0, moveTargetView.getTop());
                        mScrollView.requestFocus();
                    }
                }, 0);
            }
        });
    }

    private void initAgreeView(View view) {
        LinearLayout agreeView = (LinearLayout) view.findViewById(R.id.agree_view);
        // Tapping anywhere on the row toggles the checkbox through onClick.
        agreeView.setOnClickListener((View.OnClickListener) this);
        mAgreeCheck = (CheckBox) view.findViewById(R.id.eula_check);
        mAgreeCheck.setOnClickListener((View.OnClickListener) this);
        mAgreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // OK is enabled exactly while the box is checked.
                mNextButton.setEnabled(isChecked);
            }
        });

        // A user who has already agreed does not see the agree row again.
        if (EulaUtils.getInstance(mContext).isEulaAgree()) {
            agreeView.setVisibility(View.GONE);
        } else {
            agreeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // OK finishes the fragment, and a tap on the row flips the checkbox, which then enables or
        // disables OK through its change listener.
        if (view.getId() == com.lge.resource.R.id.bt_right) {
            finishFragment();
        } else if (view.getId() == R.id.agree_view) {
            mAgreeCheck.setChecked(!mAgreeCheck.isChecked());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button also finishes, which records agreement as well.
            case android.R.id.home: {
                finishFragment();
                break;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any route out of this screen stores agreement as true before it leaves.
     */
    private void finishFragment() {
        Intent intent = new Intent(getContext(), ListActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing ListActivity to the front and
        // reuses it, rather than stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        EulaUtils.getInstance(mContext).setEulaAgree(true);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Sets up a WebView for read-only display and scales its text by the user's font-size setting.
     */
    public void webviewSetting(WebView webView) {
        float ratio = 1.0f;
        float scaleDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
        float density = getActivity().getResources().getDisplayMetrics().density;
        // Keeps ratio at 1.0 when density is zero, which avoids a divide by zero. For example,
        // scaledDensity 3.3 and density 3.0 give a ratio of 1.1.
        if (Float.compare(density, 0) != 0) {
            ratio = scaleDensity / density;
        }
        // The WebView is not focusable, so the scroll view keeps key focus.
        webView.setFocusable(false);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes long presses, so no text selection or context menu
                // appears.
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setSaveFormData(false);
        webSettings.setAppCacheEnabled(false);
        // A ratio of 1.1 gives a text zoom of 110 percent.
        webSettings.setTextZoom((int) (100 * ratio));
    }
}
