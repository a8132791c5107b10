package com.obroto.inoreader.activities;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {

    public ViewPager pager = null;
    public FragmentStatePagerAdapter adapter = null;
    LinkedHashMap<Integer, Integer> mapArticles = new LinkedHashMap<>();

    FrameLayout fl_load_content;

    public Map<Integer, ContentFragment> mPageReferenceMap;

    private BroadcastReceiver bReceiver;
    private LocalBroadcastManager bManager;

    public RelativeLayout dotAnnotated;

    Button barButtonShare;
    Button barButtonRead;
    Button barButtonSummarize;
    Button barButtonStar;
    Button barButtonTag;
    Button barButtonMore;
    CategoriesChild subscription;

    public int oldConfigInt = 0;
    boolean parentMarked = false;

    TextView tvBackCount;
    TextView title;

    // ref to current activity
    public PageActivity self = null;
    public Activity context = null;

    GetArticlesFromDbTask giafdb = null;

    GetInoArticlesTask giat = null;

    GetSingleArticleFromDbTask gsafdb = null;

    public GetInoFullArticleTask gifat = null;
    public UndoInoFullArticleTask undogifat = null;
    public int gifat_idx = -1;

    // 2 means the article is currently being played
    public int mCurrentPlayState = 0;

    public void loadFromReadability() {
        InoFeedArticle article = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);
        // Toggles between feed content (0) and full web content (1); the rest of the method acts
        // on the new value.
        article.readability = article.readability == 0 ? 1 : 0;
        if(article.readability == 1) {
            // showing web content
            if(article.rssContent == null) article.rssContent = article.content;
            // Free and supporter users always re-request the full article, even when webContent is
            // cached; other users reuse the cached webContent.
            if(article.webContent == null || InoReaderApp.dataManager.isFreeOrSupporterUser()) {
                // send request to server to download full article
                StringBuilder longUrl = new StringBuilder();
                longUrl.append(InoReaderApp.server_address).append("mobilize?").append("ino=reader&i=")
                        .append(Long.toString(article.id))
                        .append(InoReaderApp.settings.GetOptimizedArticleView() ? "&filterEhnacedLayout=1" : "")
                        .append(InoReaderApp.dataManager.isLogged() ? "" : "&skip_auth=1")
                        .append(InoReaderApp.dataManager.userInfo != null && InoReaderApp.dataManager.userInfo.imageProxyEnabled.length()>0 ? "&imageProxy=1" : "")
                        .append("&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY");
                // Only accounts that are not free or supporter users request the versions
                // parameter.
                if(!InoReaderApp.dataManager.isFreeOrSupporterUser()) longUrl.append("&versions=1");
                // Only one full-article request runs at a time; gifat_idx records which article it
                // belongs to, so onDestroy can reset that article's readability if the request is
                // cancelled.
                if(gifat == null) {
                    gifat_idx = InoReaderApp.dataManager.article_idx;
                    gifat = getGifat(longUrl.toString());
                    gifat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            } else {
                // Showing the cached web content drops any translation: the original title and
                // text direction are restored and translationStatus goes back to 0.
                if(article.originalTitle != null) article.title = article.originalTitle;
                if(article.originalDirection != null) article.direction = article.originalDirection;
                article.translationStatus = 0;
                article.content = article.webContent;
                try {
                    fl_load_content.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    // The adapter refresh rebuilds the pages so the swapped article.content is
                    // displayed; failures here are ignored.
                    adapter.notifyDataSetChanged();
                    SetIconsVisibility(InoReaderApp.dataManager.article_idx);
                } catch (Exception ex) {
                    //
                }
                // restart playback with the new content
                if(mCurrentPlayState == 2) {
                    mediaStop();
                    InoReaderApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPlayArticle(false);
                        }
                    });
                }
            }
        } else {
            if(!InoReaderApp.dataManager.isFreeOrSupporterUser()) {
                //send request to server
                StringBuilder longUrl = new StringBuilder();
                longUrl.append(InoReaderApp.server_address).append("undo-mobilize?").append("ino=reader&article_id=")
                        .append(Long.toString(article.id)).append("&pictures=1&annotations=1&summaries=1&AppId=YOUR_APP_ID&AppKey=YOUR_APP_KEY");
                if(undogifat == null) {
                    gifat_idx = InoReaderApp.dataManager.article_idx;
                    undogifat = undoGifat(longUrl.toString());
                    // The undo request is only sent for accounts that are not free or supporter
                    // users; the local content is restored below either way.
                    undogifat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            }
            // With no saved feed content the article is reloaded from the local database by id.
            if(article.rssContent == null) {
                GetSingleArticleFromDb(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id);
            } else {
                if(article.originalTitle != null) article.title = article.originalTitle;
                if(article.originalDirection != null) article.direction = article.originalDirection;
                article.translationStatus = 0;
                article.content = article.rssContent;
                try {
                    fl_load_content.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    SetIconsVisibility(InoReaderApp.dataManager.article_idx);
                } catch (Exception ex) {
                    //
                }
                // restart playback with the new content
                if(mCurrentPlayState == 2) {
                    mediaStop();
                    InoReaderApp.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPlayArticle(false);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showHintDialog() {
        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
        // The dialog fills the screen with a 0.9 dim; tapping either the OK button or the body
        // closes it.
        dialog.getWindow().setDimAmount(0.9f);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pull_down_hint_screen);
        TextView title = dialog.findViewById(R.id.hint_text);
        title.setTextColor(getResources().getColor(R.color.light_background));
        title.setText(getResources().getString(R.string.pull_start_screen_txt));
        ImageView stat = dialog.findViewById(R.id.pull_down_icon);
        stat.setColorFilter(context.getResources().getColor(R.color.light_background));
        Button dialogButton = dialog.findViewById(R.id.ok_button);
        final LinearLayout body = dialog.findViewById(R.id.body);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        // The pull tip flag is cleared before showing, so the hint appears at most once even if it
        // is never dismissed.
        InoReaderApp.settings.SetShowPullTip(false);
        dialog.show();
    }

    /**
     * mutate() gives this icon its own drawable state, so the tint does not spread to other users
     * of the same resource.
     */
    private void setItemColor(int color, MenuItem item) {
        Drawable d1 = item.getIcon();
        d1.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        item.setIcon(d1);
    }

    /**
     * Every lookup uses index, not article_idx, so a page can be styled while it is not the
     * current one. Any failure, such as an out-of-range index or views not yet bound, leaves the
     * icons as they were.
     */
    public void setIconsStates(int color, int index) {
        try {
            dotAnnotated.setVisibility(InoReaderApp.dataManager.mListInoArticles.get(index).annotations.length() > 0 ? View.VISIBLE : View.INVISIBLE);

            Drawable d1 = getResources().getDrawable(R.drawable.ud_share_black);
            d1.mutate().setColorFilter(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            barButtonShare.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);

            d1 = getResources().getDrawable(R.drawable.ud_article_bottom_summarize);
            d1.mutate().setColorFilter(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            barButtonSummarize.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);

            if (InoReaderApp.dataManager.mListInoArticles.get(index).category_fav == 0) {
                d1 = getResources().getDrawable(R.drawable.ud_article_bottom_save_for_later_empty);
                d1.mutate().setColorFilter(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                barButtonStar.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
            } else {
                d1 = getResources().getDrawable(R.drawable.ud_save_for_later_black);
                d1.mutate().setColorFilter(Colors.INOSTAR_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                barButtonStar.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
            }

            // Read or unread can only be toggled when the article allows marking and the app is
            // subscribed; otherwise the button is disabled and drawn in the inactive colour.
            boolean enabled = InoReaderApp.dataManager.mListInoArticles.get(index).canBeMarked && InoReaderApp.isSubscribed;

            barButtonRead.setEnabled(enabled);
            int clr = enabled ? Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme] : Colors.NAVTAB_INACTIVE_COLOR[Colors.currentTheme];
            barButtonRead.setTextColor(clr);

            // The icon shows the action the button will take: an unread article shows the
            // mark-unread icon, a read one the mark-read icon.
            if(InoReaderApp.dataManager.mListInoArticles.get(index).category_readed == 0) {
                d1 = getResources().getDrawable(R.drawable.ud_mark_unread_black);
                d1.mutate().setColorFilter(clr, PorterDuff.Mode.SRC_IN);
                barButtonRead.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
            } else {
                d1 = getResources().getDrawable(R.drawable.ud_article_bottom_mark_read);
                d1.mutate().setColorFilter(clr, PorterDuff.Mode.SRC_IN);
                barButtonRead.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
            }
            // if tag is present
            {
                // An article counts as tagged if any of its categories matches a downloaded item
                // of type "tag"; the break leaves only the inner loop, so the outer loop keeps
                // scanning.
                boolean tagged = false;
                for(InoCategory category : InoReaderApp.dataManager.mListInoArticles.get(index).inoCategories) {
                    for(InoTagSubscription subscription : InoReaderApp.dataManager.mDownloadedItems) {
                        if(category.id.equals(subscription.id) && subscription.type.equals("tag")) {
                            tagged = true;
                            break;
                        }
                    }
                }
                if(!tagged) {
                    d1 = getResources().getDrawable(R.drawable.ud_article_bottom_tag_empty);
                    d1.mutate().setColorFilter(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                    barButtonTag.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
                } else {
                    d1 = getResources().getDrawable(R.drawable.ud_article_bottom_tag_full);
                    d1.mutate().setColorFilter(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                    barButtonTag.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
                }
            }
            d1 = getResources().getDrawable(R.drawable.ud_more_black);
            // A non-zero comment count turns the More icon to LOGOUT_COLOR as an indicator.
            if(InoReaderApp.dataManager.mListInoArticles.get(index).commentsCount > 0) {
                d1.mutate().setColorFilter(Colors.LOGOUT_COLOR, PorterDuff.Mode.SRC_IN);
                barButtonMore.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
            } else {
                d1.mutate().setColorFilter(Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                barButtonMore.setCompoundDrawablesWithIntrinsicBounds(null, d1, null, null);
            }
        } catch (Exception e) {
            //
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bManager!=null && bReceiver!=null) bManager.unregisterReceiver(bReceiver);
        bReceiver = null;
        bManager = null;

        // The configuration change mask is stored while the activity is being destroyed.
        oldConfigInt = getChangingConfigurations();

        if (giafdb != null) {
            giafdb.cancel(true);
            giafdb = null;
        }

        if (giat != null) {
            giat.cancel(true);
            giat = null;
        }

        if (gsafdb != null) {
            gsafdb.cancel(true);
            gsafdb = null;
        }

        if (gifat != null) {
            gifat.cancel(true);
            gifat = null;
            // A cancelled full-article request puts its article back in feed mode (readability 0),
            // so it is not left marked as web content that never arrived. The size check guards
            // against the list having shrunk.
            if(gifat_idx > -1) {
                if(gifat_idx < InoReaderApp.dataManager.mListInoArticles.size())
                    InoReaderApp.dataManager.mListInoArticles.get(gifat_idx).readability = 0;
                gifat_idx = -1;
            }
        }
        deinitMediaPlayer();

        if(mapArticles != null) {
            mapArticles.clear();
            mapArticles = null;
        }
        if(mPageReferenceMap != null) {
            for (Map.Entry<Integer, ContentFragment> entry : mPageReferenceMap.entrySet()) {
                // Fragment references are cleared before the map is dropped, so the destroyed
                // activity does not keep fragments alive through it.
                entry.setValue(null);
            }
            mPageReferenceMap.clear();
            mPageReferenceMap = null;
        }

        if(pager != null) {
            // The listeners and adapter are detached from the pager so they do not keep this
            // activity reachable after destruction.
            pager.clearOnPageChangeListeners();
            pager.setAdapter(null);
            pager = null;
        }

        adapter = null;
        self = null;
        context = null;

        Log.i("INOREADER", "PageActivity was destroyed");
    }

    /**
     * parentMarked makes this run at most once per activity instance. Only an unread article is
     * marked read, with an edit-tag request and a counter decrement. The settings check still runs
     * on every call.
     */
    public void markArticle() {
        try {
            if(!parentMarked) {
                parentMarked = true;
                if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0) {
                    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed = 1;
                    List<NameValuePair> nvps = new ArrayList<>();
                    // category_readed was just set to 1, so this always sends "a".
                    nvps.add(new NameValuePair(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_readed == 0 ? "r" : "a", "user/-/state/com.google/read"));
                    nvps.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
                    MessageToServer.SendEditTagToServer(nvps, "", InoReaderApp.dataManager.article_idx);
                    InoReaderApp.dataManager.decrementUnreadCounters(InoReaderApp.dataManager.article_idx);
                }
                SetIconsVisibility(InoReaderApp.dataManager.article_idx);
            }

            if (InoReaderApp.dataManager.mSettingsChanged) {
                InoReaderApp.dataManager.mSettingsChanged = false;
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Counts at or above max_unread_count are shown as "<max>+"; a count of zero or less shows an
     * empty label.
     */
    void ShowUnreadValue() {
        int count = InoReaderApp.dataManager.getUnredCount(InoReaderApp.dataManager.item_id);
        String text = "";
        if(count > 0) {
            text = count < InoReaderApp.max_unread_count ? text + count : InoReaderApp.max_unread_count + "+";
        }
        tvBackCount.setText(text);
    }

    void setActivePage(int pagenumber, boolean smooth_scroll) {
        // with grouped articles the page position is looked up in the article map
        if(InoReaderApp.settings.GetArticlesGroup() != 0) {
            for(int i = 0; i < mapArticles.size(); i++) {
                if(mapArticles.get(Integer.valueOf(i)) == pagenumber) {
                    pagenumber = i;
                    break;
                }
            }
        }
        // Requests beyond the adapter's page count are ignored.
        if(adapter != null && pagenumber < adapter.getCount()) pager.setCurrentItem(pagenumber, smooth_scroll);
    }
}
