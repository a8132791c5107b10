/*
 * Builds and shows a full-screen dialog that explains the advanced search syntax, with one example
 * block each for AND, NOT, OR, phrases and grouping, plus a footer about the default operator.
 * Each block is a SpannableString whose keyword and example queries are given the theme's select
 * colour as a background and a courier typeface, located by fixed character offsets. Every colour
 * is read from a Colors array indexed by Colors.currentTheme when show runs. The OK button and the
 * close icon both dismiss the dialog.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

public class AdvancedSearchDialog {

    /**
     * Set on every call to show and used only for string and resource lookups while the dialog is
     * being built.
     */
    Activity                            mContext;

    /**
     * Builds a new Dialog on every call, so two calls open two independent dialogs; theme colours
     * are sampled once here, so a theme change afterwards does not restyle a dialog that is
     * already open.
     */
    public void show(Activity context) {

        mContext = context;
        final Dialog advancedSearchDialog = new Dialog(mContext, R.style.full_screen_dialog);
        // Set before show() so that the enter animation uses this style.
        advancedSearchDialog.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        advancedSearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        advancedSearchDialog.setContentView(R.layout.advanced_search_dialog);
        // 0.5 dims whatever is behind the dialog to half strength.
        advancedSearchDialog.getWindow().setDimAmount((float)0.5);
        // Views can be looked up and styled after show(), because setContentView has already
        // inflated them; the changes appear on the next draw.
        advancedSearchDialog.show();

        // set a background drawable programmatically to retangle with specified radius
        final ScrollView scroll_view = (ScrollView)advancedSearchDialog.findViewById(R.id.sv_message_dialog);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        background.setCornerRadius(UIutils.dp2px(5));
        scroll_view.setBackground(background);

        // Setup title of the dialog
        ((TextView)advancedSearchDialog.findViewById(R.id.tv_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)advancedSearchDialog.findViewById(R.id.tv_title)).setText(mContext.getString(R.string.text_advanced_search_syntax));

        // Setup subtitle of the dialog
        ((TextView)advancedSearchDialog.findViewById(R.id.tv_subtitle)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)advancedSearchDialog.findViewById(R.id.tv_subtitle)).setText(mContext.getString(R.string.text_using_advanced_search_syntax) + " " + mContext.getString(R.string.text_here_is_a_list_of));

        // AND
        SpannableString text = new SpannableString("AND\ne.g. hello AND world or hello && world");
        // Offsets are [start, end) character indexes into the literal above: 0..3 is "AND", 9..24
        // is "hello AND world" (15 chars after "AND\ne.g. "), and 28..42 is "hello && world",
        // which ends the string. Editing the literal means recounting all three pairs, and the
        // typeface spans below reuse them.
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 9, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 28, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each highlighted range gets a second span, a monospace face, so the spans on the same
        // range stack rather than replace each other.
        text.setSpan(new TypefaceSpan("courier"), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 9, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 28, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_and)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_and)).setText(text);

        // NOT
        text = new SpannableString("NOT\ne.g. hello NOT world or hello -world");
        // Same layout as AND: 0..3 "NOT", 9..24 "hello NOT world", 28..40 "hello -world" (12
        // chars, up to the string's end).
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 9, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 28, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 9, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 28, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_not)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_not)).setText(text);

        // OR
        text = new SpannableString("OR\ne.g. hello OR world or hello || world");
        // "OR" is one character shorter than AND/NOT, so every later offset shifts left by one:
        // 0..2 "OR", 8..22 "hello OR world", 26..40 "hello || world".
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 8, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 26, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 8, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 26, 40, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_or)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_or)).setText(text);

        // Phrases
        text = new SpannableString("Phrases\ne.g. \"hello world\"");
        // 0..7 is "Phrases"; 13..26 covers the quoted example including both quote marks (13 chars
        // starting after "Phrases\ne.g. ").
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 13, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 13, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_phrases)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_phrases)).setText(text);

        // Grouping
        text = new SpannableString("Grouping\ne.g. hello OR world (green AND blue)");
        // 0..8 is "Grouping"; 14..45 spans the whole example "hello OR world (green AND blue)", 31
        // chars to the end of the string.
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), 14, 45, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), 14, 45, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_grouping)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_grouping)).setText(text);

        // Footer
        text = new SpannableString(String.format(mContext.getString(R.string.text_the_default_operator), "hello world", "hello AND world"));
        // The footer comes from a localized format string, so the offsets are found with indexOf
        // instead of being fixed. The translation must keep both substituted phrases: a missing
        // one gives -1 as the start, which setSpan rejects. The lookups do not collide, because
        // "hello AND world" does not contain "hello world".
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), text.toString().indexOf("hello world"), text.toString().indexOf("hello world") + "hello world".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]), text.toString().indexOf("hello AND world"), text.toString().indexOf("hello AND world") + "hello AND world".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Recomputes the same indexOf ranges as the background spans above, so both spans always
        // cover identical text.
        text.setSpan(new TypefaceSpan("courier"), text.toString().indexOf("hello world"), text.toString().indexOf("hello world") + "hello world".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new TypefaceSpan("courier"), text.toString().indexOf("hello AND world"), text.toString().indexOf("hello AND world") + "hello AND world".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_footer)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) advancedSearchDialog.findViewById(R.id.tv_footer)).setText(text);

        // setup OK button
        Button okButton = ((Button)advancedSearchDialog.findViewById(R.id.button_ok));
        final GradientDrawable okButtonBackground = new GradientDrawable();
        okButtonBackground.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        // Smaller radius than the 5 used on the scroll view background, giving the button tighter
        // corners.
        okButtonBackground.setCornerRadius(UIutils.dp2px(2));
        okButton.setBackground(okButtonBackground);
        okButton.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        okButton.setText(mContext.getResources().getString(R.string.button_OK));

        // Setup close icon
        ImageView close_image = (ImageView)advancedSearchDialog.findViewById(R.id.img_close);
        // Tints the icon to the theme's close colour, so one drawable serves every theme.
        close_image.setColorFilter(Colors.DIALOG_CLOSE[Colors.currentTheme]);

        // Setup button click listener
        okButton.setOnClickListener(new View.OnClickListener() {
            // Both the OK button and the close icon only dismiss; neither passes a result back to
            // the caller.
            @Override
            public void onClick(View v) {
                advancedSearchDialog.dismiss();
            }
        });

        // Setup close icon's click listener
        close_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancedSearchDialog.dismiss();
            }
        });

        // Giving the wrapper a listener makes it clickable, so taps on the wrapper are handled
        // here instead of going unhandled.
        RelativeLayout rl_wrapper = (RelativeLayout)advancedSearchDialog.findViewById(R.id.rl_wrapper);
        rl_wrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // main aim is to consume the click event here
            }
        });
    }
}
