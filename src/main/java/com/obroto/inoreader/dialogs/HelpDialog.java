/*
 * Builds and shows a keyboard-shortcut help panel as a full-screen-styled dialog anchored to the
 * top-right of the window. show() inflates the layout, themes it from Colors.currentTheme, and
 * then stacks rows inside a RelativeLayout by giving each one an absolute top margin that grows
 * with every row. addHelpSection adds a bold header row, and addHelpEntry adds a label plus a
 * strip of key caps. Both helpers read mContext, which show() sets first. Touching the container
 * or clicking the content dismisses the dialog.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

import java.util.Arrays;
import java.util.List;

public class HelpDialog {

    /**
     * Replaced by a new Dialog on every show() call. The listeners set up in show() dismiss
     * through this field, so they act on the most recently created dialog.
     */
    public Dialog dialogHelp;

    /**
     * Assigned at the start of show(). addHelpSection and addHelpEntry build their views from it,
     * so they depend on show() having run first.
     */
    Activity mContext;

    /**
     * Pixel sizes computed once per instance. addHelpEntry derives the key strip's width and left
     * offset from these four values, so changing one shifts the key column.
     */
    int HELP_CONTENT_WIDTH = UIutils.dp2px(300);
    int HELP_TEXT_LEFT = UIutils.dp2px(10);
    int HELP_TEXT_WIDTH = UIutils.dp2px(180);
    int HELP_TEXT_HEIGHT = UIutils.dp2px(30);

    public void show(Activity ctx) {

        mContext = ctx;

        dialogHelp = new Dialog(mContext, R.style.full_screen_dialog);

        // Sets how strongly the screen behind the dialog is dimmed, on a 0 to 1 scale.
        dialogHelp.getWindow().setDimAmount(0.5f);

        dialogHelp.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationFromRight;

        dialogHelp.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogHelp.setContentView(R.layout.help_key_dialog);
        // Any touch on the outer container dismisses the dialog. Returning false leaves the event
        // unconsumed, so normal dispatch continues after the dismiss.
        dialogHelp.findViewById(R.id.rl_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dialogHelp.dismiss();
                return false;
            }
        });
        // Colors arrays are indexed by Colors.currentTheme, so that index must be in range for
        // every array used here and in the helpers.
        dialogHelp.findViewById(R.id.ll_content).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        RelativeLayout helpContent = (RelativeLayout) dialogHelp.findViewById(R.id.help_content);
        helpContent.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        // The content view gets a fixed width and wraps its height. Every child is placed only
        // through its top and left margins, so the height follows the last row's offset.
        LinearLayout.LayoutParams reParams = new LinearLayout.LayoutParams(HELP_CONTENT_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        helpContent.setLayoutParams(reParams);

        helpContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogHelp.dismiss();
            }
        });

        // Running y offset for the next row. After a section header it advances by
        // HELP_TEXT_HEIGHT + 15, between entries by HELP_TEXT_HEIGHT + 10, and before a new header
        // by HELP_TEXT_HEIGHT + 20. Example with H = HELP_TEXT_HEIGHT: header at 0, refresh at H +
        // 15, focus search at 2H + 25. The small constants are added unscaled.
        int nTopMargin = 0;
        addHelpSection(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_global_hotkeys));

        nTopMargin += HELP_TEXT_HEIGHT + 15;
        // Arrays.asList builds the key list that addHelpEntry renders. Even positions become key
        // caps and odd positions become separators.
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_refresh_feed), Arrays.asList("r"));

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_focus_search), Arrays.asList("/") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        // A three-item list renders as cap, plain separator, cap: "Alt", then "+", then "p".
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_preferences), Arrays.asList("Alt", "+", "p") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_list_view), Arrays.asList("1") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_magazine_view), Arrays.asList("2") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_card_view), Arrays.asList("3") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_all_articles), Arrays.asList("Shift", "+", "1") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_unread_articles), Arrays.asList("Shift", "+", "2") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_starred), Arrays.asList("Shift", "+", "3") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_open_this_help), Arrays.asList("h") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_close_dialog), Arrays.asList("Esc") );

        /**
         * Article manipulation
         */
        nTopMargin += HELP_TEXT_HEIGHT + 10 + 10;
        // The extra 10 in the preceding step leaves a larger gap above each new section than
        // between entries.
        addHelpSection(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_article_manipulation));

        nTopMargin += HELP_TEXT_HEIGHT + 15;
        // A one-character key text takes addHelpEntry's square-cap path, so it is drawn
        // HELP_TEXT_HEIGHT wide.
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_next_article), Arrays.asList("\uFFEB") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_previous_article), Arrays.asList("\uFFE9") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_open_in_internal_browser), Arrays.asList("v") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_open_in_external_browser), Arrays.asList("b") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_load_mobilized_content), Arrays.asList("w") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_mark_as_read), Arrays.asList("m") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_mark_all_as_read), Arrays.asList("Shift", "+", "a") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_mark_below_as_read), Arrays.asList("Shift", "+", "m") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_mark_above_as_read), Arrays.asList("Ctrl", "+", "m") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_star_article), Arrays.asList("f") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_like), Arrays.asList("l") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_broadcast), Arrays.asList("s") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_send_via_email), Arrays.asList("e") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_add_tags), Arrays.asList("t") );

        /**
         * Tree
         */
        nTopMargin += HELP_TEXT_HEIGHT + 10 + 10;
        addHelpSection(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_tree_navigation));

        nTopMargin += HELP_TEXT_HEIGHT + 15;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_focus_next_item), Arrays.asList("\uFFEC") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_focus_previous_items), Arrays.asList("\uFFEA") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        // "Enter" is longer than one character, so its cap wraps its text and gets horizontal
        // padding instead of being square.
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_open_focused_item), Arrays.asList("Enter") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_expand_folder), Arrays.asList("\uFFEB") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_collapse_folder), Arrays.asList("\uFFE9") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_delete_folder), Arrays.asList("Shift", "+", "d") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_rename_folder), Arrays.asList("Shift", "+", "r") );

        /**
         * Integrated services
         */
        nTopMargin += HELP_TEXT_HEIGHT + 10 + 10;
        addHelpSection(helpContent, nTopMargin, mContext.getResources().getString(R.string.helpkey_integrated_services));

        nTopMargin += HELP_TEXT_HEIGHT + 15;
        // helpkey_send_to is used as a format string, and the service name is substituted through
        // String.format. The same resource serves all three services.
        addHelpEntry(helpContent, nTopMargin, String.format(mContext.getResources().getString(R.string.helpkey_send_to), "Pocket"), Arrays.asList("y") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, String.format(mContext.getResources().getString(R.string.helpkey_send_to), "Instapaper"), Arrays.asList("i") );

        nTopMargin += HELP_TEXT_HEIGHT + 10;
        addHelpEntry(helpContent, nTopMargin, String.format(mContext.getResources().getString(R.string.helpkey_send_to), "Evernote"), Arrays.asList("z") );

        // Changes made to this attributes object position the dialog's window.
        final WindowManager.LayoutParams lp = dialogHelp.getWindow().getAttributes();

        // With RIGHT gravity, x counts in from the right edge and y counts down from the top. The
        // panel therefore sits 45 dp-scaled below the top and 2 px in from the right.
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.y = UIutils.dp2px(45);
        lp.x = 2;

        dialogHelp.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Shown only after every row has been added and the window position set.
        dialogHelp.show();
     }

    /**
     * Adds a single-line, bold, 18-size header at the given top offset. It is dp2px(40) tall and
     * dp2px(280) minus the left margin wide, and long titles are ellipsized at the end.
     */
    void addHelpSection(RelativeLayout contentView, int nTopMargin, String szTitle) {
        TextView textView = new TextView(mContext);
        textView.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(UIutils.dp2px(280) - HELP_TEXT_LEFT,
                UIutils.dp2px(40));
        lp.setMargins(HELP_TEXT_LEFT, nTopMargin, 0, 0);
        textView.setLayoutParams(lp);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textView.setTextSize(18);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        textView.setText(szTitle);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        contentView.addView(textView);
    }
     /**
      * Adds one shortcut row: a fixed-size, ellipsized label on the left and a horizontal
      * LinearLayout of keys to its right, both at the given top offset.
      */
     void addHelpEntry(RelativeLayout contentView, int nTopMargin, String szName, List<String> strings) {
        TextView textView = new TextView(mContext);
        textView.setGravity(Gravity.LEFT  | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(HELP_TEXT_WIDTH,
                HELP_TEXT_HEIGHT);
        lp.setMargins(HELP_TEXT_LEFT, nTopMargin, 0, 0);
        textView.setLayoutParams(lp);
        textView.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textView.setTextSize(16);
        textView.setText(szName);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        contentView.addView(textView);

        LinearLayout helpKeys = new LinearLayout(mContext);

        // Key strip width is HELP_CONTENT_WIDTH − HELP_TEXT_WIDTH − 2×HELP_TEXT_LEFT, and its left
        // edge is 2×HELP_TEXT_LEFT + HELP_TEXT_WIDTH. In dp2px units that is about 300 − 180 − 20
        // = 100 wide, starting at 200. Being 8 px taller and shifted up 4 px centres it vertically
        // on the 30-tall label.
        RelativeLayout.LayoutParams lpkeys = new RelativeLayout.LayoutParams(HELP_CONTENT_WIDTH - HELP_TEXT_WIDTH - HELP_TEXT_LEFT * 2,
                HELP_TEXT_HEIGHT + 8);
        lpkeys.setMargins(HELP_TEXT_LEFT*2 + HELP_TEXT_WIDTH, nTopMargin - 4, 0, 0);
        helpKeys.setLayoutParams(lpkeys);
        helpKeys.setGravity(Gravity.CENTER_VERTICAL);

        // Alternates by index: even items are key caps and odd items are plain separators. For
        // ["Shift", "+", "1"], "Shift" is a padded wrap-width cap, "+" is plain text, and "1" is a
        // square cap. An empty list adds an empty strip.
        for (int i = 0; i< strings.size(); i++) {
            if (i % 2 == 0) {
                TextView key = new TextView(mContext);
                key.setGravity(Gravity.CENTER);
                int keyWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                // Texts of length 0 or 1 get a square cap HELP_TEXT_HEIGHT wide. Longer texts wrap
                // their content.
                if (strings.get(i).length() <= 1)
                    keyWidth = HELP_TEXT_HEIGHT;

                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(keyWidth,
                        HELP_TEXT_HEIGHT);
                keyParams.setMargins(4, 0, 4, 0);

                key.setLayoutParams(keyParams);
                // Padding is applied only to wrap-width caps, so square caps keep their single
                // character centred.
                if (keyWidth == LinearLayout.LayoutParams.WRAP_CONTENT)
                    key.setPadding(UIutils.dp2px(8), 0, UIutils.dp2px(8), 0);
                key.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                key.setTextSize(14);
                key.setText(strings.get(i));
                // Each cap gets its own GradientDrawable, giving a rounded, bordered key look in
                // the theme's subsection colours.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
                drawable.setCornerRadius(UIutils.dp2px(4));
                drawable.setStroke(1, Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                key.setBackground(drawable);
                key.setElevation(4);
                helpKeys.addView(key);
            } else {
                // Separator text between caps, with no background and no margins, so it sits flush
                // between neighbouring caps.
                TextView plus = new TextView(mContext);
                plus.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        HELP_TEXT_HEIGHT);
                plusParams.setMargins(0, 0, 0, 0);

                plus.setLayoutParams(plusParams);
                plus.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                plus.setTextSize(16);
                plus.setText(strings.get(i));
                helpKeys.addView(plus);

            }
        }
        // Added after the label, so the strip is drawn above the label if the two overlap.
        contentView.addView(helpKeys);
    }
}
