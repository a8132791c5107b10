/*
 * Builds the settings screen that shows app information and local storage figures, and lets the
 * user clear caches, delete articles older than a chosen date and erase search history.
 * onCreateView inflates the layout, applies the saved locale, wires each row and button, and
 * starts a background thread that fills in article count, cache size, article cache size and
 * database size. Disk and database work always runs on plain threads, and results come back to the
 * UI through a Handler created in onCreateView. The chosen cutoff date lives in static fields, so
 * it is shared by every instance and survives recreation of the view. setTheme recolours every
 * view from the Colors arrays indexed by the current theme and runs again on each theme change.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.search.SearchDatabase;
import com.obroto.inoreader.utils.InoToast;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as an AppActionListener, so the host can call onThemeChanged and onActionBarTap on it;
 * setTheme reads rootView, so theme callbacks only work once onCreateView has run.
 */
public class TabAbout extends Fragment implements AppActionListener {

    private Context context = null;
    View rootView;
    TextView about, source, version, verNum;
    TextView dbVersion, dbNum;
    LinearLayout llSource;
    LinearLayout llTermsOfService;
    LinearLayout llPrivacyPolicy;

    TextView cache_size;
    TextView count_articles;
    TextView art_cache, db_size;
    private Button btnClearCache, btnRemove, btnClearSearchHistory;

    /**
     * Cutoff date for article deletion, with month zero-based as Calendar.MONTH returns it; year
     * equal to 0 means no date has been chosen yet in this process.
     */
    static int day;
    static int month;
    static int year;

    public static boolean darkTheme;
    private static boolean homogeneousBg;

    /**
     * Counts taps on the version number; it is an instance field, so it starts at zero again
     * whenever the fragment is recreated.
     */
    int tapCount = 0;

    public static int oldConfigInt;
    private TextView tvDisplayDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The resources configuration is switched to the locale from app settings before any
        // getString call below, so labels and dialog titles resolve in the language the user
        // picked rather than the system one.
        Configuration configOriginal = new Configuration(getResources().getConfiguration());
        configOriginal.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(configOriginal, getResources().getDisplayMetrics());

        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        about = (TextView) rootView.findViewById(R.id.tvAbout);
        source = (TextView) rootView.findViewById(R.id.tvSource);
        version = (TextView) rootView.findViewById(R.id.tvVersion);
        verNum = (TextView) rootView.findViewById(R.id.versionNum);
        dbVersion = (TextView) rootView.findViewById(R.id.tvDBVersion);
        dbNum = (TextView) rootView.findViewById(R.id.dbVersion);

        // Seven taps on the version number show a green toast for 3000 ms, and the counter goes
        // back to zero so the next seven taps show it again.
        verNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if(tapCount>=7) {
                    tapCount = 0;
                    InoToast.show(getActivity(), "V I P",
                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                            Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }
            }
        });

        about.setText(getResources().getString(R.string.about_title));
        source.setText(getResources().getString(R.string.source_title));
        version.setText(getResources().getString(R.string.about_version));
        dbVersion.setText(getResources().getString(R.string.db_version));
        String versionNumber;
        int versionCode;
        try {
            // The label combines versionName and versionCode, e.g. name "2.1" and code 45 give
            // "2.1(45)"; if the package lookup fails, both version labels keep whatever the layout
            // holds.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionNumber = pInfo.versionName;
            versionCode = pInfo.versionCode;
            versionNumber += "(" + versionCode + ")";
            verNum.setText(versionNumber);

            // The database version shown is a fixed string here, not read from the database.
            dbNum.setText("33");

        } catch (PackageManager.NameNotFoundException e) {
        }

        ImageView arrow1 = (ImageView) rootView.findViewById(R.id.alert_arrow1);
        arrow1.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

        ImageView arrow2 = (ImageView) rootView.findViewById(R.id.alert_arrow2);
        arrow2.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

        ImageView arrow3 = (ImageView) rootView.findViewById(R.id.alert_arrow3);
        arrow3.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

        ImageView arrow4 = (ImageView) rootView.findViewById(R.id.alert_arrow4);
        arrow4.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);


        llSource = (LinearLayout) rootView.findViewById(R.id.llSource);
        llSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dialog positions map to the switch cases below by index, so the order of this
                // array and the case numbers must be changed together.
                final CharSequence[] items = {getResources().getString(R.string.lib_swipe_listview),
                        getResources().getString(R.string.lib_pull_to_refresh_listview), getResources().getString(R.string.lib_pull_to_refresh_webview),
                        getResources().getString(R.string.lib_video_webview), getResources().getString(R.string.lib_rounded_image_view), getResources().getString(R.string.lib_picasso) };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                builder.setTitle(getResources().getString(R.string.source_title));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String url = "";
                        switch (item) {
                            case 0:
                                url = "https://github.com/47deg/android-swipelistview";
                                break;
                            case 1:
                                url = "https://github.com/shontauro/android-pulltorefresh-and-loadmore";
                                break;
                            case 2:
                                url = "https://github.com/chrisbanes/Android-PullToRefresh";
                                break;
                            case 3:
                                url = "https://github.com/akhgupta/WebviewVideo";
                                break;
                            case 4:
                                url = " https://github.com/vinc3m1/RoundedImageView";
                                break;
                            case 5:
                                url = " https://github.com/square/picasso";
                                break;
                        }
                        // start_link_in_internal_browser
                        Intent i = new Intent(getActivity(), WebViewActivity.class);
                        i.putExtra("link", url);
                        getActivity().startActivity(i);
                        // overridePendingTransition must come right after startActivity for the
                        // custom enter and exit animations to apply to that transition.
                        getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        llTermsOfService = (LinearLayout) rootView.findViewById(R.id.llTermsOfService);
        llTermsOfService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start_link_in_internal_browser
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("link", "https://www.feedapp.example/tos");
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
        });

        llPrivacyPolicy = (LinearLayout) rootView.findViewById(R.id.llPrivacyPolicy);

        llPrivacyPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("link", "https://www.feedapp.example/privacy_policy");
                getActivity().startActivity(i);
                getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            }
        });

        btnClearCache = (Button) rootView.findViewById(R.id.btnClearCache);
        btnRemove = (Button) rootView.findViewById(R.id.btnRemove);
        btnClearSearchHistory = (Button) rootView.findViewById(R.id.btnClearSearchHistory);
        tvDisplayDate = (TextView) rootView.findViewById(R.id.tvDate);
        count_articles = (TextView) rootView.findViewById(R.id.art_count);
        art_cache = (TextView) rootView.findViewById(R.id.art_cace_size);
        db_size = (TextView) rootView.findViewById(R.id.db_size);
        context = getActivity();
        // Created on the main thread during onCreateView, so every Runnable posted to it runs on
        // the UI thread, where the worker threads below must hand their results because views can
        // only be touched there.
        final Handler handler = new Handler();

        // Initialises the cutoff date to today only the first time; later views keep the date
        // picked earlier because the fields are static.
        if (year == 0) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        File dir = context.getCacheDir();
        // The button starts disabled when there is no cache directory to clear.
        btnClearCache.setEnabled(dir != null && dir.isDirectory());
        btnClearCache.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the button first keeps a second tap from starting another clearing
                // thread while one is still running; the posted Runnable re-enables it.
                btnClearCache.setEnabled(false);

                // Continue with delete operation
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        File dir = context.getCacheDir();
                        if (dir != null && dir.isDirectory()) {
                            // Removes the whole cache directory tree, including the directory
                            // itself.
                            deleteDir(dir);
                        }

                        InoReaderApp.dataManager.imageLoader.clearCache();
                        InoReaderApp.getInstance().clearApplicationData();
                        ImageLoader.getInstance().clearDiskCache();
                        ImageLoader.getInstance().clearMemoryCache();
                        File fileImagesCache = ImageLoader.getInstance().getDiskCache().getDirectory();
                        // Empties the image loader disk cache folder but keeps the folder, unlike
                        // deleteDir above.
                        deleteDirChildren(fileImagesCache);

                        // The figures are gathered on the worker thread after clearing, so the
                        // labels show sizes after deletion; only the final setText calls run on
                        // the UI thread.
                        final long count_articles_value = InoReaderApp.db.getArticlesCount();
                        final String cache_size_value = getCacheSize();
                        final String cache_articles_size = sizeInMB(folderSize(InoReaderApp.dataManager.getArticlesCacheDir()));
                        final String database_size = sizeInMB(InoReaderApp.getDatabaseSize());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cache_size.setText(cache_size_value);
                                btnClearCache.setEnabled(true);
                                count_articles.setText(String.valueOf(count_articles_value));
                                art_cache.setText(cache_articles_size);
                                db_size.setText(database_size);
                            }
                        });

                    }
                }).start();
            }
        });

        // Month is zero-based, so one is added for display: month 0 shows as 1; the trailing space
        // is part of the label text.
        tvDisplayDate.setText(day + "/" + (month + 1) + "/" + year + " ");

        LinearLayout ll_remove_articles = (LinearLayout) rootView.findViewById(R.id.ll_remove_articles);
        ll_remove_articles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                builder.setTitle(getResources().getString(R.string.date_sign));

                // The picker starts at the stored cutoff date; the static fields change only when
                // OK is pressed, and Cancel leaves them as they were.
                final DatePicker datePicker = new DatePicker(context);
                datePicker.init(year, month, day, null);
                datePicker.setCalendarViewShown(false);
                builder.setView(datePicker);

                builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        year = datePicker.getYear();
                        month = datePicker.getMonth();
                        day = datePicker.getDayOfMonth();
                        tvDisplayDate.setText(day + "/" + (month + 1) + "/" + year + " ");
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.show();
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled until the deletion thread posts back, so two deletions never overlap
                // from this button.
                btnRemove.setEnabled(false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Builds local midnight of the chosen day with the Date setters; the year
                        // is given as an offset from 1900, which is how java.util.Date counts
                        // years, and setDate sets the day of the month.
                        Date d = new Date();
                        d.setYear(year - 1900);
                        d.setMonth(month);
                        d.setDate(day);
                        d.setHours(0);
                        d.setMinutes(0);
                        d.setSeconds(0);
                        // Articles older than this epoch-millisecond cutoff are deleted first, and
                        // only then are cached article files with no matching database row
                        // removed, so the cache cleanup sees the reduced article set.
                        InoReaderApp.db.deleteOlderArticles(d.getTime());
                        InoReaderApp.dataManager.deleteCahceForArticlesNotInDB();

                        final long allArticlesCount_final = InoReaderApp.db.getArticlesCount();
                        final String cache_articles_size = sizeInMB(folderSize(InoReaderApp.dataManager.getArticlesCacheDir()));
                        final String database_size = sizeInMB(InoReaderApp.getDatabaseSize());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This path writes the count, article cache size and database size
                                // together into the article count label, while the initial load
                                // and cache clearing put them in three separate labels.
                                count_articles.setText(String.valueOf(allArticlesCount_final) + "\nArticles cache: " + cache_articles_size + "\nDB size: " + database_size);
                                btnRemove.setEnabled(true);
                            }
                        });
                    }
                }).start();
            }
        });


        btnClearSearchHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the history deletion off the UI thread; no button is disabled and nothing
                // is posted back when it finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new SearchDatabase.SearchOpenHelper(context).deleteSearchHistory();
                    }
                }).start();
            }
        });


        // Looked up before the initial thread starts, because that thread's posted Runnable writes
        // to cache_size.
        cache_size = (TextView) rootView.findViewById(R.id.cache_size);

        new Thread(new Runnable() {

            @Override
            public void run() {
                final long count_articles_value = InoReaderApp.db.getArticlesCount();
                final String cache_size_value = getCacheSize();
                final String cache_articles_size = sizeInMB(folderSize(InoReaderApp.dataManager.getArticlesCacheDir()));
                final String database_size = sizeInMB(InoReaderApp.getDatabaseSize());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cache_size.setText(cache_size_value);
                        btnClearCache.setEnabled(true);
                        count_articles.setText(String.valueOf(count_articles_value));
                        art_cache.setText(cache_articles_size);
                        db_size.setText(database_size);
                    }
                });
            }
        }).start();

        setTheme();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is tracked only when the user setting allows it.
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getActivity().getApplication()).trackView(context, "Settings Storage Screen");
        }
    }

    @Override
    public void onThemeChanged() {
        setTheme();
    }

    /**
     * Every colour comes from a per-theme array indexed by Colors.currentTheme, so calling this
     * again after that index changes recolours the whole screen in place; it needs rootView and
     * the view fields assigned in onCreateView.
     */
    public void setTheme() {
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_3).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_4).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_5).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_6).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_7).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_8).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        about.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        source.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        version.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        verNum.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        dbVersion.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        dbNum.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        ImageView arrow1 = (ImageView) rootView.findViewById(R.id.alert_arrow1);
        arrow1.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        ImageView arrow2 = (ImageView) rootView.findViewById(R.id.alert_arrow2);
        arrow2.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        ImageView arrow3 = (ImageView) rootView.findViewById(R.id.alert_arrow3);
        arrow3.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        ImageView arrow4 = (ImageView) rootView.findViewById(R.id.alert_arrow4);
        arrow4.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        TextView tvTermsOfService = (TextView) rootView.findViewById(R.id.tvTermsOfService);
        tvTermsOfService.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        TextView tvPrivacyPolicy = (TextView) rootView.findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // Colors.setColorSelector gives each clickable row a pressed colour and a normal colour
        // taken from the same theme index.
        Colors.setColorSelector(llSource, Colors.SELECTOR_COLOR[Colors.currentTheme],
                Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(llTermsOfService, Colors.SELECTOR_COLOR[Colors.currentTheme],
                Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(llPrivacyPolicy, Colors.SELECTOR_COLOR[Colors.currentTheme],
                Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        TextView tv = (TextView) rootView.findViewById(R.id.local_storage);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.app_cache);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.cache_text);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.cache_size);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.remove_arts);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.art_count_text);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.art_count);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.art_cache_text);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.art_cace_size);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.db_size_text);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.db_size);
        tv.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        tv = (TextView) rootView.findViewById(R.id.clear_history);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvDisplayDate.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ll_cache);
        layout.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);

        layout = (LinearLayout) rootView.findViewById(R.id.ll_art_data);
        layout.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);

        // One border drawable object is created per call and set as the background of all three
        // buttons.
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setCornerRadius(2);
        borderDrawable.setStroke(1, Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        btnClearCache.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        btnClearCache.setBackground(borderDrawable);

        btnRemove.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        btnRemove.setBackground(borderDrawable);

        btnClearSearchHistory.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        btnClearSearchHistory.setBackground(borderDrawable);
    }

    /**
     * Deletes depth-first: each child, file or folder, is removed before its parent, and the first
     * failed deletion stops the walk and returns false, leaving the remaining entries on disk. For
     * a plain file the loop is skipped and only delete is called.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Same walk as deleteDir but keeps dir itself; it returns true when dir is null or not a
     * directory, and false at the first child that cannot be deleted.
     */
    public static boolean deleteDirChildren(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the size of the "app_webview" folder found next to the cache directory,
     * then the cache directory itself and the ImageLoader disk cache. The result is formatted by
     * sizeInMB.
     */
    String getCacheSize() {
        File dir = context.getCacheDir();
        long cacheSizeBytes = 0;

        // Looks in the parent of the cache directory for an entry named exactly "app_webview" and
        // adds its size; other siblings are not counted.
        File cacheParent = new File(dir.getParent());
        // Add the "app_webview" folder next to the cache dir
        if (cacheParent.exists()) {
            String[] cacheParentContent = cacheParent.list();
            for (String s : cacheParentContent) {
                if (s.equals("app_webview")) {
                    cacheSizeBytes += folderSize(new File(cacheParent, s));
                }
            }
        }

        // cache dir itself and the ImageLoader disk cache, which may be that same directory
        File imagesDir = ImageLoader.getInstance().getDiskCache().getDirectory();
        // When the image loader keeps its disk cache in the cache directory itself, that folder is
        // counted only once; e.g. cache dir 2 MB and a separate images dir 3 MB give 5 MB, while a
        // shared directory gives 2 MB.
        cacheSizeBytes += folderSize(dir) + (dir.equals(imagesDir) ? 0 : folderSize(imagesDir));
        return (sizeInMB(cacheSizeBytes));
    }

    /**
     * Converts bytes to megabytes by dividing by 1024 twice; under 1 MB it reports kilobytes
     * instead. For example 524288 bytes is 0.5 MB, so it returns "512.00 KB", while 3145728 bytes
     * returns "3.00 MB", and 0 bytes gives "0.00 KB". String.format uses the default locale, so
     * the decimal separator follows it.
     */
    String sizeInMB(long cacheSizeBytes) {
        String sign = " KB";
        double size = cacheSizeBytes / 1024.0;
        size = size / 1024;
        if (size < 1) {
            sign = " KB";
            size = cacheSizeBytes / 1024.0;
        } else {
            sign = " MB";
        }

        return String.format("%.2f", size) + sign;
    }

    /**
     * Sums file lengths recursively: null gives 0, a plain file gives its own length, and a
     * directory gives the total of every file beneath it. Any exception stops the walk, and the
     * total counted up to that point is returned.
     */
    public static Long folderSize(File dir) {
        Long size = 0L;
        if (dir == null) {
            return size;
        }
        try {
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (file.isFile())
                        size += file.length();
                    else
                        size += folderSize(file);
                }
            } else if (dir.isFile()) {
                size += dir.length();
                return size;
            }
        } catch (Exception e) {
            // ignore and return the size summed so far
        }
        return size;
    }

    @Override
    public void onActionBarTap() {}

}
