package com.obroto.inoreader.activities;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.services.ArticlePlayService;
import com.obroto.inoreader.utils.Log;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {

    private static int IMG_MEDIA_BARS_PAUSE = R.drawable.ud_tts_wave_pause;

    private int currentMediaBars = 0;
    public ImageView imgMediaPlayerBars;
    public TextView labMediaPlayerTime;

    private Timer playerTimer;
    public int mCurrentPlayState = 0;

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	public boolean onCreateOptionsMenu(Menu menu) { 
        return true;
    }
	public boolean keyDownProcessed(int keyCode, KeyEvent event){ return false; }
	public boolean keyUpProcessed(int keyCode, KeyEvent event){ return false; }

    void mediaPlayTimer(boolean boolCount){
        if(boolCount){
            // Any running timer is cancelled first so that only one timer ever drives the bars and
            // the clock.
            if(playerTimer != null){
                try {
                    playerTimer.cancel();
                    playerTimer.purge();
                    imgMediaPlayerBars.setImageResource(IMG_MEDIA_BARS_PAUSE);
                }catch (Exception e){}
            }
            playerTimer = new Timer();
            playerTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The Timer runs its tasks on its own background thread, so all view updates
                    // are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The player position is in milliseconds and is truncated to whole
                                // seconds, so 125400 ms shows as "02:05".
                                int seconds = ArticlePlayService.mMediaPlayer.getCurrentPosition() / 1000;
                                String string = String.format("%02d:%02d", seconds / 60, seconds % 60);
                                labMediaPlayerTime.setText(string);

                                // Only play state 2 animates the bars; every other state shows the
                                // static pause image.
                                if(mCurrentPlayState != 2){
                                    imgMediaPlayerBars.setImageResource(IMG_MEDIA_BARS_PAUSE);
                                }else{
                                    imgMediaPlayerBars.setImageResource(IMG_MEDIA_BARS[currentMediaBars]);
                                    // Stepping by 2 means only every other frame is shown, so a
                                    // table of 8 shows frames 0, 2, 4 and 6 before wrapping back
                                    // to 0.
                                    currentMediaBars = (currentMediaBars + 2) % IMG_MEDIA_BARS.length;
                                }
                            }catch (Exception e){}
                        }
                    });
                }
            }, 0, 1000 / 15);
        }else {
            if (playerTimer != null) {
                try {
                    playerTimer.cancel();
                    playerTimer.purge();
                    // The field is cleared so that a later start does not cancel an already
                    // stopped timer again.
                    playerTimer = null;
                    imgMediaPlayerBars.setImageResource(IMG_MEDIA_BARS_PAUSE);
                }catch (Exception e){}
            }
        }
    }

    CategoriesChild subscription;

    TextView title;

    public Activity context = null;
	
	boolean mScrolling = false;

	public ViewPager pager = null;
	public FragmentStatePagerAdapter adapter = null;
    FrameLayout fl_load_content;

    GetArticlesFromDbTask giafdb = null;

    /**
     * Loads one page of articles from the local database off the UI thread, inserts group header
     * items, and appends the result to the shared article list.
     */
    class GetArticlesFromDbTask extends AsyncTask<String, int[], List<InoFeedArticle> > {
		String fid;
		int limit;
		int ofset;
		String searchTerm;
        Long lastArtTime;
        Long lastArtId;
        String art_id;
		
		GetArticlesFromDbTask(String fid, int limit, int ofset, String searchTerm, Long lastArtTime, Long lastArtId) {
			this.fid = fid;
			this.limit = limit;
			this.ofset = ofset;
			this.searchTerm = searchTerm;
            this.lastArtTime = lastArtTime;
            this.lastArtId = lastArtId;
            // When the current item is a single article from a notification, the article id is the
            // part of the link after its first "/" and before "/c/", or up to the end when there
            // is no "/c/".
            if(InoReaderApp.dataManager.item_id.equals("/article/")){
                if(InoReaderApp.dataManager.notification.link.contains("/c/")){
                    art_id = InoReaderApp.dataManager.notification.link.substring(InoReaderApp.dataManager.notification.link.indexOf("/")+1, InoReaderApp.dataManager.notification.link.indexOf("/c/"));
                }else{
                    art_id = InoReaderApp.dataManager.notification.link.substring(InoReaderApp.dataManager.notification.link.indexOf("/")+1, InoReaderApp.dataManager.notification.link.length());
                }
            }

		}
		
		@Override
		protected List<InoFeedArticle> doInBackground(String... urls) {
			List<InoFeedArticle> miafa = null;
            // Without an article id this is a normal paged load; with one, the result holds at
            // most that single article.
            if(art_id == null) {
                miafa = InoReaderApp.db.getArticlesWithParentId(fid, limit, ofset, searchTerm, lastArtTime, lastArtId);
            }else{
                miafa = new Vector<>();
                try {
                    // An id that does not parse as a long, or a failed lookup, is ignored and
                    // leaves the list empty.
                    InoFeedArticle inoFeedArticle = InoReaderApp.db.getArticle(Long.parseLong(art_id));
                    if(inoFeedArticle != null) miafa.add(inoFeedArticle);
                }catch (Exception e){}
            }
			if(isCancelled()){
				miafa.clear();
				miafa = null;
			}
			InoFeedArticle li=null, li2=null;

			for(InoFeedArticle li0 : miafa){
                // Each article is reset to unseen, and its HTML content is also kept as plain
                // text.
                li0.category_seen = 0;
				li0.textContent = Html.fromHtml(li0.content).toString();
			}

            // insert group header items (by feed or by date range) before each new group
            if(!InoReaderApp.dataManager.modeSearch &&
                InoReaderApp.settings.GetArticlesGroup() != 0
            ){
                ListIterator<InoFeedArticle> iterator = miafa.listIterator(0);
                while (iterator.hasNext()){
                    InoFeedArticle li0 = iterator.next();

                    // Feed grouping applies only with a non-zero filter and outside single feeds
                    // and the annotated, recently-read and saved-web-pages streams.
                    if(InoReaderApp.settings.GetArticlesGroup() == 1 &&
                        InoReaderApp.settings.GetArticlesFilter() != 0 &&
                        !InoReaderApp.dataManager.item_id.startsWith("feed/") &&
                        !InoReaderApp.dataManager.item_id.endsWith("state/com.google/annotated") &&
                        !InoReaderApp.dataManager.item_id.endsWith("state/com.google/recently-read") &&
                        !InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages")
                    ){

                        // The previous article of this batch is known, so a header goes in only
                        // when the source feed changes.
                        if (li != null) {
                            // li always holds the previous real article, because it is assigned
                            // li0 and never the inserted header.
                            if (li.visual != 1001 && !li.origin_id.equals(li0.origin_id)) {
                                li2 = new InoFeedArticle();
                                li2.visual = 1001;
                                li2.origin_id = li0.origin_id;
                                li2.origin_title = li0.origin_title;
                                li2.timestampUsec = li0.timestampUsec;
                                li2.crawlTimeMsec = li0.crawlTimeMsec;
                                li2.category_seen = li2.category_readed = 1;
                                try {
                                    // The feed icon is taken from the first downloaded
                                    // subscription whose id matches; with no match the header has
                                    // no icon.
                                    for (InoTagSubscription inoTagSubscription : InoReaderApp.dataManager.mDownloadedItems) {
                                        if (li2.origin_id.equals(inoTagSubscription.id)) {
                                            li2.hrefImageUrl = inoTagSubscription.iconUrl;
                                            break;
                                        }
                                    }
                                }catch (Exception e){}
                                // The header replaces the current article and the article is
                                // reinserted right after it; the cursor ends past the article, so
                                // the next call to next() returns the following article rather
                                // than the header.
                                iterator.set(li2);
                                iterator.add(li0);
                            }
                        } else {
                            try {
                                // The first article of a batch is compared with the tail of the
                                // list already shown, so a group that spans two pages gets no
                                // second header. An empty list always starts with a header.
                                if (InoReaderApp.dataManager.mListInoArticles.size() == 0 ||
                                        InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 &&
                                                !InoReaderApp.dataManager.mListInoArticles.lastElement().origin_id.equals(li0.origin_id) ||
                                        InoReaderApp.dataManager.mListInoArticles.lastElement().visual == -101 &&
                                                InoReaderApp.dataManager.mListInoArticles.size() > 1 &&
                                                !InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2).origin_id.equals(li0.origin_id)
                                        ) {
                                    li2 = new InoFeedArticle();
                                    li2.visual = 1001;
                                    li2.origin_id = li0.origin_id;
                                    li2.origin_title = li0.origin_title;
                                    li2.timestampUsec = li0.timestampUsec;
                                    li2.crawlTimeMsec = li0.crawlTimeMsec;
                                    li2.category_seen = li2.category_readed = 1;
                                    try {
                                        for (InoTagSubscription inoTagSubscription : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (li2.origin_id.equals(inoTagSubscription.id)) {
                                                li2.hrefImageUrl = inoTagSubscription.iconUrl;
                                                break;
                                            }
                                        }
                                    }catch (Exception e){}
                                    iterator.set(li2);
                                    iterator.add(li0);
                                }
                            }catch (Exception e){}
                        }
                    }

                    // Date grouping works like feed grouping, but articles are compared by the
                    // range label from getArticleRange, and that label becomes the header title.
                    if(InoReaderApp.settings.GetArticlesGroup() == 2) {
                        if (li != null) {
                            if (li.visual != 1002 && !InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, li).equals(InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, li0))) {
                                li2 = new InoFeedArticle();
                                li2.visual = 1002;
                                li2.title = InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, li0);
                                li2.origin_id = li0.origin_id;
                                li2.origin_title = li0.origin_title;
                                li2.timestampUsec = li0.timestampUsec;
                                li2.crawlTimeMsec = li0.crawlTimeMsec;
                                li2.category_seen = li2.category_readed = 1;
                                try {
                                    for (InoTagSubscription inoTagSubscription : InoReaderApp.dataManager.mDownloadedItems) {
                                        if (li2.origin_id.equals(inoTagSubscription.id)) {
                                            li2.hrefImageUrl = inoTagSubscription.iconUrl;
                                            break;
                                        }
                                    }
                                }catch (Exception e){}
                                iterator.set(li2);
                                iterator.add(li0);
                            }
                        } else {
                            try {
                                // The same rule for the first article of a batch applies here:
                                // compare with the shown tail, and skip an item with visual -101.
                                if (InoReaderApp.dataManager.mListInoArticles.size() == 0 ||
                                        InoReaderApp.dataManager.mListInoArticles.lastElement().visual == 0 &&
                                                !InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, InoReaderApp.dataManager.mListInoArticles.lastElement()).equals(InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, li0)) ||
                                        InoReaderApp.dataManager.mListInoArticles.lastElement().visual == -101 &&
                                                InoReaderApp.dataManager.mListInoArticles.size() > 1 &&
                                                !InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.mListInoArticles.size() - 2)).equals(InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, li0))) {
                                    li2 = new InoFeedArticle();
                                    li2.visual = 1002;
                                    li2.title = InoReaderApp.dataManager.getArticleRange(PageActivity.this.context, li0);
                                    li2.origin_id = li0.origin_id;
                                    li2.origin_title = li0.origin_title;
                                    li2.timestampUsec = li0.timestampUsec;
                                    li2.crawlTimeMsec = li0.crawlTimeMsec;
                                    li2.category_seen = li2.category_readed = 1;
                                    try {
                                        for (InoTagSubscription inoTagSubscription : InoReaderApp.dataManager.mDownloadedItems) {
                                            if (li2.origin_id.equals(inoTagSubscription.id)) {
                                                li2.hrefImageUrl = inoTagSubscription.iconUrl;
                                                break;
                                            }
                                        }
                                    }catch (Exception e){}
                                    iterator.set(li2);
                                    iterator.add(li0);
                                }
                            }catch (Exception e){}
                        }
                    }

                    li = li0;
                }
            }

			return miafa;
		}
		
		protected void onPostExecute(List<InoFeedArticle> reslt) {
			// The task reference is cleared before the cancel check, so that a new load can always
			// be started afterwards.
			giafdb = null;
			
			if (isCancelled())
				return;
			
			// Articles are appended in order after whatever is already shown.
			for(int i = 0; i < reslt.size(); i++){
				InoReaderApp.dataManager.mListInoArticles.add(reslt.get(i));
			}

			// A page shorter than the preload count marks the end of the stream, and no further
			// loads follow.
			if(reslt.size() < InoReaderApp.settings.GetNumberOfArticlesToPreload()){
				Log.i("INOREADER", "==== PAGE DONE 1 ====");
				InoReaderApp.dataManager.mDone = true;
                InoReaderApp.dataManager.continuation = "XXXXXXXXXXXXXXXXXXXX";
                if(InoReaderApp.dataManager.userInfo != null &&
                        InoReaderApp.dataManager.isProfessionalUser() &&
                        InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id) &&
                        InoReaderApp.settings.GetArticlesSortOrder() == 0
                ){
                    // For professional users on an offline item sorted with order 0, the end item
                    // offers to download older articles; in all other cases the no-connection item
                    // is shown.
                    InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_download_older);
                }else{
                    InoReaderApp.dataManager.mListInoArticles.add(InoReaderApp.dataManager.item_no_connection);
                }
			}

			adapter.notifyDataSetChanged();

		    InoReaderApp.dataManager.mContentLoading = false;
			// The offset advances by the size of the result, and that size includes any inserted
			// header items.
			InoReaderApp.dataManager.dbOfset += reslt.size();
			mScrolling = false;
			// The result list is emptied only after its items have been copied into the shared
			// list.
			reslt.clear();

			// The loading overlay is hidden and the pager is shown only after the adapter has been
			// notified.
			fl_load_content.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
		}
	}

    public void onThemeChanged(){

    }

}
