/*
 * Shows a full-screen, bottom-anchored dialog that lists folders, tags, searches, feeds, teams and
 * channels, lets the user pick one, and reports the pick through a callback. show builds and
 * themes the dialog, fills the items list through filterItems, and hands that list to the adapter.
 * Typing in the search box runs filterItems again and refreshes the adapter. filterItems groups
 * and sorts entries from InoReaderApp.dataManager.mDownloadedItems under fixed header rows, using
 * sortArray. selectedItemId and selectedItemTitle hold the current choice and go to the listener
 * however the dialog is dismissed.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.adapters.SelectItemAdapter;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SelectItemDialog {
    Activity mContext;
    /**
     * Rows shown by the list. filterItems clears and refills this same list object instead of
     * replacing it, and click positions index straight into it.
     */
    ArrayList<InoTagSubscription> items = new ArrayList<>();
    SelectItemAdapter adapterItems;
    ListView listItems;
    /**
     * Holds the current choice. It starts as the id passed to show and changes only when a
     * selectable row is clicked.
     */
    String selectedItemId;
    String selectedItemTitle;
    private OnSelectItemDismissListener onSelectItemDismissDismissedListener;

    public interface OnSelectItemDismissListener {
        void onSelectItemDismissed(String id, String title);
    }

    /**
     * Stores the arguments before any view work, because filterItems reads mContext for header
     * strings and selectedItemId for check marks. listener may be null, in which case dismissal
     * reports nothing.
     */
    public void show(final Activity activity, final String id, final String title, final OnSelectItemDismissListener listener) {
        this.mContext = activity;
        this.selectedItemId = id;
        this.selectedItemTitle = title;
        this.onSelectItemDismissDismissedListener = listener;

        final Dialog dialogItems = new Dialog(activity, R.style.full_screen_dialog);
        dialogItems.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogItems.getWindow().setDimAmount(0.5f);
        dialogItems.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogItems.setContentView(R.layout.select_item_dialog);
        dialogItems.show();

        // These attributes are copied from the live window after show, so the animation and dim
        // amount set above are kept and only size and gravity change.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogItems.getWindow().getAttributes());
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity= Gravity.BOTTOM;
        dialogItems.getWindow().setAttributes(layoutParams);

        dialogItems.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires on every dismissal, including the close icon. If no row was clicked, it
                // reports the id and title originally passed to show.
                if (onSelectItemDismissDismissedListener != null) {
                    onSelectItemDismissDismissedListener.onSelectItemDismissed(selectedItemId, selectedItemTitle);
                }
            }
        });

        LinearLayout ll = dialogItems.findViewById(R.id.ll_menu_wrapper);
        ll.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        int cornerRadius = UIutils.dp2px(5);
        ll.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rectangle extends cornerRadius below the view, so the bottom corners fall
                // outside it and only the top two corners look rounded. For example, with a 5dp
                // radius on a 400px-high view, the outline runs to 400 plus the radius in pixels.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + cornerRadius,
                                     cornerRadius);
            }});

        ll.setClipToOutline(true);

        ll = dialogItems.findViewById(R.id.ll_title);
        ll.setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);

        ((ImageView)dialogItems.findViewById(R.id.img_close)).setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        ((TextView)dialogItems.findViewById(R.id.tv_title)).setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        ((TextView)dialogItems.findViewById(R.id.tv_title)).setText(mContext.getString(R.string.text_results_in));

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(4));

        EditText ed = dialogItems.findViewById(R.id.ed_search_item);
        ed.setBackground(gd);
        ed.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ed.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ed.setMaxLines(1);
        ed.setSingleLine();
        ed.setImeOptions(EditorInfo.IME_ACTION_DONE);

        ed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String sFilter = s.toString();
                // fill the items list
                filterItems(sFilter);
                adapterItems.notifyDataSetChanged();
            }
        });

        // Must run after mContext and selectedItemId are set and before the adapter is built at
        // 135, so the adapter starts with the full, unfiltered rows.
        filterItems(null);

        listItems = dialogItems.findViewById(R.id.list_items);
        listItems.setFastScrollEnabled(true);
        adapterItems = new SelectItemAdapter(mContext, items);
        listItems.setAdapter(adapterItems);

        listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                InoTagSubscription tagItem = items.get(i);
                // Header rows for folders, subscriptions, teams and channels are ignored, so
                // clicking them does nothing. The root, starred, saved-web-pages, tags and
                // searches headers can be chosen, and so can every ordinary row whose id is not
                // one of those four header ids.
                if (tagItem.id.equals("state/com.google/root") ||
                    tagItem.id.equals("state/com.google/starred") ||
                    tagItem.id.equals("state/com.google/saved-web-pages") ||
                    (!tagItem.id.equals("state/com.google/folders") &&
                     (tagItem.id.equals("state/com.google/tags") ||
                      tagItem.id.equals("state/com.google/searches") ||
                      (!tagItem.id.equals("state/com.google/subscriptions") &&
                       !tagItem.id.equals("state/com.google/teams") &&
                       !tagItem.id.equals("state/com.google/channels")))))
                {
                    // Clears every check first, so that exactly one row ends up checked after the
                    // click.
                    for (InoTagSubscription tagItem1 : items) {
                        tagItem1.checked = false;
                    }
                    tagItem.checked = true;

                    adapterItems.notifyDataSetChanged();

                    // This new id is what the dismiss listener will report, and what filterItems
                    // will mark as checked if the user types again before the dialog closes.
                    selectedItemId = tagItem.id;
                    selectedItemTitle = tagItem.title;

                    // call dismiss after delay
                    listItems.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 250 ms after the click, so the new check mark is drawn before
                            // the dialog closes and the listener receives the choice.
                            dialogItems.dismiss();
                        }
                    }, 250);
                }
            }
        });

        ll = dialogItems.findViewById(R.id.ll_title);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title bar scrolls the list back to the first row.
                listItems.smoothScrollToPosition(0);
            }
        });

        dialogItems.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogItems.dismiss();
            }
        });

    }

    /**
     * Rebuilds items as fixed header rows, each followed by its sorted matching entries. An empty
     * or null filter keeps every downloaded entry. Header rows are always added, even when the
     * filter matches nothing. The method also writes the checked flag on the shared downloaded
     * objects themselves.
     */
    void filterItems(String sFilter) {
        String sFilterUpper;
        // The filter and titles are both upper-cased, so matching ignores case. For example,
        // "tech" becomes "TECH" and matches the title "Tech News".
        if (MiscUtils.isNullOrEmpty(sFilter))
            sFilterUpper = "";
        else
            sFilterUpper = sFilter.toUpperCase();

        ArrayList<InoTagSubscription> labels   = new ArrayList<>();
        ArrayList<InoTagSubscription> tags     = new ArrayList<>();
        ArrayList<InoTagSubscription> searches = new ArrayList<>();
        ArrayList<InoTagSubscription> feeds    = new ArrayList<>();
        ArrayList<InoTagSubscription> teams    = new ArrayList<>();
        ArrayList<InoTagSubscription> channels = new ArrayList<>();

        for (InoTagSubscription item: InoReaderApp.dataManager.mDownloadedItems) {
            if (MiscUtils.isNullOrEmpty(sFilterUpper)) {
                // With no filter, every entry is kept and only its check state is refreshed to
                // match selectedItemId.
                item.checked = item.id.equals(this.selectedItemId);
            } else {
                // Entries whose title does not contain the filter are skipped entirely, so they
                // fall out of every group.
                if (!item.title.toUpperCase().contains(sFilterUpper)) {
                    continue;
                }
                item.checked = item.id.equals(this.selectedItemId);
            }

            // The order of these tests matters: a "feed/" id counts as a feed even if it contains
            // "/label/". Entries that match none of the four patterns are left out of the list.
            if (item.id.startsWith("feed/"))
                feeds.add(item);
            else if (item.id.contains("/label/")) {
                // Within "/label/" ids, type decides the group: "tag" goes to tags,
                // "active_search" goes to searches, and any other type counts as a folder label.
                if (item.type.equals("tag"))
                    tags.add(item);
                else if (item.type.equals("active_search"))
                    searches.add(item);
                else
                    labels.add(item);
            } else if (item.id.startsWith("user/-/team/")) {
                teams.add(item);
            } else if (item.id.startsWith("user/-/channel/")) {
                channels.add(item);
            }
        }

        // first sort the arrays by the same order
        sortArray(labels);
        sortArray(tags);
        sortArray(searches);
        sortArray(feeds);
        sortArray(teams);
        sortArray(channels);

        // Cleared only after all groups are built, so the list is empty for just the rebuild
        // below.
        items.clear();

        // fixed entries, each group followed by its matching items
        InoTagSubscription item = new InoTagSubscription(Constants.LISTITEM_ALL_ARTICLES, "state/com.google/root", "", mContext.getResources().getString(R.string.item_all_articles), 0, "", "","all_items", null);
        // Header rows are created fresh on each call, so their checked flag is recomputed here
        // from selectedItemId like any other row.
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        item = new InoTagSubscription(Constants.LISTITEM_STARRED, "state/com.google/starred", "", mContext.getResources().getString(R.string.text_read_later), 0, "", "","starred", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        item = new InoTagSubscription(Constants.LISTITEM_SAVED_WEB_PAGES, "state/com.google/saved-web-pages", "", mContext.getResources().getString(R.string.item_saved_web_pages), 0, "", "","saved-web-pages", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        // This folders header cannot be selected (see the click handler), but it still gets a
        // check state so all rows are treated the same.
        item = new InoTagSubscription(-14, "state/com.google/folders", "", mContext.getResources().getString(R.string.widget_cfg_tab_labels), 0, "", "","folders", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        items.addAll(labels);

        item.checked = item.id.equals(selectedItemId);

        item = new InoTagSubscription(-14, "state/com.google/tags", "", mContext.getResources().getString(R.string.item_all_tagged_articles), 0, "", "","tags", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        items.addAll(tags);

        item = new InoTagSubscription(-14, "state/com.google/searches", "", mContext.getResources().getString(R.string.item_active_searches), 0, "", "","tags", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        items.addAll(searches);

        item = new InoTagSubscription(-14, "state/com.google/subscriptions", "", mContext.getResources().getString(R.string.item_subscriptions), 0, "", "","subscriptions", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        items.addAll(feeds);

        item = new InoTagSubscription(-14, "state/com.google/teams", "", mContext.getResources().getString(R.string.social_teams_label), 0, "", "","teams", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        items.addAll(teams);

        item = new InoTagSubscription(-14, "state/com.google/channels", "", mContext.getResources().getString(R.string.text_channels), 0, "", "","channels", null);
        item.checked = item.id.equals(selectedItemId);
        items.add(item);

        items.addAll(channels);
    }

    /**
     * Sorts the given group in place, first by the first three characters of the id in reverse
     * order, then by title using a US-locale Collator. Every id must have at least three
     * characters, or substring throws StringIndexOutOfBoundsException.
     */
    void sortArray(ArrayList<InoTagSubscription> items) {
        Collections.sort(items, new Comparator<InoTagSubscription>(){
            public int compare(InoTagSubscription o1, InoTagSubscription o2) {
                // first compare the ids to sort by label, tag etc
                // the ids are in the form "feed/xxxxxxx" and
                // "user/userid/label/labelname"
                int firstCompare = (o1.id.substring(0, 3)).compareTo(o2.id.substring(0, 3));
                // The prefix comparison is negated, so prefixes sort in descending order. For
                // example, "use" vs "fee" gives a positive compareTo, which becomes negative, so
                // the "user/..." row comes first. Rows that share a prefix fall through to the
                // title comparison.
                if (firstCompare != 0)
                    firstCompare = - firstCompare;
                // if both ids have the same prefix, sort by title
                return firstCompare == 0 ? Collator.getInstance(Locale.US).compare(o1.title, o2.title) :
                                          firstCompare;
            }
        });
    }

}
