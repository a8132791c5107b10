package com.obroto.inoreader.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.adapters.RecentSearchesAdapter;
import com.obroto.inoreader.customViews.CircleProgressBar;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.UIutils;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener

{
	public View view; 
	public InoListView list_articles;
	public LinearLayout llRecentSearches=null;
	ListView listRecentSearches=null;
	private RecentSearchesAdapter adapterRecentSearches=null;
	ViewGroup headerSearch=null;
	public ArticlesAdapter adapter_articles;

	RelativeLayout topBar;
	TextView		textTitle;
	TextView		textUnreadCount;
	LinearLayout 	llPbOffline;
	CircleProgressBar pbOffline;
	ImageView		imgOffline;
	ImageView		imgSettings;
	LinearLayout	topLine;
	Button			butUpgrade;
	FrameLayout frameSearchBegin;
	RelativeLayout rlSearchScope;
	TextView	viewNewArticles;
	
	/**
	 * Re-applies the current theme to every view this fragment owns by reading each palette array
	 * at Colors.currentTheme. All fields used here without a null check must already be bound, so
	 * this can only run after the view hierarchy is set up.
	 */
	void setTheme()
	{
		view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		setupTopView();
		list_articles.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

		// Rows take their colors when they are bound, so the adapter has to rebind them for the
		// new theme to show.
		adapter_articles.notifyDataSetChanged();

        llRecentSearches.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Button btnFilter=(Button)llRecentSearches.findViewById(R.id.button_search_filter);
        btnFilter.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        TextView tv=(TextView)llRecentSearches.findViewById(R.id.text_search_filter);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tv=(TextView)llRecentSearches.findViewById(R.id.text_recent_search);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        llRecentSearches.findViewById(R.id.ll_recent_searches_divider).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        // The recent-searches rows are themed in the same way and need the same rebind.
        adapterRecentSearches.notifyDataSetChanged();


        // The search header may not exist, so it is styled only when present.
        if (headerSearch!=null) {
        	headerSearch.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        	TextView tvResultsIn=(TextView)headerSearch.findViewById(R.id.tv_title_resultsin);
        	tvResultsIn.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        }
		// The color is stored on the list as well as applied now, so the list keeps the value and
		// not only the current scrollbar.
		list_articles.scrollBarColor=Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme];
		Colors.setScrollBarColor(list_articles, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

		Colors.setShape(viewNewArticles, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(50));
		// The text is white in every theme; only the 50 dp rounded background follows the theme.
		viewNewArticles.setTextColor(Color.WHITE);
		
		topLine.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		topBar.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		textTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		textUnreadCount.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		pbOffline.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
		pbOffline.setTrackColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		llPbOffline.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
		imgOffline.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		imgSettings.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		frameSearchBegin.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		TextView tv1=(TextView)frameSearchBegin.findViewById(R.id.tv_time_to_search);
		tv1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		tv1=(TextView)frameSearchBegin.findViewById(R.id.tv_search_for);
		tv1.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		
		// The upgrade button may not exist. When it does, each call gives it a new rounded 5 dp
		// background, so no drawable is shared between calls.
		if (butUpgrade!=null)
		{
			GradientDrawable border = new GradientDrawable();
			border.setColor(Colors.CONTENT_GREEN_COLOR[Colors.currentTheme]);
			border.setCornerRadius(UIutils.dp2px(5));
			butUpgrade.setBackground(border);
			butUpgrade.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
		}
		
		updateHeaders(false);
		if (rlSearchScope!=null)
			rlSearchScope.setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
		if (listRecentSearches!=null)
			listRecentSearches.setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
			
		styleScopeButtons(false);
		setScopeColors();
		setBarTitle(true);
		// The options menu is rebuilt so its items are drawn again. getActivity() returns null if
		// the fragment is detached, so this call needs an attached fragment.
		getActivity().invalidateOptionsMenu();
	}

}
