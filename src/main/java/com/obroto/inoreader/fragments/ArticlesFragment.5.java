package com.obroto.inoreader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoCategory;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

    public Activity activity;
    public Context context = null;
    public View view;

    public InoListView list_articles;
    public ArticlesAdapter adapter_articles;
    boolean mScrolling = false;
    String newTag = "";
    /**
     * Opens a multi-choice dialog of tags for the article at position and, on Done, sends the
     * added and removed tags in one request. Out-of-range positions and entries with a negative
     * visual are ignored.
     */
    void AddToTags(int position) {
        try {

            if (position < 0 || position >= InoReaderApp.dataManager.mListInoArticles.size())
                return;
            if(InoReaderApp.dataManager.mListInoArticles.get(position).visual<0)
                return;

            InoReaderApp.trackEvent(context, InoReaderApp.dataManager.category_event_tablet, InoReaderApp.dataManager.button_press,"Tag(Page Fragment)", 1L);

            final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(getResources().getString(R.string.content_choose_tags));

            // The two lists stay index-aligned: every add to folders_label is paired with an add
            // to folders_selected.
            final ArrayList<String> folders_label = new ArrayList<String>();
            final ArrayList<Boolean> folders_selected = new ArrayList<Boolean>();

            folders_label.clear();
            folders_selected.clear();

            for (int jj = 0; jj < InoReaderApp.dataManager.mDownloadedItems.size(); jj++) {
                // Only tags are offered: entries whose id contains "/label/" but whose type is
                // neither "folder" nor "active_search".
                if (InoReaderApp.dataManager.mDownloadedItems.get(jj).id.contains("/label/") && !InoReaderApp.dataManager.mDownloadedItems.get(jj).type.equals("folder") && !InoReaderApp.dataManager.mDownloadedItems.get(jj).type.equals("active_search")) {
                    folders_label.add(InoReaderApp.dataManager.mDownloadedItems.get(jj).title);
                    folders_selected.add(false);
                }
            }

            Collections.sort(folders_label, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            // A tag created earlier through "New tag" but not yet in the downloaded list is
            // appended after sorting and starts out selected, so reopening the dialog still shows
            // it.
            if(!newTag.equals("") && !folders_label.contains(newTag)){
                folders_label.add(newTag);
                folders_selected.add(true);
            }

            final ListView listFolders = new ListView(context);

            final ArrayAdapter<String> adapter_folders = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, folders_label) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);

                    try {
                        CheckedTextView textView = (CheckedTextView) view;
                        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme].intValue());
                    } catch (Exception e) {
                    }

                    return view;
                }
            };

            listFolders.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listFolders.setAdapter(adapter_folders);

            for(int jj=0;jj<InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.size();jj++)
            {
                for(int kk=0;kk<listFolders.getCount();kk++)
                {
                    // Existing tags are matched to rows by exact label text; both lists are marked
                    // so the Done handler can detect what changed.
                    if(InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.get(jj).label.equals(folders_label.get(kk)))
                    {
                        listFolders.setItemChecked(kk,  true);
                        folders_selected.set(kk, true);
                    }
                }
            }

            builder.setView(listFolders);

            builder.setNeutralButton(getResources().getString(R.string.button_NewTag), new DialogInterface.OnClickListener() {
                   @Override
                    public void onClick(DialogInterface dialog, int which) {

                   }
                });

            builder.setPositiveButton(getResources().getString(R.string.button_Done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        List<NameValuePair> params = new ArrayList<NameValuePair>();

                        params.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(position).id)));

                        InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.clear();

                        for(int itemNumber=0;itemNumber<listFolders.getCount();itemNumber++)
                        {
                            // Only rows whose checked state differs from the state captured when
                            // the dialog opened produce an "a" (add) or "r" (remove) entry, so an
                            // unchanged tag is never sent.
                            if(listFolders.isItemChecked(itemNumber)!=folders_selected.get(itemNumber))
                            {

                                if(listFolders.isItemChecked(itemNumber))
                                {
                                    // The label id is "user/-/label/" plus the title, so a tag
                                    // titled "News" becomes "user/-/label/News".
                                    params.add(new NameValuePair("a", "user/-/label/" + folders_label.get(itemNumber)));
                                    InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.add(new InoCategory("user/-/label/" + folders_label.get(itemNumber), folders_label.get(itemNumber)));
                                    InoReaderApp.dataManager.mListInoArticles.get(position).category_tagged = 1;
                                }
                                else {
                                    params.add(new NameValuePair("r", "user/-/label/" + folders_label.get(itemNumber)));

                                    folders_selected.set(itemNumber, false);
                                    // Despite its name, this flag becomes true when at least one
                                    // tag is still selected; category_tagged drops to 0 only when
                                    // none is left.
                                    boolean allUnchecked = false;

                                    for (int k = 0; k < folders_selected.size(); k++) {
                                        if (folders_selected.get(k).booleanValue()) {
                                            allUnchecked = true;
                                        }
                                    }

                                    if (!allUnchecked) {
                                        InoReaderApp.dataManager.mListInoArticles.get(position).category_tagged = 0;
                                    }
                                }
                            }

                            // The article's category list was cleared above and is rebuilt here
                            // from folders_selected, which still holds the opening state for rows
                            // just checked and false for rows just unchecked.
                            if(folders_selected.get(itemNumber))
                            {
                                InoReaderApp.dataManager.mListInoArticles.get(position).inoCategories.add(new InoCategory("user/-/label/" + folders_label.get(itemNumber), folders_label.get(itemNumber)));
                            }
                        }

                        MessageToServer.SendEditTagToServer(params,"", position);

                        adapter_articles.notifyDataSetChanged();
                    }
                });

            final android.app.AlertDialog dialog = builder.create();

            dialog.show();

            // The neutral button's click is overridden only after show(), because a listener set
            // through the builder always dismisses the dialog; this one keeps the tag list open
            // while the name prompt runs.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                       final android.app.AlertDialog.Builder builder_new = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

                       builder_new.setTitle(getResources().getString(R.string.tag_name));

                       final EditText input_new = new EditText(context);

                       input_new.setSingleLine();

                       InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                       imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                       // The text is pre-filled with the button label and fully selected on focus,
                       // so typing replaces it instead of appending to it.
                       input_new.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                       input_new.setText((getResources()).getString(R.string.button_NewTag));
                       input_new.setSelectAllOnFocus(true);

                       builder_new.setView(input_new);

                       builder_new.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface arg0, int arg1)
                           {
                               String value = input_new.getText().toString();

                               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                               imm.hideSoftInputFromWindow(input_new.getWindowToken(), 0);


                               if (value.length() > 0) {

                                   // A name that already exists as a folder or a tag shows an
                                   // error and is not added; an empty name is silently ignored.
                                   if (InoReaderApp.dataManager.folderExists(value) || InoReaderApp.dataManager.tagExists(value)) {
                                       final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
                                       builder.setTitle(getResources().getString(R.string.error_new_folder));
                                       builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {
                                                   dialog.cancel();
                                               }
                                           });
                                       builder.show();
                                   } else {
                                       // The new row is appended unselected and then checked, so
                                       // on Done it differs from its opening state and is sent as
                                       // an add.
                                       folders_label.add(value);
                                       folders_selected.add(false);
                                       adapter_folders.notifyDataSetChanged();
                                       listFolders.setItemChecked(folders_label.size() - 1, true);
                                       listFolders.setSelection(folders_label.size() - 1);
                                       newTag = value;
                                   }
                               }

                           }
                       });

                       builder_new.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                               InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                               imm.hideSoftInputFromWindow(input_new.getWindowToken(), 0);
                           }
                       });

                       builder_new.show();
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Marks every unread article before index point as read, in memory and on the server, skipping
     * entries with a negative visual. The request's first entry is the mark-read action and each
     * "i" after it is an article id.
     */
    void MarkAboveAsRead(int point)
    {
        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new NameValuePair("a", "user/-/state/com.google/read"));

            for (int ii = 0; ii < point; ii++) {
                if (InoReaderApp.dataManager.mListInoArticles.get(ii).visual < 0)
                    continue;
                if(InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0) {
                    params.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(ii).id)));
                    InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed = 1;
                    InoReaderApp.dataManager.decrementUnreadCounters(ii);
                }
            }

            // the first entry is the "a" action, so only send when articles were added
            if (params.size() > 1) {
                adapter_articles.notifyDataSetChanged();
                MessageToServer.SendEditTagToServer(params,"",-1);
            }
        }
        catch(Exception e){}
    }

    void MarkBelowAsRead(int point)
    {
        try {

            // With sort order 1, the articles after point are marked one by one by id. Sort order
            // 2 does nothing more; every other order continues to the timestamp-based mark-all
            // below.
            if(InoReaderApp.settings.GetArticlesSortOrder()==1) {

                List<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new NameValuePair("a", "user/-/state/com.google/read"));

                for (int jj = point + 1; jj < InoReaderApp.dataManager.mListInoArticles.size(); jj++) {
                    {
                        if (InoReaderApp.dataManager.mListInoArticles.get(jj).category_readed == 0) {
                            params.add(new NameValuePair("i", Long.toString(InoReaderApp.dataManager.mListInoArticles.get(jj).id)));
                            InoReaderApp.dataManager.mListInoArticles.get(jj).category_readed = 1;
                            InoReaderApp.dataManager.decrementUnreadCounters(jj);
                        }
                    }
                }

                // the first entry is the "a" action, so only send when articles were added
                if (params.size() > 1) {
                    adapter_articles.notifyDataSetChanged();
                    MessageToServer.SendEditTagToServer(params, "",-1);
                }
            }

            if(InoReaderApp.settings.GetArticlesSortOrder()==2)
            {

            }
            else
            {
                // The timestamp-based mark-all needs a working connection; offline, only a message
                // is shown.
                if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) {

                    if(InoReaderApp.settings.GetConfirmMarkAllRead()) {

                        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                        builder.setTitle(getResources().getString(R.string.articles_confirm));
                        builder.setMessage(getResources().getString(R.string.mark_many_articles_as_read_confirmation)+ ". " + getResources().getString(R.string.mark_many_articles_as_read_confirmation_2) + "?");
                        builder.setNegativeButton(getResources().getString(R.string.button_No),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        builder.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // canBeMarked is cleared on every article after point, read or
                                    // not, and counters are decremented only for the ones that
                                    // were unread.
                                    for (int ii = point + 1; ii < InoReaderApp.dataManager.mListInoArticles.size(); ii++) {
                                        InoReaderApp.dataManager.mListInoArticles.get(ii).canBeMarked = false;
                                        if (InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0) {
                                            InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed = 1;
                                            InoReaderApp.dataManager.decrementUnreadCounters(ii);
                                        }
                                    }

                                    adapter_articles.notifyDataSetChanged();

                                    // The server call uses the timestamp of the first article
                                    // after point; when point is the last index nothing is sent,
                                    // even though the local loop simply did nothing.
                                    if (point + 1 < InoReaderApp.dataManager.mListInoArticles.size())
                                        SendMarkAll(InoReaderApp.dataManager.mListInoArticles.get(point + 1).timestampUsec);

                                    dialog.dismiss();
                                }
                            });

                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        // When confirmation is enabled, marking happens only in the Yes handler,
                        // so returning here keeps the unconfirmed path below from running as well.
                        return;
                    }

                    for (int ii = point + 1; ii < InoReaderApp.dataManager.mListInoArticles.size(); ii++) {
                        InoReaderApp.dataManager.mListInoArticles.get(ii).canBeMarked = false;
                        if (InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed == 0) {
                            InoReaderApp.dataManager.mListInoArticles.get(ii).category_readed = 1;
                            InoReaderApp.dataManager.decrementUnreadCounters(ii);
                        }
                    }
                    adapter_articles.notifyDataSetChanged();
                    if (point + 1 < InoReaderApp.dataManager.mListInoArticles.size())
                        SendMarkAll(InoReaderApp.dataManager.mListInoArticles.get(point + 1).timestampUsec);

                } else {

                    final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
                    builder.setTitle(getResources().getString(R.string.articles_message));
                    builder.setMessage(getResources().getString(R.string.articles_available_online_mode));
                    builder.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
        catch(Exception e){}
    }

    /**
     * Asks for confirmation, then deletes the saved page at position and refreshes the list.
     */
    void DeleteArticle(int position)
    {
        try {
            final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(InoReaderApp.dataManager.mListInoArticles.get(position).title);
            builder.setMessage(getResources().getString(R.string.confirm_delete_saved_web_page));

            builder.setNegativeButton(getResources().getString(R.string.button_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            builder.setPositiveButton(getResources().getString(R.string.button_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        InoReaderApp.dataManager.deleteSavedPage(position);
                        adapter_articles.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });

            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch(Exception e){}
    }

/**
 * Does nothing in search mode; otherwise it records the article as current before opening the
 * share menu.
 */
public void openArtItemMenu(int article_idx) {

    if (InoReaderApp.dataManager.modeSearch)
        return;

    InoReaderApp.dataManager.article_idx = article_idx;
            openShareMenu();

}

void SetListView()
{
    if(!isAdded())
        return;

    if(InoReaderApp.dataManager.viewType == 0)
        return;

    InoReaderApp.dataManager.viewType = 0;

    // The first visible row index is multiplied by the cards per row to get an article index, so
    // row 3 with 2 cards per row keeps article 6 in view after the switch to one item per row.
    int firstItem = (list_articles.getFirstVisiblePosition())*adapter_articles.cardsPerRow;
    InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, InoReaderApp.dataManager.viewType);

    adapter_articles.cardsPerRow = 1;

    adapter_articles.notifyDataSetChanged();
    // The adapter is notified before and after setSelection so the list has the new row layout
    // when it scrolls and redraws once it is positioned.
    list_articles.setSelection(firstItem);
    adapter_articles.notifyDataSetChanged();
}

void SetMagazineView() {

    if (!isAdded())
        return;

    if (InoReaderApp.dataManager.viewType==1)
        return;

    InoReaderApp.dataManager.viewType = 1;
    int firstItem = (list_articles.getFirstVisiblePosition()) * adapter_articles.cardsPerRow;

    InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, InoReaderApp.dataManager.viewType);

    adapter_articles.cardsPerRow = 1;

    adapter_articles.notifyDataSetChanged();
    list_articles.setSelection(firstItem);
    adapter_articles.notifyDataSetChanged();
}

void SetCardsView() {

    if (!isAdded())
        return;

    if (InoReaderApp.dataManager.viewType==2)
        return;

    InoReaderApp.dataManager.viewType = 2;

    InoReaderApp.dataManager.setItemViewStyle(InoReaderApp.dataManager.item_id, InoReaderApp.dataManager.viewType);

    // Cards view leaves cardsPerRow to setOrientation, which is given the current screen
    // orientation.
    setOrientation(InoReaderApp.getScreenOrientation(getActivity()));

    adapter_articles.notifyDataSetChanged();
}

void SetFilter(int i)
{
    try {
        if (!isAdded())
            return;

        InoReaderApp.settings.SetArticlesFilter(i);

        // Changing the filter resets all paging state (list, index, continuation, database offset,
        // done and loading flags) before a fresh load, so no page from the old filter is appended.
        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.article_idx = 0;
        adapter_articles.notifyDataSetChanged();
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";
        InoReaderApp.dataManager.dbOfset = 0;
        InoReaderApp.dataManager.mDone = false;
        mScrolling = false;
        InoReaderApp.dataManager.mArticlesLoading = false;

        Log.i("INOREADER","=== 5 ===GetArticles()");
        GetArticles(true);

        // Filter values 0, 1 and 2 show the all, unread and starred toasts; any other value
        // reloads without a toast.
        if (i == 0)
            InoToast.show(activity, activity.getResources().getString(R.string.articles_all_shown), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
        else if (i == 1)
            InoToast.show(activity, activity.getResources().getString(R.string.articles_unread_shown), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
        else if (i == 2)
            InoToast.show(activity, activity.getResources().getString(R.string.articles_starred_shown), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
    }
    catch(Exception e){}
}

void SetGroup(int i)
{
    try {
        if (!isAdded())
            return;

        // The group reset mirrors SetFilter, without a toast.
        InoReaderApp.settings.SetArticlesGroup(i);

        InoReaderApp.dataManager.mListInoArticles.clear();
        InoReaderApp.dataManager.article_idx = 0;
        adapter_articles.notifyDataSetChanged();
        InoReaderApp.dataManager.continuation = "";
        InoReaderApp.dataManager.art_req_nt = "";
        InoReaderApp.dataManager.dbOfset = 0;
        InoReaderApp.dataManager.mDone = false;
        mScrolling = false;
        InoReaderApp.dataManager.mArticlesLoading = false;

        Log.i("INOREADER","=== 5 ===GetArticles()");
        GetArticles(true);
    }

    catch(Exception e){}
}
}
