package com.obroto.inoreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderApp$$ExternalSyntheticApiModelOutline0;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.CategoriesChild;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.userlanding.UserSignInActivity;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageActivity extends AppCompatActivity implements KeyListener, AppActionListener {

	TextView title;

	Button barButtonStar;
	Button barButtonRead;

	CategoriesChild  subscription;

    public Activity context = null;

	void starPress() {
		InoReaderApp.trackEvent(context,
				InoReaderApp.dataManager.category_event_phone,
				InoReaderApp.dataManager.button_press, "Favorites(Page Fragment)", 1L);
		try {
			// With zero or one article the index is forced to 0. With zero articles the get below
			// throws, and the empty catch makes the press do nothing.
			if (InoReaderApp.dataManager.mListInoArticles.size() <= 1) {
				InoReaderApp.dataManager.article_idx = 0;
			}

			final InoFeedArticle art = InoReaderApp.dataManager.mListInoArticles
					.get(InoReaderApp.dataManager.article_idx);
			if (art.category_fav != 0) {
				Drawable previousDrawable = getResources().getDrawable(
						R.drawable.ud_article_bottom_save_for_later_empty);
				previousDrawable.mutate().setColorFilter(
						Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme],
						PorterDuff.Mode.SRC_IN);
				barButtonStar.setCompoundDrawablesWithIntrinsicBounds(null,
						previousDrawable, null, null);
			} else {
				Drawable previousDrawable = getResources().getDrawable(
						R.drawable.ud_save_for_later_black);
				previousDrawable.mutate().setColorFilter(Colors.INOSTAR_COLOR[Colors.currentTheme],
                        PorterDuff.Mode.SRC_IN);
				barButtonStar.setCompoundDrawablesWithIntrinsicBounds(null,
						previousDrawable, null, null);
			}

			// The local flag is flipped after the icon is chosen, so the icon set above reflects
			// the state before the toggle. The "a" or "r" action and the starred count below both
			// read the new value.
			art.category_fav = art.category_fav == 0 ? 1 : 0;

			// Adds 1 to the starred count when the article becomes starred and subtracts 1 when it
			// is unstarred.
			InoReaderApp.dataManager.incDecStarred((art.category_fav == 0) ? -1
					: 1);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new NameValuePair(
					(art.category_fav == 0) ? "r" : "a",
					"user/-/state/com.google/starred"));
			nameValuePairs.add(new NameValuePair("i", Long
					.toString(art.id)));
			MessageToServer.SendEditTagToServer(nameValuePairs, "",
					InoReaderApp.dataManager.article_idx);

			// The starred article is fetched for offline reading only when an offline item for
			// starred exists and the article has just been starred. Unstarring never starts a
			// download.
			final InoOfflineItem offlineReadLater =
					InoReaderApp.dataManager.
							getOfflineItem("state/com.google/starred");
			if (offlineReadLater != null && art.category_fav != 0) {
				Thread downloader = new Thread(
						new Runnable() {
							@Override
							public void run() {
								// Bits 8 and 4 of the offline item's flags are passed on as two
								// separate booleans. The call runs on its own thread so the UI
								// thread does not wait for the download.
								boolean result = InoReaderApp.dataManager.
										DownloadOfflineArticle(art,
												(offlineReadLater.flags &
														8) != 0,
												(offlineReadLater.flags &
														4) != 0);
								if (result) {
									// The posted runnable is empty, so a successful download
									// triggers no UI update.
									InoReaderApp.mainHandler.post(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
							}
						}
				);
				downloader.start();
			}
		} catch (Exception e) {
		}
	}

	void discussionPress() {
		Intent intent = new Intent(getApplicationContext(),
				CommentsActivity.class);
		startActivity(intent);
	}

	void readPress() {
		InoReaderApp.trackEvent(context,
				InoReaderApp.dataManager.category_event_phone,
				InoReaderApp.dataManager.button_press,
				"Mark unread(Page Fragment)", 1L);
		try {
			// Out-of-range indexes return early here, unlike starPress, which clamps only when the
			// list has at most one article.
			if (InoReaderApp.dataManager.article_idx < 0
					|| InoReaderApp.dataManager.article_idx >= InoReaderApp.dataManager.mListInoArticles.size())
				return;

			if (InoReaderApp.dataManager.mListInoArticles
					.get(InoReaderApp.dataManager.article_idx).category_readed != 0) {
				Drawable previousDrawable = getResources().getDrawable(
						R.drawable.ud_mark_unread_black);
				previousDrawable.mutate().setColorFilter(
						Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme],
						PorterDuff.Mode.SRC_IN);
				barButtonRead.setCompoundDrawablesWithIntrinsicBounds(null,
						previousDrawable, null, null);
			} else {
				Drawable previousDrawable = getResources().getDrawable(
						R.drawable.ud_article_bottom_mark_read);
				previousDrawable.mutate().setColorFilter(
						Colors.NAVTAB_ACTIVE_COLOR[Colors.currentTheme],
						PorterDuff.Mode.SRC_IN);
				barButtonRead.setCompoundDrawablesWithIntrinsicBounds(null,
						previousDrawable, null, null);
			}
			// markedAsUnread becomes true only when a read article is switched back to unread. It
			// must be set before category_readed flips, because it tests the old value.
			if (InoReaderApp.dataManager.mListInoArticles
					.get(InoReaderApp.dataManager.article_idx).category_readed == 0) {
				InoReaderApp.dataManager.mListInoArticles
						.get(InoReaderApp.dataManager.article_idx).markedAsUnread = false;
			} else {
				InoReaderApp.dataManager.mListInoArticles
						.get(InoReaderApp.dataManager.article_idx).markedAsUnread = true;
			}
			InoReaderApp.dataManager.mListInoArticles
					.get(InoReaderApp.dataManager.article_idx).category_readed = (InoReaderApp.dataManager.mListInoArticles
					.get(InoReaderApp.dataManager.article_idx).category_readed == 0) ? 1
					: 0;

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new NameValuePair(
					(InoReaderApp.dataManager.mListInoArticles
							.get(InoReaderApp.dataManager.article_idx).category_readed == 0) ? "r"
							: "a", "user/-/state/com.google/read"));
			nameValuePairs
					.add(new NameValuePair(
							"i",
							Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));
			MessageToServer.SendEditTagToServer(nameValuePairs, "",
					InoReaderApp.dataManager.article_idx);

			// Unread counters move opposite to the new read state: marking read decrements them
			// and marking unread increments them. This runs after the request so both use the same
			// new value.
			if (InoReaderApp.dataManager.mListInoArticles
					.get(InoReaderApp.dataManager.article_idx).category_readed != 0) {
				InoReaderApp.dataManager.decrementUnreadCounters(InoReaderApp.dataManager.article_idx);
			} else {
				InoReaderApp.dataManager.incrementUnreadCounters(InoReaderApp.dataManager.article_idx);
			}

			ShowUnreadValue();
		} catch (Exception e) {
			Log.e("INOREADER", "readPress exception: " + e.toString());
		}
	}

	void tagPress() {
		if (InoReaderApp.dataManager.mListInoArticles.size() <= 1)
			InoReaderApp.dataManager.article_idx = 0;

		InoReaderApp.trackEvent(context,
				InoReaderApp.dataManager.category_event_tablet,
				InoReaderApp.dataManager.button_press, "Tag(Page Fragment)",
				1L);
		// Only downloaded items whose type is "tag" and whose id contains "/label/" are offered.
		// Each is pre-selected when the current article already has a category with the same id.
		final ArrayList<InoCategory> tags = new ArrayList<InoCategory>();
		tags.clear();
		for (int i = 0; i < InoReaderApp.dataManager.mDownloadedItems.size(); i++) {
			if (InoReaderApp.dataManager.mDownloadedItems.get(i).id
					.contains("/label/")
					&& InoReaderApp.dataManager.mDownloadedItems.get(i).type
					.equals("tag")) {
				InoCategory cat = new InoCategory();
				cat.id = InoReaderApp.dataManager.mDownloadedItems.get(i).id;
				cat.label = InoReaderApp.dataManager.mDownloadedItems.get(i).title;
				cat.unread_count = InoReaderApp.dataManager.mDownloadedItems
						.get(i).unread_cnt;

				boolean found = false;
				if (InoReaderApp.dataManager.article_idx >= 0
						&& InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles
						.size()) {
					for (InoCategory inoCategory : InoReaderApp.dataManager.mListInoArticles
							.get(InoReaderApp.dataManager.article_idx).inoCategories) {
						if (inoCategory.id.equals(cat.id)) {
							found = true;
							break;
						}
					}
				}
				cat.selected = found;
				tags.add(cat);
			}
		}
		// Tags are sorted by label, ignoring case, so "apple" and "Banana" list alphabetically. A
		// null label would throw here.
		Collections.sort(tags, new Comparator<InoCategory>() {
			public int compare(InoCategory one, InoCategory other) {
				return one.label.compareToIgnoreCase(other.label);
			}
		});

		if (Build.VERSION.SDK_INT > 24)
			InoReaderApp$$ExternalSyntheticApiModelOutline0.m(this);

		final Dialog dialogItems = new Dialog(context,
				R.style.full_screen_dialog);
		dialogItems.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
		dialogItems.getWindow().setDimAmount(0.5f);
		dialogItems.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogItems.setContentView(R.layout.items_menu);
		// The window attributes are copied and replaced after show() so the full-screen,
		// bottom-aligned size applies to the live window.
		dialogItems.show();
		WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
		wmlp.copyFrom(dialogItems.getWindow().getAttributes());
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.gravity = Gravity.BOTTOM;
		dialogItems.getWindow().setAttributes(wmlp);
		
		
        ((LinearLayout)dialogItems.findViewById(R.id.ll_menu_wrapper)).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ((ImageView)dialogItems.findViewById(R.id.items_close_ico)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)dialogItems.findViewById(R.id.title_main_text)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)dialogItems.findViewById(R.id.title_sub_text)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        if (InoReaderApp.isTablet) {
            ((TextView)dialogItems.findViewById(R.id.title_main_text)).setTextSize(16);
            ((TextView)dialogItems.findViewById(R.id.title_sub_text)).setTextSize(11);
        }
        ((LinearLayout)dialogItems.findViewById(R.id.ll_separator)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        TextView title = (TextView)dialogItems.findViewById(R.id.title_main_text);
        TextView tvSubtitle = (TextView)dialogItems.findViewById(R.id.title_sub_text);

		title.setText("Tags");
		tvSubtitle.setText(tags.size() + " Tags");

		final ListView listFolders = (ListView) dialogItems.findViewById(R.id.list_items);
		final BaseAdapter adapter_folders = new BaseAdapter() {

			@Override
			public int getCount() {
				return tags.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				RelativeLayout itemMenu;

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated on every call and convertView is ignored, so each scroll
				// rebuilds its rows.
				itemMenu = (RelativeLayout) inflater.inflate(R.layout.item_list_choose, null, false);

                ImageView mainIcon = (ImageView)itemMenu.findViewById(R.id.main_icon);
                mainIcon.setImageResource(R.drawable.ud_tags_tag);
                mainIcon.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                TextView mainText = (TextView)itemMenu.findViewById(R.id.main_text);
                mainText.setText(tags.get(position).label);
                mainText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                TextView subText = (TextView)itemMenu.findViewById(R.id.sub_text);
                subText.setText(tags.get(position).unread_count + " ARTICLES");
                subText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                ImageView itemDelete = (ImageView)itemMenu.findViewById(R.id.sub_icon);
                itemDelete.setImageResource(tags.get(position).selected ? R.drawable.ud_tags_checked : R.drawable.ud_tags_unchecked);
                itemDelete.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

				return itemMenu;
			}
		};
		listFolders.setAdapter(adapter_folders);

		listFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row only toggles its selection in memory. Nothing goes to the server
				// until the dialog is dismissed.
				tags.get(position).selected = !tags.get(position).selected;
				adapter_folders.notifyDataSetChanged();
			}
		});
		
		((RelativeLayout)dialogItems.findViewById(R.id.rl_title)).setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				dialogItems.dismiss();
			}
		});

		dialogItems.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// The index is checked again on dismiss because the article list or index may have
				// changed while the dialog was open. Without a valid article, no request is made
				// and the icons are not refreshed.
				if (!(InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles
						.size())) {
					return;
				}
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new NameValuePair(
						"i",
						Long.toString(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id)));

				// Holds 1 when the article keeps at least one tag after the edit and 0 otherwise;
				// it is stored in category_tagged only when a change is sent.
				int selected = 0;
				for (int i = 0; i < tags.size(); i++) {
					// The article's current categories are the baseline: a tag selected now but
					// not before yields "a", and one deselected yields "r". Unchanged tags add
					// nothing to the request.
					boolean was_selected = false;
					for (InoCategory inoCategory : InoReaderApp.dataManager.mListInoArticles
							.get(InoReaderApp.dataManager.article_idx).inoCategories) {
						if (inoCategory.id.equals(tags.get(i).id)) {
							was_selected = true;
							break;
						}
					}
					// A tag with a null or empty id gets one built from the user id and its label,
					// so the "a" or "r" pair always carries a non-empty id.
					if (MiscUtils.isNullOrEmpty(tags.get(i).id)) // it's a new tag
						tags.get(i).id = "user/" + InoReaderApp.dataManager.userInfo.userId + "/label/" + tags.get(i).label;
					if (was_selected) { // was selected
						if (!tags.get(i).selected) {
							nameValuePairs.add(new NameValuePair(
									"r", tags.get(i).id));
						}
					} else { // was not selected
						if (tags.get(i).selected) {
							nameValuePairs.add(new NameValuePair(
									"a", tags.get(i).id));
						}
					}
				}

				// The list always starts with the "i" pair, so more than one entry means at least
				// one tag was added or removed; with no change, nothing is sent and the article's
				// local categories stay as they were.
				if (nameValuePairs.size() > 1) {
					// The local category list is rebuilt from the dialog's selection rather than
					// patched, so it matches what was just sent.
					InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories
							.clear(); // clear all selected categories
					for (int i = 0; i < tags.size(); i++) {
						if (tags.get(i).selected) {
							InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories
									.add(new InoCategory(tags.get(i).id,
											tags.get(i).label));
						}
					}

					selected = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoCategories
							.size() > 0 ? 1 : 0;

					InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_tagged = selected;

					MessageToServer.SendEditTagToServer(nameValuePairs,
							"",
							InoReaderApp.dataManager.article_idx);
				}
				
				// Icons are refreshed on every dismiss that passes the index check, including one
				// where no tag changed.
				PageActivity.this.SetIconsVisibility(InoReaderApp.dataManager.article_idx);
			}
		});

		((ImageView)dialogItems.findViewById(R.id.items_add_ico)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Boolean presentInArray = false;

				AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
				String s = getResources().getString(R.string.tag_name);
				builder.setTitle(s);

				final EditText input_new = new EditText(context);
				input_new.setSingleLine();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is forced open for the name field, and both the Ok and Cancel
				// buttons hide it again.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				input_new.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				s = getResources().getString(R.string.button_NewTag);
				input_new.setText(s);
				input_new.setSelectAllOnFocus(true);
				builder.setView(input_new);

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String input = input_new.getText().toString();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input_new.getWindowToken(),
								0);
						// Empty input is ignored. A name that already exists as a tag or a folder
						// shows an error instead of creating a duplicate.
						if (input.length() > 0) {
							if (InoReaderApp.dataManager.tagExists(input)
									|| InoReaderApp.dataManager.folderExists(input)) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
								builder.setTitle(getResources().getString(R.string.error_new_folder));
								builder.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.cancel();
											}
										});
								builder.show();
							} else {
								InoCategory new_cat = new InoCategory();
								// New tags use "user/-/label/" plus the name and start selected,
								// so dismissing the tag dialog sends them as "a". The tag is also
								// appended to mDownloadedItems, so it appears the next time the
								// dialog opens.
								new_cat.id = "user/-/label/" + input;
								new_cat.label = input;
								new_cat.unread_count = 0;
								new_cat.selected = true;
								
								tags.add(new_cat);
								adapter_folders.notifyDataSetChanged();
								// Scrolls to the new tag, which is appended after the sorted
								// entries rather than inserted in order.
								listFolders.setSelection(tags.size() - 1);
								tvSubtitle.setText(tags.size() + " Tags");

								InoTagSubscription temp = new InoTagSubscription();
								temp.id = new_cat.id;
								temp.title = new_cat.label;
								temp.type = "tag";
								temp.unread_cnt = 0;
								InoReaderApp.dataManager.mDownloadedItems.add(temp);
							}
						}
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input_new.getWindowToken(),	0);
					}
				});
				builder.show();
			}
		});
	}

	public void showSignIn() {
		Intent intent = new Intent(context, UserSignInActivity.class);
		intent.putExtra("window_is_floating", true);
		intent.putExtra("CreateAccount", true);
		// Item name and feed URL are passed only when a subscription is set. Otherwise the sign-in
		// screen opens without them.
		if (subscription != null) {
			intent.putExtra("item_name", subscription.title);
			intent.putExtra("item_xml_url", subscription.xmlUrl);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_bottom,
				R.anim.slide_out_to_top);
	}

	void morePress() {
		openMoreMenu();
	}

	void sharePress() {
		// When the sharing-dialog setting is on, the default share flow is used and the custom
		// share menu is skipped.
		if (InoReaderApp.settings.GetSharingDialog()) {
			InoReaderApp.dataManager.defaultShare(this);
			return;
		}

		try {
			// Any exception from opening the share menu is swallowed, so a failed open leaves the
			// screen unchanged.
			openShareMenu();
		} catch (Exception e) {
		}
	}

}
