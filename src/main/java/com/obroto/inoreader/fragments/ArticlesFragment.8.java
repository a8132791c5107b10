package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.InoReaderApp$$ExternalSyntheticApiModelOutline0;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;

public class ArticlesFragment extends Fragment
        implements AppActionListener, KeyListener {

    public Context context = null;

    static boolean starScreen;

    public View view;

    /**
     * Builds and shows the bottom-sheet action menu for the article at dataManager.article_idx.
     * The menu needs a working connection, so when offline or after a connection problem it shows
     * a plain alert instead. The article is looked up by index into mListInoArticles, so
     * article_idx must be a valid index there or the get call throws.
     */
    public void openShareMenu() {
        // Runs a helper on the host activity only above API level N and only while the fragment is
        // attached, since getActivity() returns null once it is detached.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && (getActivity()) != null)
            InoReaderApp$$ExternalSyntheticApiModelOutline0.m(getActivity());

        // Both conditions must hold: the device reports online and the data manager has no pending
        // connection problem. Otherwise control falls through to the informational alert.
        if (InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem) {
            // Uses the fragment's context field, so it must be set before this method is called. A
            // null context here would fail when the dialog is built.
            final Dialog dialogShare = new Dialog(context, R.style.full_screen_dialog);
            // Window attributes are changed before show() so that the animation, dim and bottom
            // gravity apply to the first display.
            dialogShare.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
            dialogShare.getWindow().setDimAmount(.5f);
            // requestWindowFeature must be called before setContentView, or the platform throws.
            dialogShare.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogShare.getWindow().getAttributes().gravity = Gravity.BOTTOM;
            dialogShare.setContentView(R.layout.share_menu);
            // The dialog is shown before its children are looked up and styled. findViewById works
            // once setContentView has run, so the views are themed while already visible.
            dialogShare.show();

            // The article is read once here, but several later checks read mListInoArticles again
            // by the same index. All of them assume the list and article_idx do not change while
            // this method runs.
            InoFeedArticle inoFeedArticle = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx);

            LinearLayout ll_menu_wrapper = dialogShare.findViewById(R.id.ll_menu_wrapper);
            ll_menu_wrapper.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            final LinearLayout actions_ll = dialogShare.findViewById(R.id.actions_ll);
            final LinearLayout mark_above_ll = dialogShare.findViewById(R.id.mark_above_ll);
            final LinearLayout mark_ll = dialogShare.findViewById(R.id.mark_ll);
            final LinearLayout mark_below_ll = dialogShare.findViewById(R.id.mark_below_ll);
            final LinearLayout delete_ll = dialogShare.findViewById(R.id.delete_ll);

            final ImageView mark_above_img = dialogShare.findViewById(R.id.mark_above_img);
            final ImageView mark_img = dialogShare.findViewById(R.id.mark_img);
            final ImageView mark_below_img = dialogShare.findViewById(R.id.mark_below_img);
            final ImageView delete_img = dialogShare.findViewById(R.id.delete_img);

            final TextView mark_above_txt = dialogShare.findViewById(R.id.mark_above_txt);
            final TextView mark_txt = dialogShare.findViewById(R.id.mark_txt);
            final TextView mark_below_txt = dialogShare.findViewById(R.id.mark_below_txt);
            final TextView delete_txt = dialogShare.findViewById(R.id.delete_txt);

            // A category_readed value of 0 means the article is shown as unread. The icon and the
            // label offer the opposite action: mark as read when unread, mark as unread otherwise.
            mark_img.setImageResource(inoFeedArticle.category_readed == 0 ? R.drawable.ud_article_mark_as_read : R.drawable.ud_article_mark_as_unread);

            mark_above_txt.setText(getResources().getString(R.string.menu_item_list_articles_mark_above));
            mark_txt.setText(getResources().getString(inoFeedArticle.category_readed == 0 ? R.string.menu_item_list_articles_mark : R.string.menu_item_list_articles_mark_));
            mark_below_txt.setText(getResources().getString(R.string.menu_item_list_articles_mark_below));
            delete_txt.setText(getResources().getString(R.string.menu_item_main_delete_saved_page));

            // Every row gets the same pressed-state selector, the top bar color at 10% alpha, so
            // taps give feedback in the current theme.
            Colors.setColorSelector(mark_above_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(mark_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(mark_below_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(delete_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));

            mark_above_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_below_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            delete_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            mark_above_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            mark_below_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            delete_txt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            LinearLayout ll_actions_separator = dialogShare.findViewById(R.id.ll_actions_separator);
            ll_actions_separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // The single mark row is shown only for a subscribed user and an article whose
            // canBeMarked flag is set. The visibility rules below can hide it again but never show
            // it.
            mark_ll.setVisibility(InoReaderApp.isSubscribed && InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canBeMarked ? View.VISIBLE : View.GONE);
            mark_above_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click handler reads article_idx at click time, not the value captured
                    // when the menu opened. If the current article changes while the dialog is
                    // open, the action applies to the new index.
                    MarkAboveAsRead(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            mark_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarkUnmarkAsRead(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            mark_below_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarkBelowAsRead(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            delete_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeleteArticle(InoReaderApp.dataManager.article_idx);
                    dialogShare.dismiss();
                }
            });

            // Delete is offered only for saved web pages: either the current stream id ends with
            // the saved-web-pages state or the article itself is flagged as a saved page. In that
            // case all mark actions are hidden instead.
            if (!InoReaderApp.dataManager.item_id.endsWith("state/com.google/saved-web-pages") && inoFeedArticle.category_saved_web_page == 0) {
                delete_ll.setVisibility(View.GONE);

                // On the star screen none of the mark actions are offered.
                if (starScreen) {
                    mark_above_ll.setVisibility(View.GONE);
                    mark_ll.setVisibility(View.GONE);
                    mark_below_ll.setVisibility(View.GONE);
                } else {
                    // When articles are grouped (group setting 1), "mark below" is hidden unless
                    // the sort order is 1. The first GetArticlesSortOrder call discards its result
                    // and has no effect here.
                    if (InoReaderApp.settings.GetArticlesGroup() == 1) {
                        InoReaderApp.settings.GetArticlesSortOrder();
                        if (InoReaderApp.settings.GetArticlesSortOrder() != 1) {
                            mark_below_ll.setVisibility(View.GONE);
                        }
                    }

                    // Sort orders 1 and 2 also hide "mark below". Combined with the grouped check
                    // above, "mark below" stays visible only when not grouped and the sort order
                    // is neither 1 nor 2.
                    if (InoReaderApp.settings.GetArticlesSortOrder() == 1 || InoReaderApp.settings.GetArticlesSortOrder() == 2) {
                        mark_below_ll.setVisibility(View.GONE);
                    }
                }
            } else {
                mark_above_ll.setVisibility(View.GONE);
                mark_ll.setVisibility(View.GONE);
                mark_below_ll.setVisibility(View.GONE);
            }

            LinearLayout ll_title_share_with = dialogShare.findViewById(R.id.ll_title_share_with);
            ll_title_share_with.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView share_with = dialogShare.findViewById(R.id.share_with);
            share_with.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            share_with.setText(getResources().getString(R.string.context_menu_label_share));

            LinearLayout ll_title_save_to = dialogShare.findViewById(R.id.ll_title_save_to);
            ll_title_save_to.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

            TextView save_to = dialogShare.findViewById(R.id.save_to);
            save_to.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            save_to.setText(getResources().getString(R.string.context_menu_label_save));

            final LinearLayout fb_ll = dialogShare.findViewById(R.id.fb_ll);
            final LinearLayout messenger_ll = dialogShare.findViewById(R.id.messenger_ll);
            // Messenger, Google+ and Gmail rows are always hidden. Their views are still styled
            // and given click handlers further down, but those handlers can never be reached from
            // this menu.
            messenger_ll.setVisibility(View.GONE);
            final LinearLayout tweet_ll = dialogShare.findViewById(R.id.tweet_ll);
            final LinearLayout g_plus_ll = dialogShare.findViewById(R.id.g_plus_ll);
            g_plus_ll.setVisibility(View.GONE);
            final LinearLayout mail_ll = dialogShare.findViewById(R.id.mail_ll);
            final LinearLayout gmail_ll = dialogShare.findViewById(R.id.gmail_ll);
            gmail_ll.setVisibility(View.GONE);
            final LinearLayout copy_link_ll = dialogShare.findViewById(R.id.copy_link_ll);
            final LinearLayout more_options_ll = dialogShare.findViewById(R.id.more_options_ll);
            final LinearLayout pocket_ll = dialogShare.findViewById(R.id.pocket_ll);
            final LinearLayout insta_ll = dialogShare.findViewById(R.id.insta_ll);
            final LinearLayout googledrive_ll = dialogShare.findViewById(R.id.googledrive_ll);
            final LinearLayout evernote_ll = dialogShare.findViewById(R.id.evernote_ll);
            final LinearLayout one_note_ll = dialogShare.findViewById(R.id.one_note_ll);
            final LinearLayout drop_box_ll = dialogShare.findViewById(R.id.drop_box_ll);
            final LinearLayout rain_drop_ll = dialogShare.findViewById(R.id.rain_drop_ll);

            TextView tv_share_facebook = dialogShare.findViewById(R.id.tv_share_facebook);
            tv_share_facebook.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_messenger = dialogShare.findViewById(R.id.tv_share_messenger);
            tv_share_messenger.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_twitter = dialogShare.findViewById(R.id.tv_share_twitter);
            tv_share_twitter.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_google = dialogShare.findViewById(R.id.tv_share_google);
            tv_share_google.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_email = dialogShare.findViewById(R.id.tv_share_email);
            tv_share_email.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_gmail = dialogShare.findViewById(R.id.tv_share_gmail);
            tv_share_gmail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_copy_link = dialogShare.findViewById(R.id.tv_share_copy_link);
            tv_share_copy_link.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_share_more = dialogShare.findViewById(R.id.tv_share_more);
            tv_share_more.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_pocket = dialogShare.findViewById(R.id.tv_save_pocket);
            tv_save_pocket.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_instapaper = dialogShare.findViewById(R.id.tv_save_instapaper);
            tv_save_instapaper.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_google_drive = dialogShare.findViewById(R.id.tv_save_google_drive);
            tv_save_google_drive.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_evernote = dialogShare.findViewById(R.id.tv_save_evernote);
            tv_save_evernote.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_one_note = dialogShare.findViewById(R.id.tv_save_one_note);
            tv_save_one_note.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_dropbox = dialogShare.findViewById(R.id.tv_save_dropbox);
            tv_save_dropbox.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            TextView tv_save_raindrop = dialogShare.findViewById(R.id.tv_save_raindrop);
            tv_save_raindrop.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            // Only the share rows get a pressed-state selector here. The save-to service rows keep
            // whatever background the layout defines.
            Colors.setColorSelector(fb_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(messenger_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(tweet_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(g_plus_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(mail_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(gmail_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(more_options_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));
            Colors.setColorSelector(copy_link_ll, Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme], 0.1f));

            LinearLayout ll_menu_separator = dialogShare.findViewById(R.id.ll_menu_separator);
            ll_menu_separator.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // Each "saved" badge mirrors the article's per-service category flag. A value of 0
            // hides the badge and any other value shows it. The same pattern repeats for
            // Instapaper, Google Drive, Evernote, OneNote, Dropbox and Raindrop.
            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_pocket == 0) {
                ImageView pocket_saved = dialogShare.findViewById(R.id.pocket_saved);
                pocket_saved.setVisibility(View.GONE);
            } else {
                ImageView pocket_saved = dialogShare.findViewById(R.id.pocket_saved);
                pocket_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_instapaper == 0) {
                ImageView insta_saved = dialogShare.findViewById(R.id.insta_saved);
                insta_saved.setVisibility(View.GONE);
            } else {
                ImageView insta_saved = dialogShare.findViewById(R.id.insta_saved);
                insta_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_gdrive == 0) {
                ImageView googledrive_saved = dialogShare.findViewById(R.id.googledrive_saved);
                googledrive_saved.setVisibility(View.GONE);
            } else {
                ImageView googledrive_saved = dialogShare.findViewById(R.id.googledrive_saved);
                googledrive_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_evernote == 0) {
                ImageView evernote_saved = dialogShare.findViewById(R.id.evernote_saved);
                evernote_saved.setVisibility(View.GONE);
            } else {
                ImageView evernote_saved = dialogShare.findViewById(R.id.evernote_saved);
                evernote_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_onenote == 0) {
                ImageView one_note_saved = dialogShare.findViewById(R.id.one_note_saved);
                one_note_saved.setVisibility(View.GONE);
            } else {
                ImageView one_note_saved = dialogShare.findViewById(R.id.one_note_saved);
                one_note_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_dropbox == 0) {
                ImageView drop_box_saved = dialogShare.findViewById(R.id.drop_box_saved);
                drop_box_saved.setVisibility(View.GONE);
            } else {
                ImageView drop_box_saved = dialogShare.findViewById(R.id.drop_box_saved);
                drop_box_saved.setVisibility(View.VISIBLE);
            }

            if (InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).category_raindrop == 0) {
                ImageView rain_drop_saved = dialogShare.findViewById(R.id.rain_drop_saved);
                rain_drop_saved.setVisibility(View.GONE);
            } else {
                ImageView rain_drop_saved = dialogShare.findViewById(R.id.rain_drop_saved);
                rain_drop_saved.setVisibility(View.VISIBLE);
            }

            fb_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every share or save action passes the current activity to the data manager
                    // and then closes the menu. getActivity() may be null if the fragment was
                    // detached while the dialog stayed open.
                    InoReaderApp.dataManager.SendToFaceBook(getActivity());
                    dialogShare.dismiss();
                }
            });

            messenger_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToMessenger(getActivity());
                    dialogShare.dismiss();
                }
            });

            tweet_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToTwitter(getActivity());
                    dialogShare.dismiss();
                }
            });

            g_plus_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGooglePlus(getActivity());
                    dialogShare.dismiss();
                }
            });

            mail_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToMail(getActivity());
                    dialogShare.dismiss();
                }
            });

            gmail_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGMail(getActivity());
                    dialogShare.dismiss();
                }
            });

            copy_link_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.CopyLink(getActivity());
                    dialogShare.dismiss();
                }
            });

            more_options_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.defaultShare(getActivity());
                    dialogShare.dismiss();
                }
            });

            pocket_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToPocket(getActivity());
                    dialogShare.dismiss();
                }
            });

            one_note_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToOneNote(getActivity());
                    dialogShare.dismiss();
                }
            });

            drop_box_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToDropBox(getActivity());
                    dialogShare.dismiss();
                }
            });

            insta_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToInstapaper(getActivity());
                    dialogShare.dismiss();
                }
            });

            googledrive_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToGoogleDrive(getActivity());
                    dialogShare.dismiss();
                }
            });

            evernote_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToEvernote(getActivity());
                    dialogShare.dismiss();
                }
            });

            rain_drop_ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InoReaderApp.dataManager.SendToRaindrop(getActivity());
                    dialogShare.dismiss();
                }
            });
        } else {
            // This offline branch shows a themed message saying the action needs online mode. The
            // OK handler is empty because the builder dismisses the dialog on its own when the
            // button is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(this.getResources().getString(R.string.articles_message));
            builder.setMessage(this.getResources().getString(R.string.articles_available_online_mode));
            builder.setPositiveButton(this.getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        }
    }

    //----------------------------------------------------------------------------
    void saveWebPage(String url) {
        // Starts a new SaveWebPageTask for the given URL each time it is called. Calling it twice
        // for the same URL starts two separate tasks.
        new SaveWebPageTask(url).execute();
    }
}
