/*
 * Builds a settings screen for interface options. Each toggle is loaded from
 * InoReaderApp.settings, and each choice is shown as a text label next to its row. onCreateView
 * runs in a fixed order: it applies the saved locale, inflates the layout, fills the label lists,
 * binds views in initLayouts, wires the click listeners, and finally colors everything in
 * setTheme. Tapping a row either flips its JellyToggleButton or opens an AlertDialog. In the
 * dialog, the highlighted index is kept in a static field until OK writes it to settings. The
 * handler then calls onResume to redraw the value labels. Every color comes from a Colors array
 * indexed by Colors.currentTheme, so onThemeChanged only needs to repeat setTheme.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.LanguageTableEntry;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment that also acts as an AppActionListener. A theme change repaints the screen through
 * setTheme, while an action bar tap is ignored.
 */
public class TabInterface extends Fragment implements AppActionListener {

	/**
	 * The four sw* switches are bound in initLayouts, and the switch* ones are bound in
	 * onCreateView. setTheme colors all of them, so it can only run after both binding steps have
	 * happened.
	 */
	JellyToggleButton  swHideFeedIcons, swHideUnreadCounts, swSortAlphabetically, swShowUpdated;
	JellyToggleButton switchFloatingMarkAll, switchMarkAllBehave, switchLargeFonts, switchOptimizedArticleView;
	JellyToggleButton switchPullUp, switchPullDown, switchInvertPullUpDown, switchSwipeLeft, switchPSwipeRight;
	JellyToggleButton switchShareDialog;

	/**
	 * Row containers bound in initLayouts. onCreateView attaches click listeners to these fields,
	 * which is why initLayouts has to run before the listener code or each setOnClickListener call
	 * would hit a null field.
	 */
	LinearLayout llLanguage, llFontFace, llTextSize, llLargeFonts, llDefaultLayout,
			llSwipeAction, llPopularityIndicator, llShareDialog,
			llMarkAllBehave, llFloatingMarkAll, llOptimizedArticleView, llPullUp, llPullDown, llInvertPullUpDown, llLeftSwipe, llRightSwipe;

	/**
	 * Inflated once in onCreateView. Every later findViewById, in setTheme, onResume and the
	 * dialog OK handlers, goes through this view and assumes it is set.
	 */
	View rootView;
	RelativeLayout rlShowUpdated, rlSortAlphabetically, rlHideUnreadCounts, rlHideFeedIcons;
	/**
	 * Static, so it is shared by the language and font dialogs and by every instance of this
	 * fragment. Each dialog resets it to the preselected index on open, updates it on list clicks
	 * and reads it in its OK handler.
	 */
	static int selected;
	/**
	 * Static language id loaded from settings in fillLists. It is matched against langId to
	 * preselect the dialog entry and passed to GetCurLanguage for the row label. After a change
	 * the activity is recreated or the process exits, and fillLists reloads it on the next
	 * onCreateView.
	 */
	static String language = "";
	/**
	 * Display density of the activity, used to turn the dp-like numbers in onCreateView and
	 * SetTxtSize into pixel sizes for TextAppearanceSpan.
	 */
	private float screenDensity;
	/**
	 * Pixel text sizes for the title and description parts of SetSpannedText. With density 2.0
	 * they come to 32 and 28 px. The int cast truncates, so density 1.5 gives 24 and 21 px.
	 */
	private int th_big, th_small;
	/**
	 * The hosting activity, saved in onCreateView and passed to the view tracking call in
	 * onResume.
	 */
	Context context;

	/**
	 * Static choice index for the swipe action dialog. It is seeded with the saved value when the
	 * dialog opens, changed on each radio click, and read by the OK handler.
	 */
	private static int swipeKey;

	/**
	 * langId and languages are parallel lists: position i in both refers to the same supported
	 * language. The dialog shows languages and saves langId.get(selected), so both must always be
	 * appended together.
	 */
	ArrayList<String> langId = new ArrayList<>();
	ArrayList<String> languages = new ArrayList<>();
	ArrayList<String> themes = new ArrayList<>();
	ArrayList<String> tileHeight = new ArrayList<>();
	/**
	 * Text size labels whose index is the stored text size. GetTextSize is used directly as the
	 * list index, so it has to be 0 to 4 for the five entries fillLists adds.
	 */
	ArrayList<String> textSize = new ArrayList<>();
	ArrayList<String> device = new ArrayList<>();
	/**
	 * Swipe action labels indexed by GetLeftSwipeFunc, which is therefore expected to be 0 or 1.
	 * The order matches the types array the swipe dialog builds.
	 */
	ArrayList<String> swipes = new ArrayList<>();
	ArrayList<String> amoled = new ArrayList<>();
	/**
	 * Builder shared by the language and font dialogs. Each row click replaces it with a fresh,
	 * themed builder before use.
	 */
	AlertDialog.Builder alert;

	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them, for
	 * example after activity recreation.
	 */
	public TabInterface() {

	}

	/**
	 * Creates the whole screen. The steps run in a required order: locale and sizes first, then
	 * lists, views, listeners and colors. This way every getString call sees the chosen locale,
	 * and setTheme finds every field already bound.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.screenDensity = getActivity().getResources().getDisplayMetrics().density;
		// This runs before any string is loaded, so the getString calls in fillLists and
		// initLayouts return text in the language stored in settings rather than the system one.
		Configuration conf = new Configuration(getResources().getConfiguration()); // retrieve resources configuration
		conf.locale = InoReaderApp.settings.getLocale();					// change locale
		getResources().updateConfiguration(conf, getResources().getDisplayMetrics()); // refresh configuration
		// Fixed title and description sizes for two-part labels, scaled by density. For example,
		// density 3.0 gives 48 and 42 px.
		th_big = (int) (16 * screenDensity);
		th_small = (int) (14 * screenDensity);
		context = getActivity();

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_interface, container, false);

		// Must come before initLayouts, which indexes textSize and swipes and reads the static
		// language field these lists are built alongside.
		fillLists();
		// Binds the ll* rows and the four tree switches that the listener code below uses.
		initLayouts();

		switchLargeFonts = (JellyToggleButton) rootView.findViewById(R.id.cbLargeFonts);
		switchLargeFonts.setChecked(InoReaderApp.settings.GetLargeFonts());

		switchShareDialog = (JellyToggleButton) rootView.findViewById(R.id.cbShareDialog);
		switchShareDialog.setChecked(InoReaderApp.settings.GetSharingDialog());

		switchMarkAllBehave = (JellyToggleButton) rootView.findViewById(R.id.cbMarkAllBehave);
		// The mark-all behaviour is stored as an int, and any non-zero value shows the switch as
		// on.
		switchMarkAllBehave.setChecked(InoReaderApp.settings.GetMarkAllBehaviour() != 0);

		switchFloatingMarkAll = (JellyToggleButton) rootView.findViewById(R.id.cbFloatingMarkAll);
		switchFloatingMarkAll.setChecked(InoReaderApp.settings.GetFloatingMarkAll());


		switchOptimizedArticleView = (JellyToggleButton) rootView.findViewById(R.id.cbOptimizedArticleView);
		switchOptimizedArticleView.setChecked(InoReaderApp.settings.GetOptimizedArticleView());

		switchPullUp = (JellyToggleButton) rootView.findViewById(R.id.cbPullUp);
		switchPullUp.setChecked(InoReaderApp.settings.isUp_pull());

		switchPullDown = (JellyToggleButton) rootView.findViewById(R.id.cbPullDown);
		switchPullDown.setChecked(InoReaderApp.settings.isDown_pull());

		switchInvertPullUpDown = (JellyToggleButton) rootView.findViewById(R.id.cbInvertPullUpDown);
		switchInvertPullUpDown.setChecked(InoReaderApp.settings.isInvertUpDown_pull());

		switchSwipeLeft = (JellyToggleButton) rootView.findViewById(R.id.cbSwipeLeft);
		switchSwipeLeft.setChecked(InoReaderApp.settings.isLeft_swipe());

		switchPSwipeRight = (JellyToggleButton) rootView.findViewById(R.id.cbPSwipeRight);
		switchPSwipeRight.setChecked(InoReaderApp.settings.isRight_swipe());

		// Language picker: a single-choice ListView inside an AlertDialog, listing only the
		// locally enabled languages collected by fillLists.
		llLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Colors.dialog_theme supplies a dialog style per app theme, so the dialog matches
				// the current theme.
				alert = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(getResources().getString(R.string.change_language));
				// Finds the stored language in langId. If there is no match, for example because
				// the stored id is not locally enabled, the first entry stays preselected.
				selected = 0;
				for (int i = 0; i< langId.size(); i++) {
					if (langId.get(i).equals(language)) {
						selected = i;
						break;
					}
				}

				final ListView listView = new ListView(getActivity());
				// The adapter subclass recolors each row for the current theme. If a row view is
				// not a CheckedTextView, the cast throws, the exception is swallowed and the
				// default color stays.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, languages) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						try {
							((CheckedTextView) view).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
						}catch (Exception e){
						}
						return view;
					}
				};
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(adapter);


				// A click only records the index. Nothing is saved until OK is pressed, so Cancel
				// leaves settings untouched.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						selected = i;

					}
				});
				alert.setView(listView);
				// The adapter is already set, so the preselected row shows as checked, and
				// setSelection scrolls it into view in a long list.
				listView.setItemChecked(selected, true);
				listView.setSelection(selected);

				// The empty handler just lets the dialog close. The next open resets selected from
				// settings, so the abandoned choice is never used.
				alert.setNeutralButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						});
				alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Acts only when the chosen id differs from the current one. Re-picking
						// the active language closes the dialog without saving or restarting.
						if (!language.equals(langId.get(selected))) {
							InoReaderApp.settings.SetLanguage(langId.get(selected));
							// On API 24 and above, when the language read back after saving has
							// zero length, the process is ended. In every other case the activity
							// is recreated, so resources and this fragment reload with the new
							// locale.
							if (Build.VERSION.SDK_INT >= 24 && InoReaderApp.settings.GetLanguage().length() <1)
								System.exit(0);
							else
								getActivity().recreate();
						}
					}
				});
				// The builder is rebuilt on every click, so each dialog starts with fresh buttons
				// and the current selection.
				alert.create().show();
			}
		});

		// Font picker. font_display_names are the labels shown, and font_names at the same index
		// is the value saved, so both arrays must stay the same length and order.
		llFontFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				alert.setTitle(getResources().getString(R.string.text_article_font));
				selected = 0;
				// Preselects the entry whose name equals the stored font face, or the first entry
				// if none matches.
				for (int i = 0; i< InoReaderApp.settings.font_names.length; i++) {
					if (InoReaderApp.settings.font_names[i].equals(InoReaderApp.settings.GetFontFace())) {
						selected = i;
						break;
					}
				}

				final ListView listView = new ListView(getActivity());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, InoReaderApp.settings.font_display_names) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						try {
							((CheckedTextView) view).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
						}catch (Exception e){
						}
						return view;
					}
				};
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(adapter);


				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						selected = i;

					}
				});
				alert.setView(listView);
				listView.setItemChecked(selected, true);
				listView.setSelection(selected);

				alert.setNeutralButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
				alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saves only a real change. onResume is then called directly to rewrite
						// the font label through GetFontName, which also repeats the view tracking
						// when it is enabled.
						if (selected >= 0 && !InoReaderApp.settings.GetFontFace().equals(InoReaderApp.settings.font_names[selected])) {
							InoReaderApp.settings.SetFontFace(InoReaderApp.settings.font_names[selected]);
							onResume();
						}
					}
				});
				alert.create().show();
			}
		});

		// Tapping anywhere on the row flips its switch, the same as tapping the switch itself.
		llMarkAllBehave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMarkAllBehave.setChecked(!switchMarkAllBehave.isChecked());
			}
		});
		llFloatingMarkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFloatingMarkAll.setChecked(!switchFloatingMarkAll.isChecked());
			}
		});
		llOptimizedArticleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchOptimizedArticleView.setChecked(!switchOptimizedArticleView.isChecked());
			}
		});

		// Swipe action picker with two choices. setSingleChoiceItems checks the saved index, and
		// swipeKey starts at that same value, so OK without a click saves the current choice
		// again.
		llSwipeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				builder.setTitle(getString(R.string.swipe_action_title));
				String [] types = new String [] {getString(R.string.swipe_action_1), getString(R.string.swipe_action_2)};
				swipeKey = InoReaderApp.settings.GetLeftSwipeFunc();

				builder.setSingleChoiceItems(types, InoReaderApp.settings.GetLeftSwipeFunc(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						swipeKey = which;
					}
				});
				// Not cancelable, so the back key and outside touches do nothing; the dialog
				// closes only through OK or Cancel.
				builder.setCancelable(false)
						.setPositiveButton(getString(R.string.button_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Only 0 and 1 are written to settings; any other index is ignored
								// and the stored value stays as it was.
								switch(swipeKey) {
									case 0:
										InoReaderApp.settings.SetLeftSwipeFunc(0);
										break;
									case 1:
										InoReaderApp.settings.SetLeftSwipeFunc(1);
										break;
									default:
										break;
								}
								// Refreshes tv_swipe_actValue, which onResume reads from swipes
								// using the newly saved index.
								onResume();
							}
						});
				builder.setNegativeButton(getString(R.string.button_Cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
					}
				});
				builder.create();
				builder.show();
			}
		});

		// Text size picker with five radio buttons. Each button label is drawn at its own preview
		// size, so the dialog shows how big each option is.
		llTextSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				builder.setTitle(getString(R.string.settings_text_size_1));
				View base_view = getActivity().getLayoutInflater().inflate(R.layout.text_size_view, null);
				base_view.findViewById(R.id.line1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line3).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line4).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				builder.setTitle(getString(R.string.settings_text_size_1));

				final RadioButton smallest = (RadioButton) base_view.findViewById(R.id.smallest);
				final RadioButton smaller = (RadioButton) base_view.findViewById(R.id.smaller);
				final RadioButton  normal = (RadioButton) base_view.findViewById(R.id.normal);
				final RadioButton  large = (RadioButton) base_view.findViewById(R.id.large);
				final RadioButton  largest = (RadioButton) base_view.findViewById(R.id.largest);

				final RadioGroup text_size_group = (RadioGroup) base_view.findViewById(R.id.text_size_group);
				// Labels buttons 0 to 4 with growing sizes via SetTxtSize. For example, "normal"
				// is index 2 and gets (10+4)×density px.
				SetTxtSize(smallest, 0);
				SetTxtSize(smaller, 1);
				SetTxtSize(normal, 2);
				SetTxtSize(large, 3);
				SetTxtSize(largest, 4);
				builder.setView(base_view);

				// Checks the button for the stored size. A value outside 0 to 4 leaves none
				// checked.
				if (InoReaderApp.settings.GetTextSize() == 0)
					smallest.setChecked(true);
				else if (InoReaderApp.settings.GetTextSize() == 1)
					smaller.setChecked(true);
				else if (InoReaderApp.settings.GetTextSize() == 2)
					normal.setChecked(true);
				else if (InoReaderApp.settings.GetTextSize() == 3)
					large.setChecked(true);
				else if (InoReaderApp.settings.GetTextSize() == 4)
					largest.setChecked(true);

				// Unlike the other choice dialogs this one can be dismissed by back or an outside
				// tap, which saves nothing.
				builder.setCancelable(true)
						.setPositiveButton(getString(R.string.button_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Saves the index of the first checked button in this order. If
								// none is checked, no setting is written.
								if (smallest.isChecked())
									InoReaderApp.settings.SetTextSize(0);
								else if (smaller.isChecked())
									InoReaderApp.settings.SetTextSize(1);
								else if (normal.isChecked())
									InoReaderApp.settings.SetTextSize(2);
								else if (large.isChecked())
									InoReaderApp.settings.SetTextSize(3);
								else if (largest.isChecked())
									InoReaderApp.settings.SetTextSize(4);
								text_size_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(RadioGroup group, int checkedId) {
									}
								});
								// Redraws tvTextSizeValue from the textSize list with the newly
								// saved index.
								onResume();
							}
						});
				builder.setNegativeButton(getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create();

				builder.show();
			}
		});

		llLargeFonts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchLargeFonts.setChecked(!switchLargeFonts.isChecked());
			}
		});

		// Default layout picker. The five radio buttons map to stored values: auto card is -1,
		// list is 0, magazine is 1 and card is 2. Any other value means auto magazine.
		llDefaultLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				builder.setTitle(getString(R.string.settings_default_layout));
				View base_view = getActivity().getLayoutInflater().inflate(R.layout.default_layout_view, null);
				base_view.findViewById(R.id.line1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line3).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line4).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

				final RadioButton rbAutoMagazine = (RadioButton) base_view.findViewById(R.id.rb_auto_magazine);
				final RadioButton rbAutoCard = (RadioButton) base_view.findViewById(R.id.rb_auto_card);
				final RadioButton  rbListView = (RadioButton) base_view.findViewById(R.id.rb_list_view);
				final RadioButton  rbMagazineView = (RadioButton) base_view.findViewById(R.id.rb_magazine_view);
				final RadioButton  rbCardView = (RadioButton) base_view.findViewById(R.id.rb_card_view);

				final RadioGroup default_layout_group = (RadioGroup) base_view.findViewById(R.id.default_layout_group);

				rbAutoMagazine.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rbAutoCard.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rbListView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rbMagazineView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rbCardView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

				builder.setView(base_view);

				// Any value not listed, including -2, checks auto magazine. The same mapping is
				// used by getDefaultLayoutName.
				switch (InoReaderApp.settings.GetDefaultLayout()) {
					case -1:
						rbAutoCard.setChecked(true);
						break;
					case 0:
						rbListView.setChecked(true);
						break;
					case 1:
						rbMagazineView.setChecked(true);
						break;
					case 2:
						rbCardView.setChecked(true);
						break;
					default:
						rbAutoMagazine.setChecked(true);
						break;
				}

				// Not cancelable, so the dialog can only close through its OK or Cancel button.
				builder.setCancelable(false)
						.setPositiveButton(getString(R.string.button_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Auto magazine is the else branch and is saved as -2. A stored 7,
								// for example, shows auto magazine and becomes -2 after OK, which
								// still maps back to auto magazine through the default case.
								if (rbAutoCard.isChecked())
									InoReaderApp.settings.SetDefaultLayout(-1);
								else if (rbListView.isChecked())
									InoReaderApp.settings.SetDefaultLayout(0);
								else if (rbMagazineView.isChecked())
									InoReaderApp.settings.SetDefaultLayout(1);
								else if (rbCardView.isChecked())
									InoReaderApp.settings.SetDefaultLayout(2);
								else
									InoReaderApp.settings.SetDefaultLayout(-2);
								((TextView) rootView.findViewById(R.id.tvDefaultLayout)).setText(getResources().getString(R.string.settings_default_layout));
								((TextView) rootView.findViewById(R.id.tvDefaultLayoutValue)).setText(getDefaultLayoutName());

								default_layout_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(RadioGroup group, int checkedId) {
									}
								});
								onResume();
							}
						});
				builder.setNegativeButton(getString(R.string.button_Cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
					}
				});
				builder.create();

				builder.show();

			}
		});

		// Popularity indicator picker: 0 is no indicator, 1 is icon only and 2 is icon with score.
		// Unknown stored values preselect icon only, matching getPopularityIndicatorName.
		llPopularityIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				builder.setTitle(getString(R.string.settings_popularity_indicator));
				View base_view = getActivity().getLayoutInflater().inflate(R.layout.popularity_indicator_view, null);
				base_view.findViewById(R.id.line1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				base_view.findViewById(R.id.line2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

				final RadioButton rbNoIndicator = (RadioButton) base_view.findViewById(R.id.rb_no_indicator);
				final RadioButton  rbIconOnly = (RadioButton) base_view.findViewById(R.id.rb_icon_only);
				final RadioButton  rbIconScore = (RadioButton) base_view.findViewById(R.id.rb_icon_score);

				final RadioGroup popularity_indicator_group = (RadioGroup) base_view.findViewById(R.id.popularity_indicator_group);

				rbNoIndicator.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rbIconOnly.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rbIconScore.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

				builder.setView(base_view);

				switch (InoReaderApp.settings.GetPopularityIndicator()) {
					case 0:
						rbNoIndicator.setChecked(true);
						break;
					case 1:
						rbIconOnly.setChecked(true);
						break;
					case 2:
						rbIconScore.setChecked(true);
						break;
					default:
						rbIconOnly.setChecked(true);
						break;
				}

				// Not cancelable, so the dialog closes only through its buttons.
				builder.setCancelable(false)
						.setPositiveButton(getString(R.string.button_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Writes the index of the checked button. If none is checked, the
								// setting is unchanged, but the labels below are still rewritten
								// from the stored value.
								if (rbNoIndicator.isChecked())
									InoReaderApp.settings.SetPopularityIndicator(0);
								else if (rbIconOnly.isChecked())
									InoReaderApp.settings.SetPopularityIndicator(1);
								else if (rbIconScore.isChecked())
									InoReaderApp.settings.SetPopularityIndicator(2);

								((TextView) rootView.findViewById(R.id.tvPopularityIndicator)).setText(getResources().getString(R.string.settings_popularity_indicator));
								((TextView) rootView.findViewById(R.id.tvPopularityIndicatorValue)).setText(getPopularityIndicatorName());

								popularity_indicator_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(RadioGroup group, int checkedId) {
									}
								});
								onResume();
							}
						});
				builder.setNegativeButton(getString(R.string.button_Cancel), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
					}
				});
				builder.create();

				builder.show();

			}
		});

		// Row taps for the remaining toggles only flip the matching switch.
		llShareDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchShareDialog.setChecked(!switchShareDialog.isChecked());
			}
		});

		llPullDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPullDown.setChecked(!switchPullDown.isChecked());
			}
		});
		llPullUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPullUp.setChecked(!switchPullUp.isChecked());
			}
		});
		llInvertPullUpDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchInvertPullUpDown.setChecked(!switchInvertPullUpDown.isChecked());
			}
		});
		llLeftSwipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSwipeLeft.setChecked(!switchSwipeLeft.isChecked());
			}
		});
		llRightSwipe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPSwipeRight.setChecked(!switchPSwipeRight.isChecked());
			}
		});

		// Runs last because it colors every switch, row and label bound above.
		setTheme();
		return rootView;
	}

	/**
	 * Binds the tree-navigation switches and all ll* rows, and writes the label and current-value
	 * text for each setting. It reads textSize, swipes and language, so fillLists must have run
	 * first.
	 */
	private void initLayouts() {

		((TextView) rootView.findViewById(R.id.tvNavigationTree)).setText(getResources().getString(R.string.helpkey_tree_navigation));
		// With an empty second part, SetSpannedText applies only the large size span and no color
		// span. The text color for these four titles comes from setTheme instead.
		SetSpannedText((TextView) rootView.findViewById(R.id.title_show_updated), getResources().getString(R.string.menu_item_show_updated), "");
		SetSpannedText((TextView) rootView.findViewById(R.id.title_sort_alphabetically), getResources().getString(R.string.menu_item_sort_alphabet), "");
		SetSpannedText((TextView) rootView.findViewById(R.id.title_hide_unread_counts), getResources().getString(R.string.menu_item_hide_unread_counts), "");
		SetSpannedText((TextView) rootView.findViewById(R.id.title_hide_feed_icons), getResources().getString(R.string.menu_item_hide_feed_icons), "");

		rlShowUpdated = (RelativeLayout) rootView.findViewById(R.id.rl_show_updated);
		rlSortAlphabetically = (RelativeLayout) rootView.findViewById(R.id.rl_sort_alphabetically);
		rlHideUnreadCounts = (RelativeLayout) rootView.findViewById(R.id.rl_hide_unread_counts);
		rlHideFeedIcons = (RelativeLayout) rootView.findViewById(R.id.rl_hide_feed_icons);

		swShowUpdated = (JellyToggleButton) rootView.findViewById(R.id.switch_show_updated);
		// Each tree switch starts from its stored value, and tapping its RelativeLayout row flips
		// it.
		swShowUpdated.setChecked(InoReaderApp.settings.GetShowUpdated());
		rlShowUpdated.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swShowUpdated.setChecked(!swShowUpdated.isChecked());
			}
		});

		swSortAlphabetically = (JellyToggleButton) rootView.findViewById(R.id.switch_sort_alphabetically);
		swSortAlphabetically.setChecked(InoReaderApp.settings.GetSortAlphabetically());
		rlSortAlphabetically.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swSortAlphabetically.setChecked(!swSortAlphabetically.isChecked());
			}
		});

		swHideUnreadCounts = (JellyToggleButton) rootView.findViewById(R.id.switch_hide_unread_counts);
		swHideUnreadCounts.setChecked(InoReaderApp.settings.GetHideUnreadCounts());
		rlHideUnreadCounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swHideUnreadCounts.setChecked(!swHideUnreadCounts.isChecked());
			}
		});

		swHideFeedIcons = (JellyToggleButton) rootView.findViewById(R.id.switch_hide_feed_icons);
		// The hide-feed-icons switch mirrors GetUseDefaultIcons.
		swHideFeedIcons.setChecked(InoReaderApp.settings.GetUseDefaultIcons());
		rlHideFeedIcons.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swHideFeedIcons.setChecked(!swHideFeedIcons.isChecked());
			}
		});

		((ImageView) rootView.findViewById(R.id.alert_arrow1)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
		((ImageView) rootView.findViewById(R.id.alert_arrow2)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
		((ImageView) rootView.findViewById(R.id.alert_arrow3)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
		((ImageView) rootView.findViewById(R.id.alert_arrow4)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
		((ImageView) rootView.findViewById(R.id.alert_arrow5)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);


		// These assignments must happen before onCreateView attaches its click listeners and
		// before setTheme applies color selectors to the rows.
		llLanguage = (LinearLayout) rootView.findViewById(R.id.llLanguage);
		llFontFace = (LinearLayout) rootView.findViewById(R.id.llFontFace);
		llTextSize = (LinearLayout) rootView.findViewById(R.id.llTextSize);
		llLargeFonts = (LinearLayout) rootView.findViewById(R.id.llLargeFonts);
		llDefaultLayout = (LinearLayout) rootView.findViewById(R.id.llDefaultLayout);
		llPopularityIndicator = (LinearLayout) rootView.findViewById(R.id.llPopularityIndicator);
		llShareDialog = (LinearLayout) rootView.findViewById(R.id.llShareDialog);
		llMarkAllBehave = (LinearLayout) rootView.findViewById(R.id.llMarkAllBehave);
		llFloatingMarkAll = (LinearLayout) rootView.findViewById(R.id.llFloatingMarkAll);
		llOptimizedArticleView = (LinearLayout) rootView.findViewById(R.id.llOptimizedArticleView);
		llSwipeAction = (LinearLayout) rootView.findViewById(R.id.llSwipeAction);
		llPullDown = (LinearLayout) rootView.findViewById(R.id.llPullDown);
		llPullUp = (LinearLayout) rootView.findViewById(R.id.llPullUp);
		llInvertPullUpDown = (LinearLayout) rootView.findViewById(R.id.llInvertPullUpDown);
		llLeftSwipe = (LinearLayout) rootView.findViewById(R.id.llSwipeLeft);
		llRightSwipe = (LinearLayout) rootView.findViewById(R.id.llPSwipeRight);


		((TextView) rootView.findViewById(R.id.tvArticleListing)).setText(getResources().getString(R.string.text_article_listing));
		((TextView) rootView.findViewById(R.id.tvArticle)).setText(getResources().getString(R.string.text_article));
		// The "\n" prefix puts the description on its own line. SetSpannedText then draws it
		// smaller and in the secondary text color beneath the title.
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvShareDialog)), getResources().getString(R.string.settings_use_default_sharing_1), "\n"+getResources().getString(R.string.settings_use_default_sharing_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvPullDown)), getResources().getString(R.string.settings_enable_pull_down_1), "\n"+getResources().getString(R.string.settings_enable_pull_down_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvPullUp)), getResources().getString(R.string.settings_enable_pull_up_1), "\n"+getResources().getString(R.string.settings_enable_pull_up_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvInvertPullUpDown)), getResources().getString(R.string.settings_invert_pull_up_down_1), "\n"+getResources().getString(R.string.settings_invert_pull_up_down_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvSwipeLeft)), getResources().getString(R.string.settings_enable_swipe_left_1), "\n"+getResources().getString(R.string.settings_enable_swipe_left_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvSwipeRight)), getResources().getString(R.string.settings_enable_swipe_right_1), "\n"+getResources().getString(R.string.settings_enable_swipe_right_2));

		((TextView) rootView.findViewById(R.id.tvFontFace)).setText(getResources().getString(R.string.text_article_font));
		((TextView) rootView.findViewById(R.id.tvFontFaceValue)).setText(InoReaderApp.settings.GetFontName());
		((TextView) rootView.findViewById(R.id.tvTextSize)).setText(getResources().getString(R.string.settings_text_size_1));
		((TextView) rootView.findViewById(R.id.tvTextSizeValue)).setText(textSize.get(InoReaderApp.settings.GetTextSize()));
		// The large-fonts label is written here and again in onResume. Both use the same two
		// string resources.
		SetSpannedText(((TextView) rootView.findViewById(R.id.tv_large_fonts)), getResources().getString(R.string.settings_large_fonts_1), "\n"+getResources().getString(R.string.settings_large_fonts_2));
		((TextView) rootView.findViewById(R.id.tvDefaultLayout)).setText(getResources().getString(R.string.settings_default_layout));
		((TextView) rootView.findViewById(R.id.tvDefaultLayoutValue)).setText(getDefaultLayoutName());
		((TextView) rootView.findViewById(R.id.tvPopularityIndicator)).setText(getResources().getString(R.string.settings_popularity_indicator));
		((TextView) rootView.findViewById(R.id.tvPopularityIndicatorValue)).setText(getPopularityIndicatorName());

		// The mark-all behaviour title and description use the same two-line span layout as the
		// other toggles.
		SetSpannedText(((TextView) rootView.findViewById(R.id.tv_behaviour)), getResources().getString(R.string.settings_mark_all_behavior_1), "\n"+getResources().getString(R.string.settings_mark_all_behavior_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tv_floating_mark_all)), getResources().getString(R.string.settings_floating_mark_all_1), "\n"+getResources().getString(R.string.settings_floating_mark_all_2));
		// Same two-line span layout as the other toggle labels.
		SetSpannedText(((TextView) rootView.findViewById(R.id.tv_optimized_article_view)), getResources().getString(R.string.settings_optimized_article_view_1), "\n"+getResources().getString(R.string.settings_optimized_article_view_2));
		((TextView) rootView.findViewById(R.id.tv_swipe_act)).setText(getResources().getString(R.string.swipe_action_title));
		((TextView) rootView.findViewById(R.id.tv_swipe_actValue)).setText(swipes.get(InoReaderApp.settings.GetLeftSwipeFunc()));

		((TextView) rootView.findViewById(R.id.langText)).setText(getResources().getString(R.string.menu_item_language));
		((TextView) rootView.findViewById(R.id.langTextValue)).setText(InoReaderApp.dataManager.GetCurLanguage(language));
	}


	/**
	 * Rebuilds the label lists from resources, in the current locale. Each list is cleared first,
	 * so calling it again replaces entries instead of appending duplicates.
	 */
	private void fillLists () {
		langId.clear();
		languages.clear();

		// Refreshes the static language field, so a language saved before recreation is used for
		// preselection and the row label.
		language = InoReaderApp.settings.GetLanguage();
		// Adds only locally enabled languages, in the map's iteration order. Both lists are
		// appended in the same step, which keeps them index-aligned.
		for (Map.Entry<String, LanguageTableEntry> entry: InoReaderApp.dataManager.supportedLanguages.entrySet()){
			if (entry.getValue().localyEnabled) {
				langId.add(entry.getKey());
				languages.add(entry.getValue().title);
			}
		}

		themes.clear();
		themes.add(getResources().getString(R.string.settings_theme_light));
		themes.add(getResources().getString(R.string.settings_theme_aqua));
		themes.add(getResources().getString(R.string.settings_theme_dark));
		themes.add(getResources().getString(R.string.settings_theme_black));

		tileHeight.clear();
		tileHeight.add(getResources().getString(R.string.item_height_compact));
		tileHeight.add(getResources().getString(R.string.item_height_normal));
		tileHeight.add(getResources().getString(R.string.item_height_tall));

		// Index order here is the stored swipe value: 0 is the first action, 1 the second.
		swipes.clear();
		swipes.add(getResources().getString(R.string.swipe_action_1));
		swipes.add(getResources().getString(R.string.swipe_action_2));

		amoled.clear();
		amoled.add(getResources().getString(R.string.settings_amoled_off));
		amoled.add(getResources().getString(R.string.settings_amoled_on));

		// Index order is the stored text size, 0 to 4. It must match the cases in SetTxtSize and
		// the radio order in the text size dialog.
		textSize.clear();
		textSize.add(getString(R.string.text_size_tiny));
		textSize.add(getString(R.string.text_size_small));
		textSize.add(getString(R.string.text_size_normal));
		textSize.add(getString(R.string.text_size_big));
		textSize.add(getString(R.string.text_size_huge));


		// Device view labels added in index order, from auto through phone.
		device.clear();
		device.add(getString(R.string.settings_view_auto));
		device.add(getString(R.string.settings_view_tablet));
		device.add(getString(R.string.settings_view_phone));
	}

	/**
	 * Paints the whole screen from the Colors arrays for Colors.currentTheme. It is called at the
	 * end of onCreateView and by onThemeChanged, and it assumes every view field has already been
	 * bound.
	 */
	public void setTheme() {
		rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		// Each JellyToggleButton gets four colors: the left background and thumb are the off
		// state, and the right ones are the on state.
		switchLargeFonts.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchLargeFonts.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchLargeFonts.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchLargeFonts.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchShareDialog.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchShareDialog.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchShareDialog.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchShareDialog.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchMarkAllBehave.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchMarkAllBehave.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchMarkAllBehave.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchMarkAllBehave.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchFloatingMarkAll.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchFloatingMarkAll.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchFloatingMarkAll.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchFloatingMarkAll.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchOptimizedArticleView.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchOptimizedArticleView.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchOptimizedArticleView.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchOptimizedArticleView.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchPullUp.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchPullUp.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchPullUp.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchPullUp.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchPullDown.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchPullDown.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchPullDown.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchPullDown.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchInvertPullUpDown.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchInvertPullUpDown.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchInvertPullUpDown.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchInvertPullUpDown.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchSwipeLeft.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchSwipeLeft.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchSwipeLeft.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchSwipeLeft.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		switchPSwipeRight.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchPSwipeRight.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchPSwipeRight.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchPSwipeRight.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		// Separator lines between rows all use the theme's separator color.
		rootView.findViewById(R.id.line_1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_3).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_4).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_5).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_6).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_7).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_8).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_9).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_10).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_11).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_12).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_13).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_14).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_15).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_16).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_17).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_18).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		((TextView)rootView.findViewById(R.id.tvNavigationTree)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView)rootView.findViewById(R.id.title_show_updated)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView)rootView.findViewById(R.id.title_sort_alphabetically)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView)rootView.findViewById(R.id.title_hide_unread_counts)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView)rootView.findViewById(R.id.title_hide_feed_icons)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		// The four tree rows get a ripple drawable over the subsection background. The ll* rows
		// below get color selectors instead.
		rlShowUpdated.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		rlSortAlphabetically.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		rlHideUnreadCounts.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));
		rlHideFeedIcons.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme], Colors.RIPPLE_COLOR[Colors.currentTheme]));

		swShowUpdated.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		swShowUpdated.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		swShowUpdated.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		swShowUpdated.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		swSortAlphabetically.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		swSortAlphabetically.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		swSortAlphabetically.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		swSortAlphabetically.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		swHideUnreadCounts.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		swHideUnreadCounts.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		swHideUnreadCounts.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		swHideUnreadCounts.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		swHideFeedIcons.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		swHideFeedIcons.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		swHideFeedIcons.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		swHideFeedIcons.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		((ImageView) rootView.findViewById(R.id.alert_arrow1)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((ImageView) rootView.findViewById(R.id.alert_arrow2)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((ImageView) rootView.findViewById(R.id.alert_arrow3)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((ImageView) rootView.findViewById(R.id.alert_arrow4)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((ImageView) rootView.findViewById(R.id.alert_arrow5)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);


		// Gives each tappable row a pressed-state color on top of the content background, so row
		// taps show feedback.
		Colors.setColorSelector(llPullDown, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llPullUp, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llInvertPullUpDown, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llLeftSwipe, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llRightSwipe, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llLanguage, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llFontFace, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llTextSize, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llLargeFonts, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llDefaultLayout, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llPopularityIndicator, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llShareDialog, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llMarkAllBehave, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llFloatingMarkAll, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llOptimizedArticleView, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llSwipeAction, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

		((TextView) rootView.findViewById(R.id.tvArticleListing)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvArticle)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvFontFace)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvFontFaceValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvTextSize)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvTextSizeValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvDefaultLayout)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvDefaultLayoutValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvPopularityIndicator)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tvPopularityIndicatorValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

		((TextView) rootView.findViewById(R.id.tv_swipe_act)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.tv_swipe_actValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

		((TextView) rootView.findViewById(R.id.langText)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView) rootView.findViewById(R.id.langTextValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
	}

	/**
	 * Plain lifecycle pass-through with no extra work.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Plain lifecycle pass-through with no extra work.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Rewrites the value labels that the dialogs change. It runs on the normal lifecycle and is
	 * also called directly by the dialog OK handlers after saving.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Returns early when the fragment isn't attached, since every step below needs the
		// activity, its resources and the inflated views.
		if (!isAdded())
			return;

		// Records a screen view only when analytics is enabled in settings.
		if (InoReaderApp.settings.GetEnableGoogleAnalytics())
			((InoReaderApp)getActivity().getApplication()).trackView(context, "Settings Interface Screen");

		((TextView) rootView.findViewById(R.id.tvFontFace)).setText(getResources().getString(R.string.text_article_font));
		((TextView) rootView.findViewById(R.id.tvFontFaceValue)).setText(InoReaderApp.settings.GetFontName());
		((TextView) rootView.findViewById(R.id.tvTextSize)).setText(getResources().getString(R.string.settings_text_size_1));
		((TextView) rootView.findViewById(R.id.tvTextSizeValue)).setText(textSize.get(InoReaderApp.settings.GetTextSize()));
		// Reapplies the spans, so the two-part labels pick up th_big, th_small and the current
		// theme's text colors.
		SetSpannedText(((TextView) rootView.findViewById(R.id.tv_large_fonts)), getResources().getString(R.string.settings_large_fonts_1), "\n"+getResources().getString(R.string.settings_large_fonts_2));
		SetSpannedText(((TextView) rootView.findViewById(R.id.tv_behaviour)), getResources().getString(R.string.settings_mark_all_behavior_1), "\n"+getResources().getString(R.string.settings_mark_all_behavior_2));
		((TextView) rootView.findViewById(R.id.tv_swipe_act)).setText(getResources().getString(R.string.swipe_action_title));
		((TextView) rootView.findViewById(R.id.tv_swipe_actValue)).setText(swipes.get(InoReaderApp.settings.GetLeftSwipeFunc()));
		// The share dialog label is rebuilt with the same two-line span layout.
		SetSpannedText(((TextView) rootView.findViewById(R.id.tvShareDialog)), getResources().getString(R.string.settings_use_default_sharing_1), "\n"+getResources().getString(R.string.settings_use_default_sharing_2));
		((TextView) rootView.findViewById(R.id.langText)).setText(getResources().getString(R.string.menu_item_language));
		((TextView) rootView.findViewById(R.id.langTextValue)).setText(InoReaderApp.dataManager.GetCurLanguage(language));
	}

	/**
	 * Action bar taps have no effect on this screen.
	 */
	@Override
	public void onActionBarTap() {

	}

	/**
	 * Repaints everything for the new Colors.currentTheme without rebuilding the views.
	 */
	@Override
	public void onThemeChanged() {
		setTheme();
	}

	/**
	 * Shows textUp at th_big and textDown at th_small. The two colored spans are added only when
	 * textDown is non-empty. For "Large fonts" plus "\nBigger text", the first span covers 0 to 11
	 * and the second 11 to 23.
	 */
	void SetSpannedText(TextView textView, String textUp, String textDown) {
		SpannableString spannableString = new SpannableString(textUp+textDown);
		// TextAppearanceSpan with a null family, style 0 and null colors changes only the size, in
		// pixels.
		spannableString.setSpan(new TextAppearanceSpan(null,0,th_big, null, null), 0, textUp.length(), 0);
		if (textDown.length()>0) {
			spannableString.setSpan(new TextAppearanceSpan(null,0,th_small, null, null), textUp.length(), textUp.length()+textDown.length(), 0);
			// The title gets the main text color and the description the secondary color. When
			// textDown is empty, the TextView's own text color shows instead.
			spannableString.setSpan(new ForegroundColorSpan(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]), 0,	textUp.length(), 0);
			spannableString.setSpan(new ForegroundColorSpan(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]), textUp.length(), textUp.length()+textDown.length(), 0);
		}
		textView.setText(spannableString);
	}

	/**
	 * Labels one text size radio button with its size name and draws that name at a preview size.
	 * The size is (10 + 2×size)×density px, so size 4 at density 2.0 is 36 px.
	 */
	void SetTxtSize(TextView tv, int size){
		String s;
		switch (size) {
			case 0:
				s =  getResources().getString(R.string.text_size_tiny);
				break;
			case 1:
				s =  getResources().getString(R.string.text_size_small);
				break;
			case 2:
				s =  getResources().getString(R.string.text_size_normal);
				break;
			case 3:
				s =  getResources().getString(R.string.text_size_big);
				break;
			case 4:
				s =  getResources().getString(R.string.text_size_huge);
				break;
			// Values outside 0 to 4 get the normal label, but the height still comes from size.
			// Size 7, for example, is drawn at 24×density px.
			default:
				s = getResources().getString(R.string.text_size_normal);
				break;
		}
		SpannableString spannableString = new SpannableString(s);
		int  height = (int) ((10+size*2)* screenDensity);
		spannableString.setSpan(new TextAppearanceSpan(null,0,height, null, null), 0, s.length(), 0);
		tv.setText(spannableString);
		// The theme color is set on the TextView because the span carries size only.
		tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
	}

	/**
	 * Maps the stored default layout to its label. The mapping is the same one the dialog uses:
	 * -1, 0, 1 and 2 have their own names, and everything else, including -2, is auto magazine.
	 */
	String getDefaultLayoutName() {
		String res="";
		switch (InoReaderApp.settings.GetDefaultLayout()) {
			default:
				res = getResources().getString(R.string.txt_auto_magazine);
				break;
			case -1:
				res = getResources().getString(R.string.txt_auto_card);
				break;
			case 0:
				res = getResources().getString(R.string.txt_list_view);
				break;
			case 1:
				res = getResources().getString(R.string.txt_magazine_view);
				break;
			case 2:
				res = getResources().getString(R.string.txt_card_view);
				break;
		}
		return res;
	}
	/**
	 * Maps the stored popularity indicator to its label. The default case falls through into case
	 * 1, so unknown values read as icon only, the same choice the dialog preselects.
	 */
	String getPopularityIndicatorName() {
		String res="";
		switch (InoReaderApp.settings.GetPopularityIndicator()) {
			case 0:
				res = getResources().getString(R.string.text_no_indicator);
				break;
			default:
			case 1:
				res =  getResources().getString(R.string.text_icon_only);
				break;
			case 2:
				res =  getResources().getString(R.string.text_icon_score);
				break;
		}
		return res;
	}

}
