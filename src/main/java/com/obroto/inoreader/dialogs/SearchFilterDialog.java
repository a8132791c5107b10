/*
 * Shows a bottom-anchored, full-screen dialog that edits the shared search filter in
 * InoReaderApp.dataManager.searchFilter. show builds the layout, colours each view from the Colors
 * arrays indexed by Colors.currentTheme, and wires each chip to write an integer code into match,
 * searchIn, sortBy or age and then call updateButtons, which repaints every chip group from the
 * filter's current values. Language and custom-interval choices go through SelectFromDictDialog
 * and CustomIntervalDialog callbacks. The language list is fetched on a worker thread when the
 * cached dictionary is empty, and the result is handed back to the main thread before the picker
 * opens. show must run first, because updateButtons, resetFilters and showSelectLanguage use the
 * dialog and view fields it sets.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance drives one dialog at a time; calling show again replaces the context, listener,
 * dialog and every view field with the new dialog's.
 */
public class SearchFilterDialog {
    /**
     * Callback with no arguments; a receiver that needs the chosen filter reads it from
     * InoReaderApp.dataManager.searchFilter, where every handler in this class writes directly.
     */
    public interface  OnSearchFilterDismissListener
    {
        void onSearchFilterDismissed();
    }
    /**
     * May be null; the dismiss handler checks for null before calling it.
     */
    private OnSearchFilterDismissListener onSearchFilterDismissedListener;

    /**
     * Used to create the dialog, resolve strings, open child dialogs and show or hide the progress
     * indicator during the language fetch.
     */
    Activity mContext;

    /**
     * Null until show runs; resetFilters and the language callbacks look up views through it, so
     * they depend on show having been called.
     */
    Dialog dialogSeacrhFilter;

    /**
     * Chip views in four groups (match, search-in, sort, age). updateButtons gives exactly one
     * chip per group the active colours, as long as the group's filter field holds a code it
     * handles.
     */
    TextView tvMatchAll, tvMatchAny, tvMatchPhrase, tvMatchAdvanced,
    tvTitleContent, tvTitleOnly, tvContentOnly,
    tvNewestFirst, tvOldestFirst, tvBestFirst,
    tvPast24Hours, tvPastWeek, tvPastMont, tvPastYear, tvAllTime, tvCustomInterval;

    /**
     * Builds the dialog, shows it, then binds views and handlers. The initial chip state comes
     * from whatever values searchFilter already holds, so the dialog reopens with the last
     * selection.
     */
    public void show(Activity mContext, OnSearchFilterDismissListener onSearchFilterDismissedListener)
    {
        this.mContext=mContext;
        this.onSearchFilterDismissedListener = onSearchFilterDismissedListener;

        // Full-screen style, plus slide-in animation, 50% dimming, no title bar and bottom
        // gravity, so the sheet sits at the bottom edge over a half-dimmed screen.
        dialogSeacrhFilter=new Dialog(mContext, R.style.full_screen_dialog);
        dialogSeacrhFilter.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogSeacrhFilter.getWindow().setDimAmount(0.5f);
        dialogSeacrhFilter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSeacrhFilter.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        dialogSeacrhFilter.setContentView(R.layout.search_filter_dlg);
        dialogSeacrhFilter.show();

        // Fires for every dismissal, whether from the close icon or any other way the dialog is
        // dismissed, and forwards it to the caller's listener when one was given.
        dialogSeacrhFilter.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(SearchFilterDialog.this.onSearchFilterDismissedListener!=null)
                    SearchFilterDialog.this.onSearchFilterDismissedListener.onSearchFilterDismissed();
            }
        });

        // All chip lookups must finish before the first updateButtons call below, because that
        // method dereferences every one of these fields.
        tvMatchAll=(TextView)dialogSeacrhFilter.findViewById(R.id.tv_match_all);
        tvMatchAny=(TextView)dialogSeacrhFilter.findViewById(R.id.tv_match_any);
        tvMatchPhrase=(TextView)dialogSeacrhFilter.findViewById(R.id.tv_match_phrase);
        tvMatchAdvanced=(TextView)dialogSeacrhFilter.findViewById(R.id.tv_match_advanced);

        tvTitleContent = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_title_content);
        tvTitleOnly = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_title_only);
        tvContentOnly = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_content_only);

        tvNewestFirst = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_newest_first);
        tvOldestFirst = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_oldest_first);
        tvBestFirst = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_best_first);

        tvPast24Hours = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_past_24_hours);
        tvPastWeek = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_past_week);
        tvPastMont = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_past_month);
        tvPastYear = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_past_year);
        tvAllTime = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_all_time);
        tvCustomInterval = (TextView)dialogSeacrhFilter.findViewById(R.id.tv_custom_interval);

        LinearLayout llContainer = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_container);
        // Theme colours are read once here; a theme change while the dialog is open does not
        // repaint these views.
        llContainer.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ImageView imgClose = (ImageView) dialogSeacrhFilter.findViewById(R.id.img_close);
        imgClose.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // Dismissing here also runs the dismiss listener registered above, so the caller is
        // notified on close.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogSeacrhFilter.dismiss();
            }
        });

        TextView tvTitle = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_title);
        tvTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        TextView tvLanguage = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_language);
        TextView tvLanguageTitle = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_title_language);

        TextView tvReset = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_reset_all);
        tvReset.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        // Reset writes the default values back into the shared filter and repaints. It leaves the
        // dialog open and does not call the dismiss listener.
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetFilters();
            }
        });

        LinearLayout llTitltSeparator = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_title_separator);
        llTitltSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        tvLanguage.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tvLanguageTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // Label for the current language: an empty or null code means all languages; otherwise the
        // display name is looked up by code in the cached supported-language map.
        String srName = "";
        if(MiscUtils.isNullOrEmpty(InoReaderApp.dataManager.searchFilter.sl))
            srName = mContext.getString(R.string.text_all_languages);
        else
        {
            srName = InoReaderApp.dataManager.dictSupportedLanguages.get(InoReaderApp.dataManager.searchFilter.sl);
        }

        tvLanguageTitle = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_title_language);
        // Professional users see the plain name. Other users see the name plus an orange suffix,
        // and a tap on the row sends them to the upgrade dialog instead of the picker.
        if(InoReaderApp.dataManager.isProfessionalUser())
            tvLanguageTitle.setText(srName);
        else
        {
            // Non-pro users see the language followed by an orange " PRO" label
            TextAppearanceSpan textAppearanceSpanProLabel =
                    new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL,
                            (int) tvLanguageTitle.getTextSize(), null, null);

            // The name and the suffix each get their own span object at the view's current text
            // size in pixels, truncated to int. Appending keeps sbPro's spans, so only the suffix
            // is orange.
            SpannableStringBuilder sbLanguage = new SpannableStringBuilder(srName);
            sbLanguage.setSpan(textAppearanceSpanProLabel, 0, srName.length(), 0);

            SpannableStringBuilder sbPro = new SpannableStringBuilder(" PRO");
            textAppearanceSpanProLabel =
                    new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL,
                            (int) tvLanguageTitle.getTextSize(), null, null);
            // 4 is the length of " PRO", leading space included, so the span covers the whole
            // suffix.
            sbPro.setSpan(textAppearanceSpanProLabel, 0, 4, 0);
            ForegroundColorSpan colorSpanForegroundColor =
                    new ForegroundColorSpan(Colors.MAGIC_ORANGE[Colors.currentTheme]);
            sbPro.setSpan(colorSpanForegroundColor, 0, 4, 0);

            sbLanguage.append(sbPro);
            tvLanguageTitle.setText(sbLanguage);

        }

        TextView tvLanguageChange = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_language_change);
        tvLanguageChange.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        LinearLayout llLanguageContent = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_language_content);
        // Tapping the row routes by account type. Non-pro users open UpgradeDialog tagged
        // "LanguageProUpgrade". Pro users open the picker right away if languages are cached, or
        // trigger a fetch that opens the picker itself once data arrives.
        llLanguageContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!InoReaderApp.dataManager.isProfessionalUser())
                {
                    UpgradeDialog upgradeDialog = new UpgradeDialog();
                    upgradeDialog.show(mContext, "LanguageProUpgrade");

                }
                else
                {
                    if(InoReaderApp.dataManager.dictSupportedLanguages.size()>0)
                        showSelectLanguage();
                    else
                        getSupportedLanguages();
                }

            }
        });

        LinearLayout llLanguageSeparator = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_separator_language);
        llLanguageSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView tvMatch = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_match);
        tvMatch.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        final ImageView imgAdvancedInfo = (ImageView) dialogSeacrhFilter.findViewById(R.id.img_advanced_info);
        imgAdvancedInfo.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        // The info icon opens AdvancedSearchDialog on top of this dialog; the filter itself is
        // left unchanged.
        imgAdvancedInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AdvancedSearchDialog advancedSearchDialog = new AdvancedSearchDialog();
                advancedSearchDialog.show(mContext);

            }
        });
        // Paints the initial state of all groups and the custom-interval label. Each later
        // updateButtons call in show repaints everything again, so any one of them sets the full
        // initial state.
        updateButtons();
        // Match codes as wired here: tvMatchAll 0, tvMatchAny 1, tvMatchPhrase 2, tvMatchAdvanced
        // 3. updateButtons checks for the same numbers, so a change to one side must be made on
        // the other too.
        tvMatchAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.match = 0;
                updateButtons();
            }
        });
        tvMatchAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.match = 1;
                updateButtons();
            }
        });
        tvMatchPhrase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.match = 2;
                updateButtons();
            }
        });
        tvMatchAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.match = 3;
                updateButtons();
            }
        });

        LinearLayout llMatchSeparator = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_separator_match);
        llMatchSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView tvSearchIn = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_searchin);
        tvSearchIn.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        updateButtons();
        // Search-in codes are not in view order: tvTitleContent writes 0, tvTitleOnly writes 2 and
        // tvContentOnly writes 1. The branches in updateButtons follow the same mapping.
        tvTitleContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.searchIn = 0;
                updateButtons();
            }
        });
        tvTitleOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.searchIn = 2;
                updateButtons();
            }
        });
        tvContentOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.searchIn = 1;
                updateButtons();
            }
        });

        LinearLayout llSearchInSeparator = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_separator_searchin);
        llSearchInSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView tvSortBy = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_sortby);
        tvSortBy.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        updateButtons();
        // Sort codes: tvNewestFirst 0, tvOldestFirst 1, tvBestFirst 2.
        tvNewestFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.sortBy = 0;
                updateButtons();
            }
        });
        tvOldestFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.sortBy = 1;
                updateButtons();
            }
        });
        tvBestFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.sortBy = 2;
                updateButtons();
            }
        });

        LinearLayout llSortBySeparator = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_separator_sortby);
        llSortBySeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView tvPublicationAge = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_age);
        tvPublicationAge.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        updateButtons();
        // Age codes start at 1 (tvPast24Hours) and run to 5 (tvAllTime), with 6 for the custom
        // interval below. No chip writes 0, and updateButtons has no branch for it.
        tvPast24Hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.age = 1;
                updateButtons();
            }
        });
        tvPastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.age = 2;
                updateButtons();
            }
        });
        tvPastMont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.age = 3;
                updateButtons();
            }
        });
        tvPastYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.age = 4;
                updateButtons();
            }
        });
        tvAllTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InoReaderApp.dataManager.searchFilter.age = 5;
                updateButtons();
            }
        });

        // Selects age code 6 and fills in a default range if none is set. It then opens the
        // interval picker with the stored range, which is kept in epoch seconds. updateButtons
        // here runs before the default range is written, so the label shows the old text until the
        // picker's callback repaints.
        tvCustomInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InoReaderApp.dataManager.searchFilter.age = 6;
                updateButtons();

                // Default interval: from one month ago until the end of today
                if(InoReaderApp.dataManager.searchFilter.rangeTo ==0) {

                    // Example: tapped at 14:20 on some day. rangeTo becomes 23:59:59 local time
                    // that day. rangeFrom becomes 00:00:00 on the same day-of-month one month
                    // earlier; Calendar clamps the day when that month is shorter. Milliseconds
                    // are not cleared but are dropped by the division by 1000.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);

                    Date rangeTo = cal.getTime();

                    // Milliseconds are divided down to whole seconds before being stored in the
                    // int field.
                    InoReaderApp.dataManager.searchFilter.rangeTo = (int) (rangeTo.getTime() / 1000);

                    // The calendar still holds the end-of-day time set above, so stepping back a
                    // month and then zeroing the clock gives the start of that earlier day.
                    cal.add(Calendar.MONTH, -1);
                    cal.set(Calendar.HOUR_OF_DAY, 00);
                    cal.set(Calendar.MINUTE, 00);
                    cal.set(Calendar.SECOND, 00);

                    Date rangeFrom = cal.getTime();
                    InoReaderApp.dataManager.searchFilter.rangeFrom = (int) (rangeFrom.getTime() / 1000);

                }

                CustomIntervalDialog customIntervalDialog = new CustomIntervalDialog();
                // The stored seconds are widened to long before multiplying by 1000. A current
                // epoch-seconds value times 1000 is far above the int range, so int arithmetic
                // would wrap to a wrong date.
                customIntervalDialog.show(mContext,
                        new Date(((long) InoReaderApp.dataManager.searchFilter.rangeFrom * 1000)),
                        new Date(((long)InoReaderApp.dataManager.searchFilter.rangeTo*1000)),
                        new CustomIntervalDialog.OnCustomIntervalDismissListener() {
                    @Override
                    public void onCustomIntervalDismissed(Date rangeFrom, Date rangeTo) {


                        // Whatever times the picker returns, the range is widened to whole days:
                        // the start is snapped to 00:00:00 and the end to 23:59:59 in the default
                        // time zone. setTime replaces every field, so reusing one Calendar for
                        // both ends is fine.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(rangeFrom);
                        cal.set(Calendar.HOUR_OF_DAY, 00);
                        cal.set(Calendar.MINUTE, 00);
                        cal.set(Calendar.SECOND, 00);

                        Date rFrom = cal.getTime();
                        InoReaderApp.dataManager.searchFilter.rangeFrom = (int) (rFrom.getTime() / 1000);

                        cal.setTime(rangeTo);
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);

                        Date rTo = cal.getTime();
                        InoReaderApp.dataManager.searchFilter.rangeTo = (int) (rTo.getTime() / 1000);
                        // Repaints so the custom chip's label shows the newly stored range.
                        updateButtons();
                    }
                });
            }
        });

        // Enables the custom chip for pro users only and fades it to 60% otherwise. updateButtons
        // applies the same rule every time it runs.
        if(InoReaderApp.dataManager.isProfessionalUser())
        {
            tvCustomInterval.setClickable(true);
            tvCustomInterval.setAlpha(1f);
        }
        else
        {
            tvCustomInterval.setClickable(false);
            tvCustomInterval.setAlpha(0.6f);
        }

        LinearLayout llAgeSeparator = (LinearLayout) dialogSeacrhFilter.findViewById(R.id.ll_separator_age);
        llAgeSeparator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
    }

    /**
     * Repaints every chip from the shared filter. The chip matching each field's code gets
     * CONTENT_BACKGROUND_COLOR text on a CONTENT_ACTIVE_COLOR shape; the others get secondary text
     * on CONTENT_SELECT_COLOR, all built with a 14dp value converted to pixels. A code with no
     * branch leaves that group as it was.
     */
    void updateButtons()
    {
        if(InoReaderApp.dataManager.searchFilter.match == 0)
        {
            tvMatchAll.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvMatchAny.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchPhrase.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchAdvanced.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvMatchAll, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAny, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchPhrase, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAdvanced, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if(InoReaderApp.dataManager.searchFilter.match == 1)
        {
            tvMatchAll.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchAny.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvMatchPhrase.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchAdvanced.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvMatchAll, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAny, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchPhrase, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAdvanced, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));

        }
        else if(InoReaderApp.dataManager.searchFilter.match == 2)
        {
            tvMatchAll.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchAny.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchPhrase.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvMatchAdvanced.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvMatchAll, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAny, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchPhrase, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAdvanced, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));

        }
        else if(InoReaderApp.dataManager.searchFilter.match == 3)
        {
            tvMatchAll.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchAny.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchPhrase.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvMatchAdvanced.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            Colors.setShape(tvMatchAll, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAny, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchPhrase, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvMatchAdvanced, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));

        }

        // Branch order follows the codes written by the search-in chips: 0 title and content, 2
        // title only, 1 content only.
        if(InoReaderApp.dataManager.searchFilter.searchIn == 0)
        {
            tvTitleContent.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvTitleOnly.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvContentOnly.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvTitleContent, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvTitleOnly, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvContentOnly, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if(InoReaderApp.dataManager.searchFilter.searchIn == 2)
        {
            tvTitleContent.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvTitleOnly.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvContentOnly.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvTitleContent, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvTitleOnly, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvContentOnly, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if(InoReaderApp.dataManager.searchFilter.searchIn == 1)
        {
            tvTitleContent.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvTitleOnly.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvContentOnly.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            Colors.setShape(tvTitleContent, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvTitleOnly, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvContentOnly, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }

        if(InoReaderApp.dataManager.searchFilter.sortBy == 0)
        {
            tvNewestFirst.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvOldestFirst.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvBestFirst.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvNewestFirst, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvOldestFirst, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvBestFirst, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if(InoReaderApp.dataManager.searchFilter.sortBy == 1)
        {
            tvNewestFirst.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvOldestFirst.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvBestFirst.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvNewestFirst, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvOldestFirst, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvBestFirst, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if(InoReaderApp.dataManager.searchFilter.sortBy == 2)
        {
            tvNewestFirst.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvOldestFirst.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvBestFirst.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            Colors.setShape(tvNewestFirst, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvOldestFirst, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvBestFirst, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }

        // Six branches for age codes 1 to 6; code 6 highlights the custom-interval chip.
        if(InoReaderApp.dataManager.searchFilter.age == 1)
        {
            tvPast24Hours.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvPastWeek.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastMont.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastYear.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvAllTime.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvCustomInterval.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvPast24Hours, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastWeek, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastMont, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastYear, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvAllTime, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvCustomInterval, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if (InoReaderApp.dataManager.searchFilter.age == 2)
        {
            tvPast24Hours.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastWeek.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvPastMont.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastYear.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvAllTime.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvCustomInterval.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvPast24Hours, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastWeek, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastMont, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastYear, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvAllTime, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvCustomInterval, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if (InoReaderApp.dataManager.searchFilter.age == 3)
        {
            tvPast24Hours.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastWeek.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastMont.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvPastYear.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvAllTime.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvCustomInterval.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvPast24Hours, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastWeek, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastMont, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastYear, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvAllTime, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvCustomInterval, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if (InoReaderApp.dataManager.searchFilter.age == 4)
        {
            tvPast24Hours.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastWeek.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastMont.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastYear.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvAllTime.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvCustomInterval.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvPast24Hours, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastWeek, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastMont, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastYear, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvAllTime, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvCustomInterval, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if (InoReaderApp.dataManager.searchFilter.age == 5)
        {
            tvPast24Hours.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastWeek.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastMont.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastYear.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvAllTime.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            tvCustomInterval.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            Colors.setShape(tvPast24Hours, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastWeek, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastMont, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastYear, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvAllTime, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvCustomInterval, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }
        else if (InoReaderApp.dataManager.searchFilter.age == 6)
        {
            tvPast24Hours.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastWeek.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastMont.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvPastYear.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvAllTime.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            tvCustomInterval.setTextColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            Colors.setShape(tvPast24Hours, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastWeek, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastMont, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvPastYear, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvAllTime, Colors.CONTENT_SELECT_COLOR[Colors.currentTheme], UIutils.dp2px(14));
            Colors.setShape(tvCustomInterval, Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme], UIutils.dp2px(14));
        }

        // The custom chip shows the stored range as "MMM d, yyyy - MMM d, yyyy", formatted in the
        // default locale and time zone, whenever rangeTo is non-zero, even while another age chip
        // is selected. Otherwise it shows the default custom-interval string.
        String sCustomInterval;
        if(InoReaderApp.dataManager.searchFilter.rangeTo !=0) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
            String startDate = sdf.format(new Date(((long) InoReaderApp.dataManager.searchFilter.rangeFrom * 1000)));
            String endDate = sdf.format(new Date(((long) InoReaderApp.dataManager.searchFilter.rangeTo * 1000)));
            sCustomInterval = startDate+" - "+endDate;
        }
        else
            sCustomInterval = mContext.getString(R.string.text_custom_interval);

        // Non-pro users get the same orange " PRO" suffix as the language row, and the chip stays
        // unclickable at 60% opacity, so tapping it never reaches the range handler.
        if(InoReaderApp.dataManager.isProfessionalUser())
        {
            tvCustomInterval.setText(sCustomInterval);
            tvCustomInterval.setClickable(true);
            tvCustomInterval.setAlpha(1f);
        }
        else
        {

            TextAppearanceSpan textSpanBlack =
                    new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL,
                            (int) tvCustomInterval.getTextSize(), null, null);

            SpannableStringBuilder sbInterval = new SpannableStringBuilder(sCustomInterval);
            sbInterval.setSpan(textSpanBlack, 0, sCustomInterval.length(), 0);

            SpannableStringBuilder sbPro = new SpannableStringBuilder(" PRO");
            textSpanBlack =
                    new TextAppearanceSpan("sans-serif-medium", Typeface.NORMAL,
                            (int) tvCustomInterval.getTextSize(), null, null);
            sbPro.setSpan(textSpanBlack, 0, 4, 0);
            ForegroundColorSpan colorSpanForegroundColor =
                    new ForegroundColorSpan(Colors.MAGIC_ORANGE[Colors.currentTheme]);
            sbPro.setSpan(colorSpanForegroundColor, 0, 4, 0);

            sbInterval.append(sbPro);
            tvCustomInterval.setText(sbInterval);

            tvCustomInterval.setClickable(false);
            tvCustomInterval.setAlpha(0.6f);
        }

    }

    /**
     * Restores default filter values: articlesFrom, match, searchIn and sortBy set to 0, age set
     * to 4 (the past-year chip, per the wiring above), the range cleared to 0, and the language
     * emptied. Clearing rangeTo returns the custom label to its default text.
     */
    void resetFilters()
    {
        InoReaderApp.dataManager.searchFilter.articlesFrom = 0;

        InoReaderApp.dataManager.searchFilter.match = 0;
        InoReaderApp.dataManager.searchFilter.searchIn = 0;
        InoReaderApp.dataManager.searchFilter.sortBy = 0;
        InoReaderApp.dataManager.searchFilter.age = 4;
        InoReaderApp.dataManager.searchFilter.rangeFrom = 0;
        InoReaderApp.dataManager.searchFilter.rangeTo = 0;
        InoReaderApp.dataManager.searchFilter.sl = "";

        // updateButtons never touches the language row, so its label is reset here directly.
        TextView tvLanguageTitle = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_title_language);
        tvLanguageTitle.setText(mContext.getString(R.string.text_all_languages));

        updateButtons();
    }

    /**
     * Opens a picker over all supported languages, with an "all languages" entry keyed by the
     * empty code. A selection that differs from the current code is written to the filter and
     * shown on the language row.
     */
    void showSelectLanguage()
    {

        // LinkedHashMap keeps insertion order, so the all-languages entry comes first and the
        // supported languages follow in the cached map's iteration order.
        final LinkedHashMap<String, String> dictLangs = new LinkedHashMap<String, String>();
        dictLangs.put("", mContext.getString(R.string.text_all_languages));
        dictLangs.putAll(InoReaderApp.dataManager.dictSupportedLanguages);

        SelectFromDictDialog selectFromDictDialog = new SelectFromDictDialog();
        // Passes the menu title, the current language code as a String and the map of code-to-name
        // entries.
        selectFromDictDialog.show(mContext,
                mContext.getString(R.string.menu_item_language),
                 ""+InoReaderApp.dataManager.searchFilter.sl,
                dictLangs,
                new SelectFromDictDialog.OnSelectFromDictDismissListener() {
                    @Override
                    public void onSelectFromDictDismissed(String selectedKey) {

                        // Only a changed key is stored. The label comes from dictLangs rather than
                        // the cache, so choosing the empty key shows the all-languages text.
                        if(!InoReaderApp.dataManager.searchFilter.sl.equals(selectedKey))
                        {
                            InoReaderApp.dataManager.searchFilter.sl = selectedKey;

                            TextView tvLanguageTitle = (TextView) dialogSeacrhFilter.findViewById(R.id.tv_title_language);
                            tvLanguageTitle.setText(dictLangs.get(InoReaderApp.dataManager.searchFilter.sl));
                        }
                    }
                });
    }

    /**
     * Fetches the supported-language list from the server on a new thread while a progress
     * indicator is shown. The indicator is hidden on the main thread, and the shared cache is
     * replaced only if at least one language was parsed.
     */
    void getSupportedLanguages()
    {
        // Filled only by the worker thread and read only in the Runnable it posts after the loop
        // ends, so the two threads never use it at the same time.
        final LinkedHashMap<String, String> dictSupportedLanguages = new LinkedHashMap<String, String>();

        UIutils.showProgress(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {

                try
                {
                    // A POST to server_address plus "rules/supported-languages" with no body; the
                    // response is expected as a JSON object with a "languages" array.
                    String reqURl = InoReaderApp.server_address+"rules/supported-languages";

                    NetRequests httpRequest = new NetRequests();
                    JSONObject jObject = httpRequest.postJSONToUrl(reqURl, null);

                    if((jObject!=null) && !jObject.isNull("languages"))
                    {
                        JSONArray jsonArray = jObject.getJSONArray("languages");

                        for(int i=0;i<jsonArray.length();i++)
                        {
                            JSONObject jOsupp = jsonArray.getJSONObject(i);
                            // Entries missing either "code" or "name" are skipped rather than
                            // stored with a null.
                            if(!jOsupp.isNull("code") && !jOsupp.isNull("name"))
                                dictSupportedLanguages.put(jOsupp.getString("code"),
                                        jOsupp.getString("name"));
                        }
                    }

                }
                catch (Exception e)
                {

                }

                // UI work must happen on the main thread, so the result is posted through the
                // app's main handler.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The indicator is hidden on every path. If nothing was parsed, the cache
                        // stays untouched and no picker or message appears, so the user can simply
                        // tap again.
                        UIutils.hideProgress(mContext);
                        if(dictSupportedLanguages.size()>0) {
                            // The cache is cleared and refilled, not merged, so it holds exactly
                            // the server's latest list before showSelectLanguage copies it.
                            InoReaderApp.dataManager.dictSupportedLanguages.clear();
                            InoReaderApp.dataManager.dictSupportedLanguages.putAll(dictSupportedLanguages);

                            showSelectLanguage();
                        }
                    }
                });
            }
        }).start();
    }

}
