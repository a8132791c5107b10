package com.obroto.inoreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderApp$$ExternalSyntheticApiModelOutline0;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ContentFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.Log;
import java.util.Iterator;
import java.util.Map;

/**
 * Full-screen article pager. It reads and changes the shared article list and the current index
 * held in InoReaderApp.dataManager, and sends the share and save actions for the current article
 * to it.
 */
public class PageActivity extends AppCompatActivity implements AppActionListener, KeyListener {

    // main objects
    public Activity context = null;
    public PageActivity self = null;

    // adapter
    public FragmentStatePagerAdapter adapter = null;

    public View view;

    /**
     * Maps article indexes to their content fragments. An index has no entry when its page is not
     * currently held here, so every lookup has to allow for null.
     */
    public Map<Integer, ContentFragment> mPageReferenceMap;

    void LikeArticle()
    {
        // The page for the current article may not be in the map yet, or its HTML may not be
        // loaded; in either case the like is skipped without notice.
        if (mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null) {
            if (mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent != null)
                mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).LikeArticle();
        }
    }

    void BroadcastArticle()
    {
        // Same guards as LikeArticle: nothing is broadcast until the current page exists in the
        // map and has HTML content.
        if (mPageReferenceMap.get(InoReaderApp.dataManager.article_idx) != null) {
            if (mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).htmlContent != null)
                mPageReferenceMap.get(InoReaderApp.dataManager.article_idx).BroadcastArticle();
        }
    }

    /**
     * Updates the top bar for the page at ind: article pages get their icon states, while
     * non-article items and indexes outside the list get no button bar.
     */
    public void SetIconsVisibility(int ind){
        try {
            // The index is range-checked against the list before it is read, so a stale or
            // negative page index just hides the button bar instead of throwing.
            if (ind >= 0 && ind < InoReaderApp.dataManager.mListInoArticles.size()) {
                // Icon states are set first and the bar is hidden after that for non-article
                // items, so a non-article page ends with no bar whatever setIconsStates did.
                setIconsStates(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], ind);
                // non-article items have no button bar
                if (InoReaderApp.dataManager.mListInoArticles.get(ind).visual<0)
                {
                    hideButtonBar();
                }
            } else
                hideButtonBar();
        }
        catch (Exception e)
        {
            // Any failure while updating the icons is logged and swallowed, so the unread count
            // below is still refreshed.
            Log.e("INOREADER","SetIconStates exception: "+e.toString());
        }
        // Runs on every path, including an out-of-range index and the exception path.
        ShowUnreadValue();
    }

    public void openShareMenu(){
        // This call is made only when the SDK level is above 24.
        if (Build.VERSION.SDK_INT > 24) {
            InoReaderApp$$ExternalSyntheticApiModelOutline0.m(this);
        }

        // check Internet connection
        if (!InoReaderApp.isOnline() || InoReaderApp.dataManager.connectionProblem) {
            AlertDialog.Builder adb= new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            adb.setTitle(getResources().getString(R.string.articles_message));
            adb.setMessage(getResources().getString(R.string.articles_available_online_mode));
            DialogInterface.OnClickListener myClickListener1 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // only close this dialog
                }
            };
            adb.setPositiveButton(getResources().getString(R.string.button_OK), myClickListener1);
            adb.create().show();
        }
        else {
            // open share menu
            final Dialog dialog = new Dialog(context, R.style.full_screen_dialog);
            // Window attributes are set before setContentView and show so the bottom slide
            // animation, the 0.5 dim and the bottom gravity apply when the dialog first appears.
            dialog.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
            dialog.getWindow().setDimAmount(0.5f);
            // requestWindowFeature must come before setContentView, or the platform throws an
            // AndroidRuntimeException.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            dialog.setContentView(R.layout.share_menu);
            // The dialog is shown before its views are styled, so the colour and visibility
            // changes below are applied to a dialog that is already on screen.
            dialog.show();

            // menu wrapper background:
            LinearLayout wrapper = dialog.findViewById(R.id.ll_menu_wrapper);
            wrapper.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            //hide ll_actions
            LinearLayout actions_ll = dialog.findViewById(R.id.actions_ll);
            actions_ll.setVisibility(View.GONE);

            // Users who are not logged in get no separator and no save-to section; only the
            // share-with targets stay.
            if(!InoReaderApp.dataManager.isLogged()) {
                dialog.findViewById(R.id.ll_menu_separator).setVisibility(View.GONE);
                dialog.findViewById(R.id.ll_save_to).setVisibility(View.GONE);
            }
            // menu title share with:
            LinearLayout title_share = dialog.findViewById(R.id.ll_title_share_with);
            title_share.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView share_with = dialog.findViewById(R.id.share_with);
            share_with.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            share_with.setText(getResources().getString(R.string.context_menu_label_share));

            // menu title save to:
            LinearLayout title_save_to = dialog.findViewById(R.id.ll_title_save_to);
            title_save_to.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView save_to = dialog.findViewById(R.id.save_to);
            save_to.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            save_to.setText(getResources().getString(R.string.context_menu_label_save));

            // ll_fb:
            LinearLayout ll_fb = dialog.findViewById(R.id.fb_ll);
            // The Facebook, Messenger, Google+ and Gmail rows are hidden here, but their colours
            // and click handlers are still set below, so making a row visible again is enough to
            // enable it.
            ll_fb.setVisibility(View.GONE);
            // ll_messenger:
            LinearLayout ll_messenger = dialog.findViewById(R.id.messenger_ll);
            ll_messenger.setVisibility(View.GONE);
            // ll_tweet:
            LinearLayout ll_tweet = dialog.findViewById(R.id.tweet_ll);

            // ll_g_plus:
            LinearLayout ll_g_plus = dialog.findViewById(R.id.g_plus_ll);
            ll_g_plus.setVisibility(View.GONE);

            //ll_mail:
            LinearLayout ll_mail = dialog.findViewById(R.id.mail_ll);
            //ll_gmail:
            LinearLayout ll_gmail = dialog.findViewById(R.id.gmail_ll);
            ll_gmail.setVisibility(View.GONE);

            // ll_copy_link:
            LinearLayout ll_copy_link = dialog.findViewById(R.id.copy_link_ll);

            //ll_more_option:
            LinearLayout ll_more_options = dialog.findViewById(R.id.more_options_ll);


            // ll_pocket:
            LinearLayout ll_pocket = dialog.findViewById(R.id.pocket_ll);

            // ll_insta:
            LinearLayout ll_insta = dialog.findViewById(R.id.insta_ll);

            // ll_google drive:
            LinearLayout ll_google_drive = dialog.findViewById(R.id.googledrive_ll);

            // ll_evernote:
            LinearLayout ll_evernote = dialog.findViewById(R.id.evernote_ll);

            // ll_one_note:
            LinearLayout ll_one_note = dialog.findViewById(R.id.one_note_ll);

            // ll_drop_box:
            LinearLayout ll_drop_box = dialog.findViewById(R.id.drop_box_ll);

            // ll_raindrop:
            LinearLayout ll_rain_drop = dialog.findViewById(R.id.rain_drop_ll);

            //fb:
            TextView tvFb = dialog.findViewById(R.id.tv_share_facebook);
            tvFb.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //messenger:
            TextView tvMessenger = dialog.findViewById(R.id.tv_share_messenger);
            tvMessenger.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //twitter:
            TextView tvTwitter = dialog.findViewById(R.id.tv_share_twitter);
            tvTwitter.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tvGooglePlus:
            TextView tvGooglePlus = dialog.findViewById(R.id.tv_share_google);
            tvGooglePlus.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tvEmail:
            TextView tvEmail = dialog.findViewById(R.id.tv_share_email);
            tvEmail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tvGmail:
            TextView tvGmail = dialog.findViewById(R.id.tv_share_gmail);
            tvGmail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //copy link:
            TextView tvCopyLink = dialog.findViewById(R.id.tv_share_copy_link);
            tvCopyLink.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //more options:
            TextView tvMoreOptions = dialog.findViewById(R.id.tv_share_more);
            tvMoreOptions.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);


            //pocket:
            TextView tvPocket = dialog.findViewById(R.id.tv_save_pocket);
            tvPocket.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //instapaper:
            TextView tvInstaPaper = dialog.findViewById(R.id.tv_save_instapaper);
            tvInstaPaper.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tvGoogleDrive:
            TextView tvGoogleDrive = dialog.findViewById(R.id.tv_save_google_drive);
            tvGoogleDrive.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tvEvernote:
            TextView tvEvernote = dialog.findViewById(R.id.tv_save_evernote);
            tvEvernote.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tv one note:
            TextView tvOneNote = dialog.findViewById(R.id.tv_save_one_note);
            tvOneNote.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tv drop box:
            TextView tvDropBox = dialog.findViewById(R.id.tv_save_dropbox);
            tvDropBox.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            //tv raindrop:
            TextView tvRaindrop = dialog.findViewById(R.id.tv_save_raindrop);
            tvRaindrop.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            // Each row gets a press highlight of the top-bar colour at 10 percent alpha for the
            // current theme.
            Colors.setColorSelector(ll_fb, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(ll_messenger, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(ll_tweet, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(ll_g_plus, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(ll_mail, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(ll_gmail, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));

            Colors.setColorSelector(ll_more_options, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(ll_copy_link, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));

            // ll_separator:
            LinearLayout ll_separator = dialog.findViewById(R.id.ll_menu_separator);
            ll_separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            //pocket
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_pocket==0)
                ((ImageView)dialog.findViewById(R.id.pocket_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.pocket_saved)).setVisibility(View.VISIBLE);

            //instapaper
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_instapaper==0)
                ((ImageView)dialog.findViewById(R.id.insta_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.insta_saved)).setVisibility(View.VISIBLE);

            //google drive
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_gdrive==0)
                ((ImageView)dialog.findViewById(R.id.googledrive_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.googledrive_saved)).setVisibility(View.VISIBLE);

            //evernote
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_evernote==0)
                ((ImageView)dialog.findViewById(R.id.evernote_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.evernote_saved)).setVisibility(View.VISIBLE);

            //one note
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_onenote==0)
                ((ImageView)dialog.findViewById(R.id.one_note_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.one_note_saved)).setVisibility(View.VISIBLE);

            //drop box
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_dropbox==0)
                ((ImageView)dialog.findViewById(R.id.drop_box_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.drop_box_saved)).setVisibility(View.VISIBLE);

            //raindrop
            if(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_raindrop==0)
                ((ImageView)dialog.findViewById(R.id.rain_drop_saved)).setVisibility(View.GONE);
            else ((ImageView)dialog.findViewById(R.id.rain_drop_saved)).setVisibility(View.VISIBLE);

            // facebook
            ll_fb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each target receives self, not context, and the dialog closes right after
                    // the send call, whatever the call does.
                    InoReaderApp.dataManager.SendToFaceBook(self);
                    dialog.dismiss();
                }
            });
            ll_messenger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToMessenger(self);
                    dialog.dismiss();
                }
            });
            // twitter
            ll_tweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToTwitter(self);
                    dialog.dismiss();
                }
            });
            // google+
            ll_g_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGooglePlus(self);
                    dialog.dismiss();
                }
            });
            // email
            ll_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToMail(self);
                    dialog.dismiss();
                }
            });
            // gmail
            ll_gmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGMail(self);
                    dialog.dismiss();
                }
            });

            // copy link
            ll_copy_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.CopyLink(self);
                    dialog.dismiss();
                }
            });

            // more options
            ll_more_options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.defaultShare(self);
                    dialog.dismiss();
                }
            });

            // pocket
            ll_pocket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToPocket(self);
                    dialog.dismiss();
                }
            });

            // one note
            ll_one_note.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToOneNote(self);
                    dialog.dismiss();
                }
            });

            // dropBox
            ll_drop_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToDropBox(self);
                    dialog.dismiss();
                }
            });

            // insta
            ll_insta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToInstapaper(self);
                    dialog.dismiss();
                }
            });

            // google drive
            ll_google_drive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGoogleDrive(self);
                    dialog.dismiss();
                }
            });

            // evernote
            ll_evernote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToEvernote(self);
                    dialog.dismiss();
                }
            });
            // Raindrop
            ll_rain_drop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToRaindrop(self);
                    dialog.dismiss();
                }
            });
        }
    }

    public void loadNextUnreadSection(){
        // The flag and the reset toast offset are set before finish, so whatever screen comes back
        // next sees them when it resumes.
        InoReaderApp.dataManager.loadNextUnreadSection = true;
        InoReaderApp.dataManager.toastAddTop=0;
        finish();
        // A zero transition replaces the default close animation, so the switch to the next unread
        // section happens with no animation.
        overridePendingTransition(0,0);
    }

    /**
     * Strips every non-article item from the shared article list and refreshes the pager. Returns
     * whether anything was removed.
     */
    boolean RemoveNonArticleItems() {

        boolean rc = false;
        Iterator<InoFeedArticle> it = InoReaderApp.dataManager.mListInoArticles.iterator();
        while (it.hasNext()) {
            InoFeedArticle tmpEntry = it.next();
            // Entries with a negative visual value are non-article items, the same rule
            // SetIconsVisibility uses to hide the button bar, so every such entry is dropped from
            // the shared list in place.
            if (tmpEntry.visual < 0) {
                // Removing through the iterator keeps the walk valid; calling remove on the list
                // itself inside this loop would make the next call to it.next() throw
                // ConcurrentModificationException.
                it.remove();
                rc = true;
            }
        }

        Log.i("INOREADER", "--- RemoveNonArticleItems:" + rc);
        // The pager must be told the list shrank, otherwise it keeps showing pages for indexes
        // that no longer exist. A null adapter means no pager is attached yet, so only the list is
        // changed.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // True only when at least one entry was removed; an empty list or one with only articles
        // returns false.
        return rc;
    }

}
