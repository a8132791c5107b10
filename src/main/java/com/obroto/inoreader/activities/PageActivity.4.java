package com.obroto.inoreader.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.dialogs.SummarizeDialog;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.highlighters.EditHighlighterDialog;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.util.Map;

/**
 * Activity which hosts the ViewPager of article pages (ContentFragment)
 *
 */
public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {

	public RelativeLayout buttonBar;
	FrameLayout fl_load_content;
	LinearLayout llNavigationArrows;
	public Map<Integer, ContentFragment> mPageReferenceMap;
	SummarizeDialog summarizeDialog;
	public ViewPager pager = null;
	int pagerPreviousItem = -1;
	EditHighlighterDialog ehd = null;

	/*
	Slide the button bar in from the bottom
	 */
	public void showButtonBar() {
		Log.i("INOREADER","showButtonBar");
		if(pager==null)
			return;


		// The bar is hidden when the pager index has no matching article, for example while the
		// list is empty or has shrunk under the pager.
		if (pager.getCurrentItem() < 0 || pager.getCurrentItem() >= InoReaderApp.dataManager.mListInoArticles.size()) {
			buttonBar.setVisibility(View.GONE);
			return;
		}

		// Articles with a negative visual value never show the button bar.
		if (InoReaderApp.dataManager.mListInoArticles.get(pager.getCurrentItem()).visual < 0) {
			buttonBar.setVisibility(View.GONE);
			return;
		}

		// Return early if the bar is already resting at the bottom edge, or if an animation is
		// still running (its tag is non-null). This keeps repeated calls from restarting the
		// slide.
		if (buttonBar.getVisibility() == View.VISIBLE && (buttonBar.getY() == ((View) buttonBar.getParent()).getHeight() - buttonBar.getHeight() || buttonBar.getTag() != null))
			return;

		// The bar height is read once here, so it must already be laid out. A bar with zero height
		// would slide by 0 and simply fade in.
		final float buttonBarHeight = buttonBar.getHeight();
		final float parentHeight = ((View) buttonBar.getParent()).getHeight();

		buttonBar.setVisibility(View.VISIBLE);

		// Start fully below the parent's bottom edge before making the slide visible.
		buttonBar.setY(parentHeight);
		// A non-null tag marks an animation in progress. Both showButtonBar and hideButtonBar
		// check it, so the two cannot overlap.
		buttonBar.setTag("1");
		ValueAnimator va1 = ValueAnimator.ofInt(0, 100).setDuration(300);
		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				float aplha = value.intValue() / 100f;

				// The parent height is re-read on every frame so the bar stays attached to the
				// bottom if the parent resizes during the slide. Example: parent 2000, bar 150,
				// value 40 gives y = 2000 - 60 = 1940.
				float parentHeight = ((View) buttonBar.getParent()).getHeight();

				buttonBar.setY(parentHeight - (buttonBarHeight * aplha));
				buttonBar.setAlpha(aplha);

				// The last frame clears the busy tag and tells toasts to sit above the bar.
				if(value.intValue()==100) {
					buttonBar.setTag(null);
					InoReaderApp.dataManager.toastAddTop = buttonBar.getHeight();
				}
			}
		});
		va1.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			// End and cancel both snap to the final resting state. An interrupted slide still
			// leaves the bar fully visible, correctly placed and no longer marked busy.
			@Override
			public void onAnimationEnd(Animator animation) {
				buttonBar.setAlpha(1f);
				buttonBar.setY(((View) buttonBar.getParent()).getHeight() - buttonBar.getHeight());
				buttonBar.setTag(null);
				// toastAddTop tracks the bar's height while it is shown and is 0 while it is
				// hidden.
				InoReaderApp.dataManager.toastAddTop = buttonBar.getHeight();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				buttonBar.setAlpha(1f);
				buttonBar.setY(((View) buttonBar.getParent()).getHeight() - buttonBar.getHeight());
				buttonBar.setTag(null);
				InoReaderApp.dataManager.toastAddTop = buttonBar.getHeight();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		final AnimatorSet set = new AnimatorSet();
		set.play(va1);
		set.setInterpolator(new DecelerateInterpolator());
		set.start();
	}

	/**
	 * Slides the button bar down out of view and fades it out, mirroring showButtonBar.
	 */
	public void hideButtonBar() {
		Log.i("INOREADER","hideButtonBar");
		// Nothing is animated if the bar is already gone or another animation owns it, but toasts
		// still stop reserving space for it.
		if(buttonBar.getVisibility()==View.GONE || buttonBar.getTag()!=null) {
			InoReaderApp.dataManager.toastAddTop = 0;
			return;
		}

		// The toast offset is cleared at once, not when the slide finishes, so new toasts are not
		// placed above a bar that is leaving.
		InoReaderApp.dataManager.toastAddTop = 0;
		final float buttonBarHeight = buttonBar.getHeight();
		final float parentHeight = ((View) buttonBar.getParent()).getHeight();

		buttonBar.setVisibility(View.VISIBLE);

		// Start from the resting position. Unlike the show path, the parent height is captured
		// once here.
		buttonBar.setY(parentHeight - buttonBarHeight);
		buttonBar.setTag("1");
		ValueAnimator va1 = ValueAnimator.ofInt(100, 0).setDuration(300);
		va1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				float aplha = value.intValue() / 100f;


				buttonBar.setY(parentHeight - (buttonBarHeight * aplha));
				buttonBar.setAlpha(aplha);
				// Reaching 0 hides the bar and frees it before the end callback runs. The end
				// callback repeats this so a cancelled slide ends the same way.
				if (value.intValue() == 0) {
					buttonBar.setVisibility(View.GONE);
					buttonBar.setTag(null);
				}
			}
		});
		va1.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Park the bar below the parent so the next showButtonBar starts from the same
				// place.
				buttonBar.setY(((View) buttonBar.getParent()).getHeight());
				buttonBar.setVisibility(View.GONE);
				buttonBar.setTag(null);

			}

			@Override
			public void onAnimationCancel(Animator animation) {
				buttonBar.setY(((View) buttonBar.getParent()).getHeight());
				buttonBar.setVisibility(View.GONE);
				buttonBar.setTag(null);

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		final AnimatorSet set = new AnimatorSet();
		set.play(va1);
		set.setInterpolator(new DecelerateInterpolator());
		set.start();
	}

	/**
	 * Orientation changes are handled here without recreating the activity, so the views keep
	 * their state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.i("INOREADER","=== PageActivity onConfigurationChanged");
		setOrientation(newConfig.orientation);

		// let the summarize dialog adapt to the new orientation
		InoReaderApp.mainHandler.post(new Runnable() {
			public void run() {
				try {
					if (summarizeDialog != null) {
						summarizeDialog.setOrientation();
					}
				}
				catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * On tablets the navigation arrows appear only in landscape. On phones they are always hidden.
	 */
	void setOrientation(int ori) {
		Log.i("INOREADER","setOrientation: "+ori);
		if(llNavigationArrows!=null) {
			if (InoReaderApp.isTablet) {
				if (ori == Configuration.ORIENTATION_PORTRAIT)
					llNavigationArrows.setVisibility(View.GONE);
				else
					llNavigationArrows.setVisibility(View.VISIBLE);
			} else
				llNavigationArrows.setVisibility(View.GONE);
		}
		if(buttonBar!=null) {
			// Posted so showButtonBar runs after the new layout, when the bar and parent heights
			// are valid.
			buttonBar.post(new Runnable() {
				@Override
				public void run() {
					showButtonBar();
				}
			});
		}
		if(ehd!=null) {
			// The highlighter dialog's buttons are refreshed 250 ms later, giving the rotated
			// layout time to settle.
			InoReaderApp.mainHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					ehd.updateButtons();
				}
			}, 250);
		}
	}



	/**
	 * Tapping the action bar smoothly scrolls the current article's WebView back to the top over
	 * 400 ms.
	 */
	@Override
	public void onActionBarTap() {
		if(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx)==null || mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent==null)
			return;

		ObjectAnimator animation = ObjectAnimator.ofInt(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent, "scrollY",  mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.getScrollY(), 0);
		animation.setDuration(400);
		animation.start();
	}

	/**
	 * Returns true for every key it recognises, on both down and up events, so the key is consumed
	 * even when no action runs. Returns false when keyboard shortcuts are turned off, so keys
	 * reach normal handling.
	 */
	@Override
	public boolean keyDispatched(KeyEvent event) {
		if(!InoReaderApp.settings.GetKeyboardShortcuts())
			return false;
		
		int keyCode = event.getKeyCode();
		int action = event.getAction();

		// Space acts on ACTION_UP, while the other shortcuts act on ACTION_DOWN.
		if(keyCode == KeyEvent.KEYCODE_SPACE)
		{
			// scroll the page, or move to the next/previous article at its end
				
			if(action == KeyEvent.ACTION_UP && mPageReferenceMap!=null && InoReaderApp.dataManager.mListInoArticles.size()>0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent != null) {
				// Shift+Space pages upward and plain Space pages downward.
				if(event.isShiftPressed()) {
					if(mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.canScrollVertically(-1)) {
						WebView htmlContent = mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent;
						// Each step moves one screen height minus 60 dp, so some lines stay
						// visible across pages. Example: a 1600 px view at 3x density moves 1600 -
						// 180 = 1420 px.
						ObjectAnimator animation = ObjectAnimator.ofInt(htmlContent, "scrollY", htmlContent.getScrollY(), htmlContent.getScrollY()-htmlContent.getHeight()+UIutils.dp2px(60));
						animation.setDuration(250).start();
					}
					else {
						// At the top of the page Shift+Space goes to the previous article. On the
						// first article it can move on to the next unread section and leave this
						// screen.
						if (InoReaderApp.dataManager.article_idx > 0) {
							InoReaderApp.dataManager.article_idx--;
							// pagerPreviousItem is set to the new index before setActivePage. This
							// happens every time the index is changed from the keyboard.
							pagerPreviousItem = InoReaderApp.dataManager.article_idx;
							setActivePage(InoReaderApp.dataManager.article_idx, true);
						} else if (InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.mDone) {
							// move on to the next unread section
							if (InoReaderApp.dataManager.setupNextUnreadSection()) {
								onKeyUp(KeyEvent.KEYCODE_BACK, null);
							}
						}
					}
				}
				else {
					if (mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.canScrollVertically(1)) {
						WebView htmlContent = mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent;
						ObjectAnimator animation = ObjectAnimator.ofInt(htmlContent, "scrollY", htmlContent.getScrollY(), htmlContent.getScrollY() + htmlContent.getHeight() - UIutils.dp2px(60));
						animation.setDuration(250).start();
					} else {
						// At the bottom of the page Space goes to the next article. On the last
						// article it can switch sections, like the Shift case.
						if (InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() - 1) {
							InoReaderApp.dataManager.article_idx++;
							pagerPreviousItem = InoReaderApp.dataManager.article_idx;
							setActivePage(InoReaderApp.dataManager.article_idx, true);
						} else if (InoReaderApp.dataManager.isLogged() && InoReaderApp.dataManager.mDone) {
							// move on to the next unread section
							if (InoReaderApp.dataManager.setupNextUnreadSection()) {
								onKeyUp(KeyEvent.KEYCODE_BACK, null);
							}
						}
					}
				}
			}
			return true;

		} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			// The arrow keys scroll 20 px per press, and only if the WebView can still move that
			// way.
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.mListInoArticles.size()>0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx)!=null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent!=null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.canScrollVertically(-1)) {
				WebView htmlContent = mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent;
				ObjectAnimator animation = ObjectAnimator.ofInt(htmlContent, "scrollY", htmlContent.getScrollY(), htmlContent.getScrollY() - 20);
				animation.setDuration(250).start();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.mListInoArticles.size()>0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx)!=null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent!=null && mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent.canScrollVertically(1)) {
				WebView htmlContent = mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent;
				ObjectAnimator animation = ObjectAnimator.ofInt(htmlContent, "scrollY", htmlContent.getScrollY(), htmlContent.getScrollY() + 20);
				animation.setDuration(250).start();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_J)
		{
			Log.i("INOREADER", "ArrowDown ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			// Right or J goes to the next article. Nothing happens on the last article.
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()-1) {
				InoReaderApp.dataManager.article_idx++;
				pagerPreviousItem = InoReaderApp.dataManager.article_idx;
				setActivePage(InoReaderApp.dataManager.article_idx, true);
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_K)
		{
			Log.i("INOREADER","ArrowUp ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			// Left or K goes to the previous article. Nothing happens on the first article.
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx > 0) {
				InoReaderApp.dataManager.article_idx--;
				pagerPreviousItem = InoReaderApp.dataManager.article_idx;
				setActivePage(InoReaderApp.dataManager.article_idx, true);
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_ENTER)
		{
			Log.i("INOREADER","Enter ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				// Enter closes the article view through the same path as the Back key.
				onKeyUp(KeyEvent.KEYCODE_BACK, null);
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_M)
		{
			Log.i("INOREADER","M ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				readPress();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_F)
		{
			Log.i("INOREADER","F ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				starPress();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_T)
		{
			Log.i("INOREADER","T ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				tagPress();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_W)
		{
			Log.i("INOREADER","T ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				// The loading view replaces the pager before the readability content is requested.
				fl_load_content.setVisibility(View.VISIBLE);
				pager.setVisibility(View.GONE);
				loadFromReadability();
			}
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_V)
		{
			Log.i("INOREADER","V ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				// start activity and pass it the link
				Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
				// The canonical link is passed to the in-app browser under the "link" extra.
				intent.putExtra("link", InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
				startActivity(intent);
				overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_B){
			Log.i("INOREADER","B ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				// open the link in an external browser
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical)));
					overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
				}
				catch(Exception e) {
					Log.e("INOREADER","shouldOverrideUrlLoading EXCEPTION: "+e.toString());
				}
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_Y){
			Log.i("INOREADER","Y ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				InoReaderApp.dataManager.SendToPocket(this);
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_I){
			Log.i("INOREADER","I ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				InoReaderApp.dataManager.SendToInstapaper(this);
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_Z){
			Log.i("INOREADER","Z ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				InoReaderApp.dataManager.SendToEvernote(this);
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_E){
			Log.i("INOREADER","E ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				InoReaderApp.dataManager.SendToMail(this);
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_L){
			Log.i("INOREADER","L ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				LikeArticle();
			}
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_S){
			Log.i("INOREADER","S ArtIdx["+InoReaderApp.dataManager.mListInoArticles.size()+"]:"+InoReaderApp.dataManager.article_idx);
			if(action == KeyEvent.ACTION_DOWN && InoReaderApp.dataManager.article_idx>=0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size())
			{
				BroadcastArticle();
			}
			return true;
		}
		
		return false;
	}
}
