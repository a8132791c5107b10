package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import java.util.ArrayList;

public class ArticlesFragment extends Fragment implements
        AppActionListener, KeyListener{
    public Activity activity;
    InoOfflineItem offlineItem;
    public Context context = null;
    boolean readOlderArts = false;

    /**
     * Opens the drawer's item menu for the stream whose id is currently in dataManager.item_id.
     */
    void showItemSettings()
    {
        // Only MainActivity hosts the navigation drawer whose item menu is opened here.
        if (activity instanceof MainActivity){
            InoTagSubscription currentFeedItem = null;

            // The broadcast stream has no downloaded entry, so its menu item is built here with a
            // fixed label and id.
            if (InoReaderApp.dataManager.item_id.equals("user/-/state/com.google/broadcast"))
            {
                currentFeedItem = new InoTagSubscription(0,
                        "user/-/state/com.google/broadcast",
                        "",
                        getString(R.string.text_my_channel),
                        0,
                        "my_channel",
                        "",
                        "my_channel",
                        null);
            }
            else if (InoReaderApp.dataManager.item_id.startsWith("state/com.google/")) {
                for (InoTagSubscription item : InoReaderApp.dataManager.mainHeaderItems) {
                    if (item.id.equals(InoReaderApp.dataManager.item_id))
                    {
                        currentFeedItem = item;
                        break;
                    }
                }
            } else {
                for (InoTagSubscription item : InoReaderApp.dataManager.mDownloadedItems) {
                    if (item.id.equals(InoReaderApp.dataManager.item_id))
                    {
                        currentFeedItem = item;
                        break;
                    }
                }
            }

            // If no item matches the current id, no menu is shown.
            if (currentFeedItem != null)
                MainActivity.mNavigationDrawerFragment.mainItemMenu(currentFeedItem);
        }
    }

    /**
     * Asks before marking articles older than the chosen cutoff as read. The cutoff and the
     * request are only applied when the user answers Yes.
     */
    void showConfirmationMarkAll(final int days)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

        builder.setTitle(getResources().getString(R.string.articles_confirm));
        builder.setMessage(getResources().getString(R.string.mark_many_articles_as_read_confirmation)+". "+
                getResources().getString(R.string.mark_many_articles_as_read_confirmation_2)+"?");

        builder.setNegativeButton(getResources().getString(R.string.button_No),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.button_Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        readOlderArts = true;

                        // days uses the menu indices 0 to 4 from longMarkAllAsRead. For any other
                        // value ts keeps its previous value, yet readOlderArts is still set and
                        // the request is still sent.
                        if (days == 0)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24; //1 day
                        else if (days == 1)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*2; //2 days
                        else if (days == 2)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*3; //3 days
                        else if (days == 3)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7; //1 week
                        else if (days == 4)
                            InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7*2; //2 weeks

                        SendMarkAll();
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Marks the current stream read. This needs a working connection; otherwise only a notice is
     * shown.
     */
    void markAllAsRead()
    {
        InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_phone,
                InoReaderApp.dataManager.button_press, "Mark all (Articles Fragment)", 1);

        // Both the device online state and the app's own connectionProblem flag must allow it.
        if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem)
        {
            // Saved web pages cannot be marked read in bulk, so only a notice is shown.
            if (InoReaderApp.dataManager.item_id.contains("state/com.google/saved-web-pages"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

                builder.setTitle(getResources().getString(R.string.articles_message));
                builder.setMessage(getResources().getString(R.string.articles_func_not_avail));

                builder.setPositiveButton(getResources().getString(R.string.button_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();

                dialog.show();
            } else if (InoReaderApp.dataManager.item_id.contains("state/com.google/starred"))
            {
                // Starred items are cleared through their own confirmation. The return skips the
                // rest of the method, which is empty after this branch anyway.
                ConfirmClearStars();
                return;
            }
            else {
                // For other sources ts is not set here, so it keeps whatever value it last held.
                if (InoReaderApp.dataManager.isOfflineItem(InoReaderApp.dataManager.item_id))
                {
                    // An offline item marks only up to its newest article time, so articles that
                    // arrive later are not caught. With no known time it falls back to the current
                    // time in seconds.
                    if (offlineItem != null && offlineItem.newestArtTime > 0)
                        InoReaderApp.dataManager.ts = offlineItem.newestArtTime;
                    else
                        InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000;
                }

                if (InoReaderApp.settings.GetConfirmMarkAllRead())
                {
                    ConfirmMarkAllRead();
                }
                else
                {
                    // A plain mark-all covers every article, so readOlderArts is reset from any
                    // earlier long-press choice.
                    readOlderArts = false;
                    SendMarkAll();
                }
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

            builder.setTitle(getResources().getString(R.string.articles_message));
            builder.setMessage(getResources().getString(R.string.articles_available_online_mode));

            builder.setPositiveButton(getResources().getString(R.string.button_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Long press: opens a bottom menu to mark only articles older than one day up to two weeks as
     * read.
     */
    void longMarkAllAsRead()
    {
        InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_phone,
                InoReaderApp.dataManager.button_press, "Mark all (Articles Fragment)", 1);

        // refreshArts is set before the online check, so it is set even when only the offline
        // notice is shown.
        InoReaderApp.dataManager.refreshArts = true;

        if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem)
        {
            // A long press offers neither starred nor saved web pages; both get the same
            // not-available notice.
            if (InoReaderApp.dataManager.item_id.contains("state/com.google/starred") ||
                    InoReaderApp.dataManager.item_id.contains("state/com.google/saved-web-pages"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

                builder.setTitle(getResources().getString(R.string.articles_message));
                builder.setMessage(getResources().getString(R.string.articles_func_not_avail));

                builder.setPositiveButton(getResources().getString(R.string.button_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
            else
            {
                // This list is final so the click handlers and the dismiss listener can share it.
                // It carries the chosen index from the menu rows to the dismiss listener.
                final ArrayList<Integer> res = new ArrayList <Integer> ();

                //open menu
                final Dialog dlgMenu = new Dialog ( getActivity(), R.style.full_screen_dialog);
                dlgMenu.getWindow().setDimAmount(0.5F);
                dlgMenu.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;

                // The no-title feature is requested before setContentView, since Android only
                // accepts window features before content is set.
                dlgMenu.requestWindowFeature (Window.FEATURE_NO_TITLE);
                dlgMenu.setContentView (R.layout.dialog_menu_long_mark);
                dlgMenu.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                LinearLayout ll_menu_mark = dlgMenu.findViewById (R.id.ll_menu_mark);

                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // The shorter screen side is used so the menu has the same minimum width in
                // portrait and landscape.
                int screenWidth = Math.min(size.x, size.y);

                ll_menu_mark.setMinimumWidth(screenWidth);

                LinearLayout ll_wrap_menu_mark = dlgMenu.findViewById (R.id.ll_wrap_menu_mark);
                ll_wrap_menu_mark.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);

                LinearLayout ll_divider = dlgMenu.findViewById (R.id.ll_divider);
                ll_divider.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                TextView title_menu_mark_txt = dlgMenu.findViewById (R.id.title_menu_mark_txt);
                title_menu_mark_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_one_day = dlgMenu.findViewById (R.id.txt_mark_one_day);
                txt_mark_one_day.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_two_days = dlgMenu.findViewById (R.id.txt_mark_two_days);
                txt_mark_two_days.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_three_days = dlgMenu.findViewById (R.id.txt_mark_three_days);
                txt_mark_three_days.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_one_week = dlgMenu.findViewById (R.id.txt_mark_one_week);
                txt_mark_one_week.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                TextView txt_mark_two_weeks = dlgMenu.findViewById (R.id.txt_mark_two_weeks);
                txt_mark_two_weeks.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                title_menu_mark_txt.setText(getResources().getString(R.string.menu_item_articles_mark_all_as_read));
                txt_mark_one_day.setText(getString(R.string.mark_one_day));
                txt_mark_two_days.setText(getString(R.string.mark_two_days));
                txt_mark_three_days.setText(getString(R.string.mark_three_days));
                txt_mark_one_week.setText(getString(R.string.mark_one_week));
                txt_mark_two_weeks.setText(getString(R.string.mark_two_weeks));

                final RelativeLayout rl_mark_one_day = dlgMenu.findViewById (R.id.rl_mark_one_day);
                final RelativeLayout rl_mark_two_days = dlgMenu.findViewById (R.id.rl_mark_two_days);
                final RelativeLayout rl_mark_three_days = dlgMenu.findViewById (R.id.rl_mark_three_days);
                final RelativeLayout rl_mark_one_week = dlgMenu.findViewById (R.id.rl_mark_one_week);
                final RelativeLayout rl_mark_two_weeks = dlgMenu.findViewById (R.id.rl_mark_two_weeks);

                rl_mark_one_day.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_two_days.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_three_days.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_one_week.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));
                rl_mark_two_weeks.setBackground(Colors.getAdaptiveRippleDrawable(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme],
                        Colors.RIPPLE_COLOR[Colors.currentTheme]));

                LinearLayout title_menu_mark = (LinearLayout) dlgMenu.findViewById(R.id.title_menu_mark);
                // Tapping the title closes the menu without a choice, so the dismiss listener does
                // nothing.
                title_menu_mark.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dlgMenu.dismiss();
                    }
                });

                // each choice is stored and applied once the dialog has been dismissed
                rl_mark_one_day.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The row action runs 200 ms after the tap rather than at once, and the
                        // choice is written to res before dismiss() so the dismiss listener can
                        // see it.
                        rl_mark_one_day.postDelayed(new Runnable() {
                            public void run() {
                                res.add(0);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_two_days.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_two_days.postDelayed(new Runnable() {
                            public void run() {
                                res.add(1);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_three_days.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_three_days.postDelayed(new Runnable() {
                            public void run() {
                                res.add(2);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_one_week.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_one_week.postDelayed(new Runnable() {
                            public void run() {
                                res.add(3);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });
                rl_mark_two_weeks.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        rl_mark_two_weeks.postDelayed(new Runnable() {
                            public void run() {
                                res.add(4);
                                dlgMenu.dismiss();
                            }
                        }, 200);
                    }
                });

                dlgMenu.setOnDismissListener (new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialog) {
                        // An empty res means the menu was closed by its title bar, a back press or
                        // an outside touch, so nothing is marked; only the first recorded choice
                        // is used if more than one tap landed.
                        if (res.size() > 0)
                        {
                            int item = res.get(0);
                            // readOlderArts is set here on both paths, so it is already true while
                            // the confirmation dialog waits for an answer, even if the user then
                            // answers No.
                            readOlderArts = true;

                            if (InoReaderApp.settings.GetConfirmMarkAllRead())
                            {
                                showConfirmationMarkAll(item);
                            }
                            else
                            {
                                // The choice index maps to the same cutoffs as in
                                // showConfirmationMarkAll: 0 is one day, 1 two days, 2 three days,
                                // 3 one week, 4 two weeks. Any other index leaves ts unchanged.
                                if (item == 0)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24; //1 day
                                else if (item == 1)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*2; //2 days
                                else if (item == 2)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*3; //3 days
                                else if (item == 3)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7; //1 week
                                else if (item == 4)
                                    InoReaderApp.dataManager.ts = System.currentTimeMillis()/1000 - 60*60*24*7*2; //2 weeks

                                SendMarkAll();
                            }
                        }
                    }
                });

                dlgMenu.show();
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

            builder.setTitle(getResources().getString(R.string.articles_message));
            builder.setMessage(getResources().getString(R.string.articles_available_online_mode));

            builder.setPositiveButton(getResources().getString(R.string.button_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }

        // This runs on every path, including the offline and not-available notices.
        makeMarkImageLongClickable();
    }
}
