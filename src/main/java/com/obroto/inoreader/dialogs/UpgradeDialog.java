/*
 * Builds and shows a themed full-screen popup whose image, title, subtitle and single action
 * button are chosen by a string key, and routes that button to UpgradeActivity, to a support flow
 * or to a plain close. show() stores the activity and key in fields and inflates one shared
 * layout. It applies theme colors from arrays indexed by Colors.currentTheme, then overwrites the
 * content in one branch per key. A second if-else chain over the same key runs when the button is
 * tapped and picks the action, and every tap then dismisses the dialog. The close icon and the
 * wrapper layout also dismiss it. contactSupport() is the shared support path, gated on
 * InoReaderApp.isOnline().
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

/**
 * Holds state for one shown dialog at a time. show() writes all three fields, and the click
 * listeners read those fields when tapped instead of capturing copies. A later show() on the same
 * instance therefore changes what an earlier dialog's buttons act on.
 */
public class UpgradeDialog
{
    /**
     * Hosting activity; it must be an Activity and not just a Context, because contactSupport()
     * calls getApplication() on it and the button paths start activities and build dialogs from
     * it.
     */
    Activity mContext;
    /**
     * Dialog built by the latest show(); each listener dismisses whichever dialog this field
     * points to at click time.
     */
    Dialog dialogUpgrade;

    /**
     * Key that picks both the content branch in show() and the action branch in the click
     * listener. The two chains must list the same keys: a key present only in the first shows its
     * texts, but its button merely dismisses. Must be non-null, since equals is called on it.
     */
    String action;

    /**
     * Builds, shows and wires the dialog in one pass. An unmatched key keeps the layout's default
     * image and texts plus the default button label, and tapping the button then only dismisses.
     */
    public void show(Activity context, String type)
    {
        mContext = context;
        action = type;

        // full_screen_dialog sets the base theme. The window attributes below are changed before
        // the first show(), so the animation and gravity apply when the window is added.
        dialogUpgrade = new Dialog(mContext, R.style.full_screen_dialog);
        dialogUpgrade.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        // Dims the activity behind the dialog at half strength, on the 0 to 1 scale the platform
        // uses.
        dialogUpgrade.getWindow().setDimAmount(0.5f);
        // Window features must be requested before setContentView, hence this call comes ahead of
        // it; the platform throws if it comes later.
        dialogUpgrade.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogUpgrade.getWindow().getAttributes().gravity = Gravity.CENTER;
        // One layout serves every key; the branches below only swap its image, texts and button
        // label.
        dialogUpgrade.setContentView(R.layout.over_subscriptions_dlg);
        // findViewById works after this because setContentView has already inflated the layout;
        // the styling that follows is applied to the visible dialog.
        dialogUpgrade.show();

        // The scroll view holding the card gets a rounded background in the theme's content color,
        // with radius 5 passed through UIutils.dp2px, the same radius used for the button.
        ScrollView sv_menu = (ScrollView)dialogUpgrade.findViewById(R.id.sv_menu_action_overlimit);

        GradientDrawable shapeMenu = new GradientDrawable();
        shapeMenu.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        shapeMenu.setCornerRadius(UIutils.dp2px(5));
        sv_menu.setBackground(shapeMenu);

        // Title and subtitle get the theme's main text color once here. The branches change only
        // their text, so this color holds for every key.
        TextView tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // Default button look is a filled rounded shape in the active color, with the button text
        // color. Branches mostly only relabel it. DupilcateArticlesProInfo strips the fill, and
        // the two thanks keys set the fill again.
        Button button = (Button)dialogUpgrade.findViewById(R.id.button_action);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        shape.setCornerRadius(UIutils.dp2px(5));
        button.setBackground(shape);
        button.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // Default label, kept by overSubscriptionLimitHard and by any key with no branch below.
        button.setText(mContext.getString(R.string.str_become_a_pro));

        ImageView imgClose = (ImageView) dialogUpgrade.findViewById(R.id.img_close);
        // Each Colors lookup indexes a per-theme array with Colors.currentTheme, so an index
        // outside an array's range would throw at the first such lookup.
        imgClose.setColorFilter(Colors.DIALOG_CLOSE[Colors.currentTheme]);

        // Content chain: every branch looks up the same image and text views again and sets them.
        // The image arrays, like the color arrays, hold one resource per theme index.
        if(action.equals("TextToSpeechUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.tts_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_1135));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_1136));
            // Every key labeled menu_item_update_plan opens UpgradeActivity on tap. Every key
            // labeled menu_item_contact_support calls contactSupport().
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("TranslateUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.imageTranslatePro[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // Same title resource as the text-to-speech branch; only the image and the subtitle
            // differ.
            tv.setText(mContext.getString(R.string.text_1135));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_1137));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("BoostProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.boost_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // Literal text rather than a string resource, so this title does not follow the app's
            // translations.
            tv.setText("Get articles faster with Boosted Feeds");
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // The format joins three literal sentences with single spaces into one paragraph, so
            // "A.", "B." and "C." become "A. B. C.".
            tv.setText(String.format("%s %s %s",
                    "Feeds are updated at certain intervals depending on many factors.",
                            "Some feeds are updated more often than others.",
                            "If you want to decrease the polling interval of selected feeds, you can use this feature."));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("BoostOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.boost_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // text_maximum_allowed_number is used as a format string whose argument names the
            // limited item, here the text_boosted_feeds string. The rules, filters, duplicate
            // filters and newsletter branches repeat this pattern with their own argument.
            tv.setText(String.format(mContext.getString(R.string.text_maximum_allowed_number), mContext.getString(R.string.text_boosted_feeds)));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // Same subtitle resource as NewsletterOverUpgrade.
            tv.setText(mContext.getString(R.string.text_reduce_your_usage));
            button.setText(mContext.getString(R.string.menu_item_contact_support));
        }
        else if(action.equals("DurationProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.unread_duration_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_feature_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // Literal subtitle, like the title and subtitle of DurationProInfo below.
            tv.setText("Folders can keep up to 30 days of unread articles until they are automatically marked as read. You can reduce this period for chosen folders if you are never interested in news older than a day for example.");
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("DurationProInfo"))
        {
            // Info variant: it uses the same image as DurationProUpgrade, but its button reads OK
            // and its click branch is empty, so a tap only dismisses.
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.unread_duration_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText("Control folders' unread duration");
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText("By default all articles are marked as read after 30 days. Control this interval from here.");
            button.setText("OK");
        }
        else if(action.equals("LanguageProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.imageLanguagePro[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_lang_upgrade_title));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_lang_upgrade_subtitle));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("RuleProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.rules_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_feature_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // Two resource strings are joined by one space into a single subtitle.
            tv.setText(mContext.getString(R.string.text_exec_actions_based) + " " +
                    mContext.getString(R.string.text_you_can_automatically));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("RuleOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.rules_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // Same format as the boost limit title, with the menu_item_rules string as the
            // argument.
            tv.setText(String.format(mContext.getString(R.string.text_maximum_allowed_number), mContext.getString(R.string.menu_item_rules)));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_to_add_new_rule));
            button.setText(mContext.getString(R.string.menu_item_contact_support));
        }
        else if(action.equals("FilterProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.filters_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_feature_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // The product name is passed in as the format argument instead of being part of the
            // resource.
            tv.setText(String.format(mContext.getString(R.string.text_remove_articles_based), "Inoreader"));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("FilterOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.filters_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // Filter limit title, formatted with text_filters as its argument.
            tv.setText(String.format(mContext.getString(R.string.text_maximum_allowed_number), mContext.getString(R.string.text_filters)));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_to_add_new_filter));
            button.setText(mContext.getString(R.string.menu_item_contact_support));
        }
        else if(action.equals("DupilcateArticlesProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.duplicate_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_remove_duplicate_articles));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_new_articles_will_be_matched));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("DupilcateArticlesProInfo"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.duplicate_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_remove_duplicate_articles));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // First string, then a line break, then two more strings appended back to back with no
            // separator, so any spacing between them must come from the resources themselves.
            tv.setText(mContext.getString(R.string.text_new_articles_will_be_matched) + "\n" +
                    mContext.getString(R.string.text_please_adjust_the_detection) +
                    mContext.getString(R.string.text_the_safest_option_is));
            button.setText("OK");
            // Removing the background drops the default filled shape, leaving a flat button whose
            // text takes the active color instead. As with DurationProInfo, its click branch is
            // empty before the dismiss.
            button.setBackground(null);
            button.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        }
        else if(action.equals("DuplicateFilterOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.duplicate_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(String.format(mContext.getString(R.string.text_maximum_allowed_number), mContext.getString(R.string.text_duplicate_filters)));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // Reuses the subtitle from FilterOverUpgrade.
            tv.setText(mContext.getString(R.string.text_to_add_new_filter));
            button.setText(mContext.getString(R.string.menu_item_contact_support));
        }
        else if(action.equals("overSubscriptionLimit"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            // Here the button offers UpgradeActivity; the overSubscriptionLimitHard key below
            // sends its tap to contactSupport() instead.
            img.setImageResource(Colors.subscriptions_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.title_subscription_overlimit));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.subtitle_subscription_overlimit));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("overSubscriptionLimitHard"))
        {
            // keeps the default layout texts; the button contacts support
        }
        else if(action.equals("sortByMagic"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.sort_by_magic[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.title_sort_by_magic_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.subtitle_sort_by_magic_pro));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("UpgradeThanksGo"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.image_welcome_upgarded[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // Reads the name from InoReaderApp.dataManager.userInfo, so both must be set before
            // this key is shown. A literal exclamation mark is appended after the formatted
            // welcome text.
            tv.setText(String.format(mContext.getString(R.string.text_welcome_s), InoReaderApp.dataManager.userInfo.name)+"!");
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_thank_you_for_purchasing) + " "
                    + String.format(mContext.getString(R.string.text_enjoy_the_full_s_experience), "Inoreader"));
            // Neither thanks key has a branch in the click chain, so this button only dismisses.
            button.setText(mContext.getString(R.string.text_lets_go));

            // Sets the fill and text color explicitly for this key, using the same active color,
            // radius and text color as the default step.
            GradientDrawable shapeButton = new GradientDrawable();
            shapeButton.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            shapeButton.setCornerRadius(UIutils.dp2px(5));
            button.setBackground(shapeButton);
            button.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        }
         else if(action.equals("UpgradeThanks"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.image_welcome_upgarded[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // Differs from UpgradeThanksGo only in the title, which here does not depend on user
            // data.
            tv.setText(mContext.getString(R.string.text_you_are_now_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_thank_you_for_purchasing) + " "
                    + String.format(mContext.getString(R.string.text_enjoy_the_full_s_experience), "Inoreader"));
            button.setText(mContext.getString(R.string.text_lets_go));

            GradientDrawable shapeButton = new GradientDrawable();
            shapeButton.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            shapeButton.setCornerRadius(UIutils.dp2px(5));
            button.setBackground(shapeButton);

            button.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        }
        else if(action.equals("AnnotationProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.annotations_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_notes_annotations));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_highlight_essential_sections));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("ActiveSearchProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            // Uses the empty-search artwork instead of an image of its own.
            img.setImageResource(Colors.empty_search[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_feature_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_active_search_upgrade_subtitle));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("SummarizeProUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.summarize_upgrade[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_feature_pro));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_1116));
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }
        else if(action.equals("SummarizeOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.summarize_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            tv.setText(mContext.getString(R.string.text_1117));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            // The explicit empty text clears any subtitle the layout defines, leaving only the
            // title.
            tv.setText("");
            button.setText(mContext.getString(R.string.menu_item_contact_support));
        }
        else if(action.equals("NewsletterOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            img.setImageResource(Colors.newsletter_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // The argument is the literal "Newsletters" instead of a resource, unlike the other
            // limit titles.
            tv.setText(String.format(mContext.getString(R.string.text_maximum_allowed_number), "Newsletters"));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_reduce_your_usage));
            button.setText(mContext.getString(R.string.menu_item_contact_support));
        }
        else if(action.equals("TagArticlesOverUpgrade"))
        {
            ImageView img = (ImageView) dialogUpgrade.findViewById(R.id.img_subsription_overlimit);
            // Reuses the subscriptions over-limit image.
            img.setImageResource(Colors.subscriptions_overlimit[Colors.currentTheme]);
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_title);
            // text_1069 gets the tag limit as text. A max_tagged_articles of 500 is passed as
            // "500" through String.valueOf, so the resource's placeholder must accept a String, or
            // String.format throws.
            tv.setText(String.format(mContext.getString(R.string.text_1069),
                    String.valueOf(InoReaderApp.dataManager.userInfo.max_tagged_articles)));
            tv = (TextView)dialogUpgrade.findViewById(R.id.tv_action_subtitle);
            tv.setText(mContext.getString(R.string.text_1070));
            // Although its key ends in OverUpgrade, this branch offers the plan upgrade, and its
            // tap opens UpgradeActivity.
            button.setText(mContext.getString(R.string.menu_item_update_plan));
        }

        // Same view as button above, looked up again by the same id.
        Button button_ok = (Button)dialogUpgrade.findViewById(R.id.button_action);
        // Action chain, read from the action field at tap time. Keys are distinct, so branch order
        // does not matter. The thanks keys have no branch here, and the info keys have empty
        // branches, so all of them fall through to the dismiss.
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(action.equals("TextToSpeechUpgrade"))
                {
                    // Starts UpgradeActivity from the hosting activity with no extras on the
                    // intent.
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("TranslateUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("BoostProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("BoostOverUpgrade"))
                {
                    // Runs the online check and either the support flow or an offline alert; the
                    // upgrade dialog is dismissed right after, either way.
                    contactSupport();
                }
                else if(action.equals("DurationProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("DurationProInfo"))
                {

                }
                else if(action.equals("LanguageProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("RuleProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("RuleOverUpgrade"))
                {
                    contactSupport();
                }
                else if(action.equals("FilterProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("FilterOverUpgrade"))
                {
                    contactSupport();
                }
                else if(action.equals("DupilcateArticlesProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("DupilcateArticlesProInfo"))
                {

                }
                else if(action.equals("DuplicateFilterOverUpgrade"))
                {
                    contactSupport();
                }
                else if(action.equals("overSubscriptionLimit"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("overSubscriptionLimitHard"))
                {
                    // This key only ever contacts support and never reaches UpgradeActivity.
                    contactSupport();
                }
                else if(action.equals("sortByMagic"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("AnnotationProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("ActiveSearchProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("NewsletterOverUpgrade"))
                {
                    contactSupport();
                }
                else if(action.equals("SummarizeProUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }
                else if(action.equals("SummarizeOverUpgrade"))
                {
                    contactSupport();
                }
                else if(action.equals("TagArticlesOverUpgrade"))
                {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    mContext.startActivity(intent);
                }

                // Reached after every branch and when no branch matches, so the button always
                // closes the dialog. Any activity or support flow is launched first, then this
                // dialog is dismissed.
                dialogUpgrade.dismiss();
            }
        });

        // Same id as imgClose. The icon only closes the dialog and runs no action.
        ImageView img_close = (ImageView)dialogUpgrade.findViewById(R.id.img_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogUpgrade.dismiss();
            }
        });

        // Taps that land on the wrapper layout itself also close the dialog without running any
        // action.
        RelativeLayout rl = (RelativeLayout)dialogUpgrade.findViewById(R.id.rl_menu_wrapper);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogUpgrade.dismiss();
            }
        });
    }

    /**
     * Shared support path for the limit keys. When online, it may record an analytics screen view,
     * then hands the activity to a new ContactSupport. When offline, it shows an alert instead and
     * starts nothing else.
     */
    void contactSupport()
    {
        if(InoReaderApp.isOnline())
        {
            // Tracking runs only when this setting returns true; the support flow below runs
            // regardless.
            if(InoReaderApp.settings.GetEnableGoogleAnalytics())
            {
                // The cast requires the app's Application object to be an InoReaderApp; any other
                // class throws ClassCastException here.
                InoReaderApp app = (InoReaderApp)mContext.getApplication();
                app.trackView(InoReaderApp.context, "Send feedback Screen");
            }

            // A fresh ContactSupport is made per call; no instance is kept between taps.
            ContactSupport support = new ContactSupport();
            support.contactSupport(mContext);
        }
        else
        {
            // The alert uses the per-theme dialog style from Colors.dialog_theme, indexed like the
            // other theme arrays.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(mContext.getString(R.string.articles_message));
            builder.setMessage(mContext.getString(R.string.articles_available_online_mode));
            // The empty listener still gives the alert its OK button. AlertDialog closes itself
            // when that button is tapped, so the listener needs no body.
            builder.setPositiveButton(mContext.getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button
                }
            });
            AlertDialog dialog = builder.create();
            // Shown from the activity while the caller goes on to dismiss the upgrade dialog, so
            // only this alert stays on screen.
            dialog.show();
        }
    }
}
