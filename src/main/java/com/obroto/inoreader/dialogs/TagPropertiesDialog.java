/*
 * Shows a bottom-anchored, themed dialog with a tag's title, article count, time since its last
 * article and a pin switch. show() stores the activity, fragment and tag, binds and themes the
 * views, then starts a background lookup of the last article date. Moving the switch to either end
 * calls changePinState. That method sends the inverted pinned value to the server on a worker
 * thread, then on the main handler either resets the switch or flips inoTag.pinned, refreshes the
 * tag list and broadcasts a reload. Both background methods read fields that show() sets, so they
 * rely on show() having run first.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.TagListFragment;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each instance holds the views and data of one shown dialog, and calling show() again overwrites
 * every field with those of the new dialog.
 */
public class TagPropertiesDialog {

    Activity activity;
    Fragment fragment;
    InoTagSubscription inoTag;

    Dialog dialogTagProperties;

    RelativeLayout parentLayout;
    LinearLayout llHeader;
    ImageView imgClose;
    TextView textTitle;

    ImageView imgTag;
    TextView textTagName;
    TextView textTotalArticles;
    TextView textLastArticle;
    LinearLayout llTotalArticlesValue;
    TextView textTotalArticlesValue;
    ImageView imgQuestion;
    TextView textLastArticleValue;

    LinearLayout llFooter;
    TextView textPin;
    TextView textPinTag;
    JellyToggleButton swPinTag;

    public TagPropertiesDialog() {}

    /**
     * activity and inoTag must be non-null, while fragment may be null because every use of it is
     * guarded by an instanceof check.
     */
    public void show(Activity activity, Fragment fragment, InoTagSubscription inoTag) {
        this.activity = activity;
        this.fragment = fragment;
        this.inoTag = inoTag;

        dialogTagProperties = new Dialog(this.activity, R.style.full_screen_dialog);
        dialogTagProperties.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogTagProperties.getWindow().setDimAmount(0.40f);
        // Android requires requestWindowFeature to come before setContentView, and that order is
        // kept here.
        dialogTagProperties.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogTagProperties.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogTagProperties.setContentView(R.layout.tag_properies_dialog);

        dialogTagProperties.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);   // to prevent keyboard auto-appearance
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // HIDE_IMPLICIT_ONLY hides the keyboard only when it was opened implicitly, so a
                // keyboard the user opened on purpose stays up.
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }
        });
        dialogTagProperties.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // These lookups only work after setContentView, because findViewById searches the content
        // that was just inflated.
        parentLayout = (RelativeLayout) dialogTagProperties.findViewById(R.id.ll_add_tag_wrapper);
        llHeader = (LinearLayout) dialogTagProperties.findViewById(R.id.ll_header);
        imgClose = (ImageView) dialogTagProperties.findViewById(R.id.img_close);
        textTitle = (TextView) dialogTagProperties.findViewById(R.id.text_title);
        imgTag = (ImageView) dialogTagProperties.findViewById(R.id.img_tag);
        textTagName = (TextView) dialogTagProperties.findViewById(R.id.text_tag_name);
        textTotalArticles = (TextView) dialogTagProperties.findViewById(R.id.text_total_articles);
        textLastArticle = (TextView) dialogTagProperties.findViewById(R.id.text_last_article);
        llTotalArticlesValue = (LinearLayout) dialogTagProperties.findViewById(R.id.ll_total_articles_value);
        textTotalArticlesValue = (TextView) dialogTagProperties.findViewById(R.id.text_total_articles_value);
        imgQuestion = (ImageView) dialogTagProperties.findViewById(R.id.img_question);
        textLastArticleValue = (TextView) dialogTagProperties.findViewById(R.id.text_last_article_value);
        llFooter = (LinearLayout) dialogTagProperties.findViewById(R.id.ll_footer);
        textPin = (TextView) dialogTagProperties.findViewById(R.id.text_pin);
        textPinTag = (TextView) dialogTagProperties.findViewById(R.id.text_pin_tag);
        swPinTag = (JellyToggleButton) dialogTagProperties.findViewById(R.id.sw_pin_tag);

        // The dialog is shown before the views are themed and filled, and all of this runs on the
        // calling UI thread.
        dialogTagProperties.show();


        parentLayout.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);
        ViewOutlineProvider provider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Before layout the view has no size, so no outline is set and nothing is clipped
                // yet.
                if( (view.getWidth() == 0) || (view.getHeight() == 0) ) return;
                // The rectangle reaches below the view by the same length as the corner radius, so
                // the bottom corners fall outside the view and only the top two look rounded.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + UIutils.dp2px(10.0f), UIutils.dp2px(10.0f));
            }

        };
        parentLayout.setOutlineProvider(provider);
        parentLayout.setClipToOutline(true);

        llHeader.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        imgClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTagProperties.cancel();
            }
        });
        textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgTag.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textTagName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textTagName.setText(inoTag.title);
        textTotalArticles.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        textTotalArticles.setText(activity.getString(R.string.text_1073) + ":");
        textLastArticle.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        textTotalArticlesValue.setText("" + inoTag.article_count);
        // A tag is flagged once its count passes 90% of the account limit. With a limit of 1000,
        // 901 articles turn red and 900 do not. A limit of 0 or less turns the warning off.
        if (InoReaderApp.dataManager.userInfo.max_tagged_articles > 0 && inoTag.article_count > InoReaderApp.dataManager.userInfo.max_tagged_articles * 0.9) {
            textTotalArticlesValue.setTextColor(Colors.MAGIC_RED[Colors.currentTheme]);
            imgQuestion.setColorFilter(Colors.MAGIC_RED[Colors.currentTheme]);
            imgQuestion.setVisibility(View.VISIBLE);
            // The count is clickable only in the warning case. Otherwise it has no listener.
            llTotalArticlesValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment != null && fragment instanceof TagListFragment) {
                        // Cancelling rather than dismissing also runs the cancel listener above,
                        // which hides the keyboard before control passes to the fragment.
                        dialogTagProperties.cancel();
                        TagListFragment tagListFragment = (TagListFragment) fragment;
                        tagListFragment.totalAriclesClick(0);
                    }
                }
            });
        } else {
            textTotalArticlesValue.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            imgQuestion.setVisibility(View.GONE);
        }

        textLastArticleValue.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        llFooter.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        textPin.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        textPinTag.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // switch button
        swPinTag.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        swPinTag.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        swPinTag.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        swPinTag.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
        // The switch starts from the stored pinned flag, and this happens before the listener is
        // attached.
        swPinTag.setCheckedImmediately(inoTag.pinned == 1, false);
        swPinTag.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float process, State state, JellyToggleButton jtb) {
                if ( (process!=0) && (process!=1) ) return; // react only when the toggle reaches an end position
                // changePinState ignores the switch position and always inverts inoTag.pinned, so
                // the request follows the stored flag.
                changePinState();
            }
        });

        // non-UI
        getLastArticleTime();
    }

    /**
     * The one-element array lets the worker thread hand its value to the posted runnable. It stays
     * 0 when the request fails, throws or has no date.
     */
    void getLastArticleTime() {
        final double[] result = {0};
        UIutils.showProgress(activity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The tag id is URL-encoded because it is placed in the query string as
                    // parameter s.
                    String url = InoReaderApp.server_address + "tag/info?ino=reader&s=" + InoReaderApp.dataManager.urlEncode(inoTag.id);
                    NetRequests nr = new NetRequests();
                    JSONObject json = nr.getJSONFromUrl(url, null);
                    if (json != null && !json.isNull("tag")) {
                        JSONObject tagJson = json.getJSONObject("tag");
                        if (!tagJson.isNull("article_last_date")) {
                            result[0] = tagJson.getDouble("article_last_date");
                        }
                    }
                } catch (Exception ex) {};
                // Views may only be touched on the UI thread, so the result is applied through the
                // main handler.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);
                        // Only a positive timestamp is formatted. A value of 0 or a negative value
                        // shows "N/A".
                        if (result[0] > 0) {
                            textLastArticleValue.setText(MiscUtils.getTimeDistance(result[0]));
                        } else {
                            textLastArticleValue.setText("N/A");
                        }
                    }
                });
            }
        });
        th.start();
    }

    /**
     * Keeps the server, inoTag.pinned and the switch in step. The local flag changes only after
     * the server confirms the change.
     */
    public void changePinState() {
        final String[] result = {null};
        // The status starts at -1, so a request that throws before setting it counts as a failure.
        final int[] retStatus = {-1};
        UIutils.showProgress(activity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePair("label", inoTag.id));
                    // A pinned value of 1 sends "0". Any other value, such as 0, sends "1".
                    params.add(new NameValuePair("pinned", Long.toString(inoTag.pinned == 1 ? 0 : 1)));
                    String url = InoReaderApp.server_address + "tag/pin?ino=reader";
                    NetRequests nr = new NetRequests();
                    // sendUrlRetStatus returns the response body and writes the HTTP status into
                    // retStatus.
                    result[0] = nr.sendUrlRetStatus(InoReaderApp.dataManager.userKey, url, params, retStatus);
                } catch (Exception ex) {};
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity);
                        // Success needs status 200, a non-null body and a body starting with "OK".
                        // Anything else counts as a failure.
                        if ( (retStatus[0] != 200) || (result[0] == null) || !result[0].startsWith("OK") ) {
                            InoToast.show(null, "Cannot pin/unpin tag", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                            // On failure the switch goes back to the stored flag, which undoes the
                            // user's toggle on screen.
                            swPinTag.setCheckedImmediately(inoTag.pinned == 1, false);
                        } else {
                            // The flag is inverted only after the server has confirmed the change,
                            // so a failed request never leaves it changed.
                            inoTag.pinned = inoTag.pinned == 1 ? 0 : 1;
                            swPinTag.setCheckedImmediately(inoTag.pinned == 1, false);
                            if (fragment != null && fragment instanceof TagListFragment) {
                                ((TagListFragment) fragment).adapterTags.notifyDataSetChanged();
                            }
                            // Other screens registered for this action through
                            // LocalBroadcastManager reload their items after a successful change.
                            LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.RELOAD_ITEMS"));
                        }
                    }
                });
            }
        });
        th.start();
    }
}
