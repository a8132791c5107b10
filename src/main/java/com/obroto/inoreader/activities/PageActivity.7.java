package com.obroto.inoreader.activities;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderApp$$ExternalSyntheticApiModelOutline0;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;

/**
 * Article pager screen that also offers a bottom-sheet action menu and a dialog for adjusting text
 * metrics.
 */
public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {
	public Activity context = null;
	public FragmentStatePagerAdapter adapter = null;
	/**
	 * All four metrics are read once, when the activity is constructed, from the text-size setting
	 * at that moment; later changes to the setting are not seen unless OpenTstDlg writes them
	 * back.
	 */
	int sizeTitle = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).sizeTitle;
	int sizeSubtitle = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).sizeSubtitle;
	int sizeBody = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).sizeBody;
	float lineHeight = InoReaderApp.dataManager.fontSizes.get(InoReaderApp.settings.GetTextSize()).lineHeight;
	/**
	 * Opens a bottom sheet with the four text metrics prefilled; on dismiss the edited values
	 * replace the fields and the pages redraw.
	 */
	void OpenTstDlg() {

		final Dialog dlgMenu = new Dialog(PageActivity.this, R.style.full_screen_dialog);
		dlgMenu.getWindow().setDimAmount(0.5f);
		dlgMenu.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
		dlgMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgMenu.setContentView(R.layout.dialog_test_input);
		dlgMenu.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		LinearLayout wrap = (LinearLayout)dlgMenu.findViewById(R.id.ll_wrap_test_input);
		wrap.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);
		((LinearLayout)dlgMenu.findViewById(R.id.ll_qs_divider_1)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		((LinearLayout)dlgMenu.findViewById(R.id.ll_qs_divider_2)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		((LinearLayout)dlgMenu.findViewById(R.id.ll_qs_divider_3)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		((LinearLayout)dlgMenu.findViewById(R.id.ll_qs_divider_4)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		((TextView)dlgMenu.findViewById(R.id.txt_title)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView)dlgMenu.findViewById(R.id.txt_subtitle)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView)dlgMenu.findViewById(R.id.txt_body)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView)dlgMenu.findViewById(R.id.txt_line_height)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((EditText)dlgMenu.findViewById(R.id.et_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((EditText)dlgMenu.findViewById(R.id.et_subtitle)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((EditText)dlgMenu.findViewById(R.id.et_body)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((EditText)dlgMenu.findViewById(R.id.et_line_height)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		((EditText)dlgMenu.findViewById(R.id.et_title)).setText(Integer.toString(sizeTitle));
		((EditText)dlgMenu.findViewById(R.id.et_subtitle)).setText(Integer.toString(sizeSubtitle));
		((EditText)dlgMenu.findViewById(R.id.et_body)).setText(Integer.toString(sizeBody));
		((EditText)dlgMenu.findViewById(R.id.et_line_height)).setText(Float.toString(lineHeight));
		RelativeLayout rl_title = dlgMenu.findViewById(R.id.rl_title);
		RelativeLayout rl_subtitle = dlgMenu.findViewById(R.id.rl_subtitle);
		RelativeLayout rl_body = dlgMenu.findViewById(R.id.rl_body);
		RelativeLayout rl_line_height = dlgMenu.findViewById(R.id.rl_line_height);
		rl_title.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		rl_subtitle.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		rl_body.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		rl_line_height.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		// Values are read back on any dismissal, including back press or tap outside, so there is
		// no cancel path that keeps the old numbers.
		dlgMenu.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Integer.parseInt throws NumberFormatException on an empty or non-numeric field,
				// and it runs inside the dismiss callback, so a cleared box fails here rather than
				// in the dialog.
				sizeTitle = Integer.parseInt(((EditText)dlgMenu.findViewById(R.id.et_title)).getText().toString());
				sizeSubtitle = Integer.parseInt(((EditText)dlgMenu.findViewById(R.id.et_subtitle)).getText().toString());
				sizeBody = Integer.parseInt(((EditText)dlgMenu.findViewById(R.id.et_body)).getText().toString());
				// Accepts decimal text such as "1.5"; the seeded value was written with
				// Float.toString, so an untouched field always parses back.
				lineHeight = Float.parseFloat(((EditText)dlgMenu.findViewById(R.id.et_line_height)).getText().toString());
				// Refreshes the pager so pages pick up the edited sizes; adapter must be assigned
				// before the dialog is dismissed.
				adapter.notifyDataSetChanged();
			}
		});
		dlgMenu.show();
	}


	/**
	 * Builds the bottom "more" menu for the current article, themed from the current colour set,
	 * with broadcast, discussion and upvote actions that close the menu after running.
	 */
	public void openMoreMenu(){
		// The helper is invoked only above API 24 (N); on N and below it is skipped and the dialog
		// is still built.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			InoReaderApp$$ExternalSyntheticApiModelOutline0.m(this);
		}
		// Uses the context field, not this; it must be set before this method runs or the Dialog
		// has no valid context.
		final Dialog dialogMore = new Dialog(context, R.style.full_screen_dialog);
		dialogMore.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
		dialogMore.getWindow().setDimAmount((float) 0.5);
		dialogMore.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogMore.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		dialogMore.setContentView(R.layout.more_menu);

		// The dialog is shown before its views are looked up and styled; all lookups below go
		// through dialogMore.
		dialogMore.show();
		LinearLayout rlMain = dialogMore.findViewById(R.id.ll_menu_wrapper);
		rlMain.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		LinearLayout ll_broadcast = (LinearLayout) dialogMore.findViewById(R.id.ll_broadcast);
		LinearLayout ll_discussion = (LinearLayout) dialogMore.findViewById(R.id.ll_discussion);
		LinearLayout ll_upvote = (LinearLayout) dialogMore.findViewById(R.id.ll_upvote);
		// Pressed-state tint is the top-bar colour at 10% alpha, identical for all three rows.
		Colors.setColorSelector(ll_broadcast, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f));
		Colors.setColorSelector(ll_discussion, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f));
		Colors.setColorSelector(ll_upvote, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f));
		ImageView close = (ImageView) dialogMore.findViewById(R.id.more_close_ico);
		close.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		TextView tv = (TextView) dialogMore.findViewById(R.id.tv_more_options);

		tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) dialogMore.findViewById(R.id.tv_broadcast)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) dialogMore.findViewById(R.id.tv_discussion)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) dialogMore.findViewById(R.id.tv_discussion_count)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) dialogMore.findViewById(R.id.tv_upvote)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) dialogMore.findViewById(R.id.tv_upvote_count)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((LinearLayout)dialogMore.findViewById(R.id.ll_separator)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		// Tablets get a fixed 16 sp header size; on phones the layout's size is kept.
		if(InoReaderApp.isTablet)
			tv.setTextSize(16f);
		// Every flag and count below reads the article at article_idx; that index must be within
		// mListInoArticles or get() throws.
		if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_broadcasted != 0) {
			ImageView broadcast = (ImageView) dialogMore.findViewById(R.id.broadcast_ico);
			// A nonzero category_broadcasted picks the "broadcasted" icon and label, zero picks
			// the plain ones; both branches set both, so the dialog never keeps layout defaults.
			broadcast.setImageDrawable(getResources().getDrawable(R.drawable.ud_broadcasted));
			tv = (TextView) dialogMore.findViewById(R.id.tv_broadcast);
			tv.setText(getResources().getString(R.string.social_broadcasted_button));
		}
		else {
			ImageView broadcast = (ImageView) dialogMore.findViewById(R.id.broadcast_ico);
			broadcast.setImageDrawable(getResources().getDrawable(R.drawable.ud_broadcast));
			tv = (TextView) dialogMore.findViewById(R.id.tv_broadcast);
			tv.setText(getResources().getString(R.string.social_broadcast_button));
		}
		if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_liked != 0) {
			ImageView like = (ImageView) dialogMore.findViewById(R.id.upvote_ico);
			like.setImageDrawable(getResources().getDrawable(R.drawable.ud_upvoted));
			tv = (TextView) dialogMore.findViewById(R.id.tv_upvote);
			tv.setText(getResources().getString(R.string.social_liked_button));
		}
		else {
			ImageView like = (ImageView) dialogMore.findViewById(R.id.upvote_ico);
			like.setImageDrawable(getResources().getDrawable(R.drawable.ud_upvote));
			tv = (TextView) dialogMore.findViewById(R.id.tv_upvote);
			tv.setText(getResources().getString(R.string.social_like_button));
		}
		// The count bubble appears only for a positive likesCount; zero or a negative value hides
		// it with GONE so it takes no space.
		if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).likesCount > 0) {
			((TextView) dialogMore.findViewById(R.id.tv_upvote_count)).setVisibility(View.VISIBLE);
			((TextView) dialogMore.findViewById(R.id.tv_upvote_count)).setText("" + InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).likesCount);
			GradientDrawable backgroundBubble = new GradientDrawable();
			backgroundBubble.setShape(GradientDrawable.OVAL);
			backgroundBubble.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
			// One density-independent pixel in device pixels, truncated to int: density 2.75 gives
			// a 2 px stroke, density 0.75 gives 0, that is no outline.
			int strokeWidth = (int) (1 * getResources().getDisplayMetrics().density);
			backgroundBubble.setStroke(strokeWidth, Colors.SEPARATOR_COLOR[Colors.currentTheme]);
			((TextView) dialogMore.findViewById(R.id.tv_upvote_count)).setBackground(backgroundBubble);
		}
		else
			((TextView) dialogMore.findViewById(R.id.tv_upvote_count)).setVisibility(View.GONE);

		if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).commentsCount > 0) {
			((TextView) dialogMore.findViewById(R.id.tv_discussion_count)).setVisibility(View.VISIBLE);
			((TextView) dialogMore.findViewById(R.id.tv_discussion_count)).setText("" + InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).commentsCount);
			GradientDrawable backgroundBubble = new GradientDrawable();
			backgroundBubble.setShape(GradientDrawable.OVAL);
			backgroundBubble.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
			int strokeWidth = (int) (1 * getResources().getDisplayMetrics().density);
			backgroundBubble.setStroke(strokeWidth, Colors.SEPARATOR_COLOR[Colors.currentTheme]);
			((TextView) dialogMore.findViewById(R.id.tv_discussion_count)).setBackground(backgroundBubble);
		}
		else
			((TextView) dialogMore.findViewById(R.id.tv_discussion_count)).setVisibility(View.GONE);

		((LinearLayout) dialogMore.findViewById(R.id.ll_title)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogMore.dismiss();
			}
		});

		ll_broadcast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The action runs before the dismiss, so it still sees the menu open and the same
				// article_idx.
				BroadcastArticle();
				dialogMore.dismiss();
			}
		});
		ll_discussion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				discussionPress();
				dialogMore.dismiss();
			}
		});
		ll_upvote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LikeArticle();
				dialogMore.dismiss();
			}
		});
	}
}
