package com.obroto.inoreader.activities;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.dialogs.UpgradeDialog;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.highlighters.EditHighlighterDialog;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {

    public LinearLayout mediaPlayerView;

    private static int IMG_AUTOADVANCE_OFF = R.drawable.ud_tts_player_autoplay_off;

    public RelativeLayout rlAutoAdvance;
    public LinearLayout llAutoAdvancePill;
    public ImageView imgAutoAdvanceThumb;
    public ImageView imgMediaPlayerBars;
    public TextView labMediaPlayerTime;
    public RelativeLayout rlPlayPause;
    public RelativeLayout butPlayPause;
    public ImageView imgMediaPlayPause;

    public RelativeLayout dotAnnotated;

    public Activity context = null;

    public Map<Integer, ContentFragment> mPageReferenceMap;


    EditHighlighterDialog ehd = null;

    void addHighlighterMenu(Menu menu) {

        // Group 320 and id 22121 identify this item; the order of menu.size() appends it after the
        // items already present.
        MenuItem item =  menu.add(320, 22121, menu.size(), "Create highlighter");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Get the annotations selection callback
                mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.evaluateJavascript("get_selection_offset(document.getElementById('article_content_div'));", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        Log.i("===", "annotationsMenuSelection string = " + s);

                        int start = 0;
                        int end = 0;

                        String text = "";

                        try {
                            // The WebView hands back the script result JSON-encoded, possibly as a
                            // quoted string, so only the span from the first '{' to the last '}'
                            // is parsed; with no braces substring throws and the catch leaves
                            // start, end and text at their defaults.
                            JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));

                            if (!jsonObject.isNull("start"))
                                start = jsonObject.getInt("start");
                            if (!jsonObject.isNull("end"))
                                end = jsonObject.getInt("end");
                            if (!jsonObject.isNull("text"))
                                text = jsonObject.getString("text");

                        } catch (Exception e) {
                            Log.e("===", "annotationsMenuSelection exception = " + e);
                            // Error parsing JSON
                        }

                        // A start or end of 0 is treated like a missing value, so a selection
                        // beginning at offset 0 is ignored along with failed or empty selections.
                        if ((start > 0) && (end > 0) && !MiscUtils.isNullOrEmpty(text)) {
                            createHighlighter(start, end, text);
                        }
                        // Else selection is wrong or empty. Ignore.
                    }
                });
                return true;
            }
        });
    }

    void createHighlighter(int start, int end, String text) {
        try {
            JSONObject jsonData = new JSONObject();

            // Id 0 with the term prefilled from the selection opens the dialog for a new, enabled,
            // case-insensitive highlighter using colour 1.
            jsonData.put("id", 0);
            jsonData.put("enabled", 1);
            jsonData.put("color_id", 1);
            jsonData.put("case_sensitive", 0);
            jsonData.put("term", text);

            ehd = new EditHighlighterDialog();

            ehd.show(this, jsonData, new EditHighlighterDialog.OnEditHighlighterDismissListener() {
                @Override
                public void onEditHighlighterDismissed() {
                    // The reference is dropped on dismiss so a later call starts with a fresh
                    // dialog.
                    ehd = null;
                }
            });

        } catch (JSONException e) {
            ;
        }
    }

    void addAnootationMenu(Menu menu){

        MenuItem item = menu.add(321, 22122, menu.size(), "Highlight");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if(InoReaderApp.dataManager.isProfessionalUser()) {
                    // Get the annotations selection callback
                    mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.evaluateJavascript("get_selection_offset(document.getElementById('article_content_div'));", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            int start = 0;
                            int end = 0;

                            String text = "";

                            Log.i("===", "annotationsMenuSelection string = " + s);
                            try {
                                // Same extraction as the highlighter menu: the outermost braces
                                // are cut out of the encoded script result before parsing, and any
                                // failure keeps the zero defaults so nothing is posted.
                                JSONObject jsonObject = new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1));

                                if (!jsonObject.isNull("start"))
                                    start = jsonObject.getInt("start");
                                if (!jsonObject.isNull("end"))
                                    end = jsonObject.getInt("end");
                                if (!jsonObject.isNull("text"))
                                    text = jsonObject.getString("text");

                            } catch (Exception e) {
                                Log.e("===", "annotationsMenuSelection exception = " + e);
                                // Error parsing JSON
                            }

                            if ((start > 0) && (end > 0) && !MiscUtils.isNullOrEmpty(text)) {
                                postAnnotation(start, end, text);
                            }
                            // Else selection is wrong or empty. Ignore.

                            mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.evaluateJavascript("javascript:" +
                                            "var highlighter = rangy.createHighlighter();" +
                                            "highlighter.addClassApplier(rangy.createClassApplier('article_annotation_inline', {elementTagName: 'mark',tagNames: ['*']}));" +
                                            "highlighter.highlightSelection('article_annotation_inline');" +
                                            "rangy.getSelection().removeAllRanges();",
                                    new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String s) {
                                        }
                                    });
                        }
                    });
                }
                else {
                    new UpgradeDialog().show(context,"AnnotationProUpgrade");
                    // Non-professional users get the upgrade dialog instead, and the selection is
                    // cleared so the menu is not left offered on stale text.
                    mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.evaluateJavascript("window.getSelection().removeAllRanges();",new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                }
                            });
                }
                return true;
            }
        });

    }

    public void highlightArtAnnotations(){
        // Both the page fragment for the current article and its WebView may be absent, for
        // example before the page is created, so the call is skipped then.
        if(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx)!=null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent!=null)
            mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).highlightAnotations();
    }


    public void scrollToAnnotation(Long ann_to_scroll) {

        if(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx)!=null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent!=null)
            mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).scrollToAnnotation(ann_to_scroll);

    }

    void postAnnotation(int start, int end, String text) {
        InoFeedArticle art;
        // A one-element array lets the worker thread hand its result to the main-thread runnable,
        // since captured locals must be effectively final.
        JSONObject[] jsonObj = new JSONObject[1];

        JSONObject jo = new JSONObject();

        try {
            jo.put("start", start);
            jo.put("end", end);
            jo.put("text", text);
        } catch (JSONException e) {
            return;
        }

        // The article is read on the calling thread before the worker starts, so the request and
        // the later update target the article that was current at tap time even if article_idx
        // changes meanwhile.
        art = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = InoReaderApp.server_address + "annotation/edit?article_id="+art.id;
                    NetRequests nr = new NetRequests();
                    // Any exception leaves jsonObj[0] null, which the main-thread step reports as
                    // a server error.
                    jsonObj[0] = nr.postJSONToUrl(url, jo.toString());
                } catch (Exception ignored) { }

                // View changes and the toast must run on the main thread, so the result is posted
                // to the main handler.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = null;
                        if (jsonObj[0] == null)
                            msg = "Server error";
                        else {
                            // The message defaults to a parse error and is cleared only after the
                            // response is read; a response without "annotations" still counts as
                            // success and shows nothing.
                            msg = "Parse error";
                            try {
                                if (!jsonObj[0].isNull("annotations")) {
                                    art.annotations = jsonObj[0].getJSONArray("annotations");
                                    // Kept INVISIBLE rather than GONE, so the dot keeps its layout
                                    // space when there are no annotations.
                                    dotAnnotated.setVisibility(art.annotations.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                                    highlightArtAnnotations();
                                }
                                msg = null;
                            } catch (JSONException e) {
                                ;
                            }
                        }

                        if (null != msg) {
                            InoToast.show(null, msg, Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }

                    }
                });
            }
        });
        th.start();

    }

    // On older APIs the override is skipped when the uiMode already matches the application's
    @Override
    public void applyOverrideConfiguration(Configuration srcOverrideConfiguration) {
        // Up to API 25 the override is dropped when this activity's uiMode already equals the
        // application's, leaving the configuration untouched.
        if (Build.VERSION.SDK_INT <= 25) {
            // Application configuration
            Configuration appCfg = getResources().getConfiguration();
            if (appCfg.uiMode == getApplicationContext().getResources().getConfiguration().uiMode) {
                return;
            }
        }
        super.applyOverrideConfiguration(srcOverrideConfiguration);
    }

    void initMediaPlayerViews() {

        mediaPlayerView = findViewById(R.id.rl_bar_art_play);

        rlAutoAdvance = findViewById(R.id.rl_media_auto_advance);
        // Tag 0 marks the auto-advance switch as initially off, matching the off thumb image set
        // below.
        rlAutoAdvance.setTag(0);

        llAutoAdvancePill = findViewById(R.id.ll_media_auto_advance_view);
        imgAutoAdvanceThumb = findViewById(R.id.image_media_auto_advance_thumb);

        imgMediaPlayerBars = findViewById(R.id.image_media_play_bars);
        labMediaPlayerTime = findViewById(R.id.tv_media_play_time);

        rlPlayPause = findViewById(R.id.rl_media_play_pause);

        butPlayPause = findViewById(R.id.rl_img_media_play_pause);
        imgMediaPlayPause = findViewById(R.id.image_media_play_pause);

        // Each background gets its own GradientDrawable, since colour and corner radius differ per
        // view and a shared drawable would carry one state to all of them.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Colors.PILL_BG_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(25));
        mediaPlayerView.setBackground(drawable);

        drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(16));
        butPlayPause.setBackground(drawable);

        imgMediaPlayPause.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        labMediaPlayerTime.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        imgMediaPlayerBars.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        drawable = new GradientDrawable();
        drawable.setColor(Colors.SWITCH_AUTOADVANCE_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(4));
        llAutoAdvancePill.setBackground(drawable);

        drawable = new GradientDrawable();
        drawable.setColor(Colors.CONTENT_ACTIVE_D_COLOR[Colors.currentTheme]);
        drawable.setCornerRadius(UIutils.dp2px(8));
        imgAutoAdvanceThumb.setBackground(drawable);
        imgAutoAdvanceThumb.setImageResource(IMG_AUTOADVANCE_OFF);
        imgAutoAdvanceThumb.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // The thumb gets a 12dp top margin with wrap-content size, replacing whatever layout
        // params it had.
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        parms.setMargins(UIutils.dp2px(0), UIutils.dp2px(12), 0,0);
        imgAutoAdvanceThumb.setLayoutParams(parms);

    }

}
