/*
 * Runs the screen that creates or edits one highlighter, a JSON object passed as a string in the
 * launching intent's "highlighter" extra, with edit mode (and its delete menu) chosen when its
 * "id" is above zero. onCreate applies the saved locale and theme, styles the system bars and
 * toolbar, parses the JSON, then calls initViews to bind name, description, ten colour buttons and
 * one row per term, and updateViews to paint them. The save button's alpha doubles as its enabled
 * flag, recomputed by setSaveButtonState whenever the name or a term changes, while
 * RemoveEmptyTerms prunes blank rows. Saving or deleting posts the JSON from a worker thread in
 * updataHighlighter; on success the returned highlighter list is stored app-wide, a local refresh
 * broadcast is sent and the screen closes.
 */
package com.obroto.inoreader.highlighters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditHighlighterActivity extends AppCompatActivity implements AppActionListener {

    /**
     * Always this activity; inner listeners and runnables use it for dialogs, inflation, the
     * progress indicator and hiding the keyboard.
     */
    Activity activity;

    /**
     * The edited model, changed in place: a colour tap writes "color_id" at once, and Save writes
     * "name", "description" and "terms" just before posting the whole object.
     */
    JSONObject highlighter;

    /**
     * True only when the parsed "id" is above zero; it decides whether onCreateOptionsMenu
     * inflates the delete menu.
     */
    boolean editMode;

    ScrollView svHighlighter;
    LinearLayout llScrollContainer;

    Button buttonSaveChanges;

    /**
     * The ten colour containers in layout order; the container at index i gets tag i+1, which is
     * the colour_id it selects, and updateButtons indexes exactly ten of them.
     */
    Vector <LinearLayout> butColors = new Vector<LinearLayout>();

    View.OnClickListener clickListenerButColor;
    View.OnFocusChangeListener onFocusChangeListener;
    TextView.OnEditorActionListener onEditorActionListener;
    /**
     * One watcher instance is attached to the name field and to every term field, so any edit in
     * them recomputes the save button state.
     */
    TextWatcher saveStateWatcher;

    /**
     * Inflated term rows in display order, kept in step with the rows added to llScrollContainer;
     * Save builds the "terms" array from this list, not from the views on screen.
     */
    Vector <View> termViews = new Vector<>();

    TextView butAddNew;

    public Toolbar mToolbar;

    /**
     * Wraps the base context in the language chosen in settings when one is set (non-empty),
     * otherwise keeps the system context, so resources resolve in that language from the start.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // set in settings
        Context context;
        if (InoReaderApp.settings.GetLanguage().length() > 0) {
            context = InoContextWrapper.wrap(newBase, InoReaderApp.settings.GetLanguage());
        }
        // or default
        else {
            context = newBase;
        }

        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copies the current configuration and forces the settings locale before the layout is
        // inflated, so strings loaded by setContentView and the title use that locale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        activity = this;

        // The theme must be set before super.onCreate and setContentView for it to apply; tablets
        // get the full-screen dialog style, other devices the style without an action bar.
        if (InoReaderApp.isTablet) {
            setTheme(R.style.full_screen_dialog_activity);
        }
        else {
            setTheme(R.style.AppThemeNoActionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_highlighter);

        Window window = getWindow();

        // Below API 35 the bars are coloured directly: status bar from the theme table, navigation
        // bar black, and the icon style taken from STATUSBAR_TEXT_COLOR, which is OR-ed into the
        // visibility flags.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // Ensure status bar is not translucent
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // Allow drawing behind system bars
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            // Set status bar icon color
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // Clearing the light-status flag first means only the theme table value decides
            // whether dark status icons are requested.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // Remove the flag that causes dark icons
            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(Color.BLACK);
        } else {
            // For Android API 35+ we need to use the android.R.id.content view to set the padding
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            // Set system bar icon color and layout flags
            int lFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // With theme 0 both the status and navigation icons are drawn dark; for other themes
            // neither light flag is set, so icons stay light.
            if (Colors.currentTheme == 0) {
                lFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                lFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(lFlags);
            // Replace the android.R.id.content view's padding
            View rootView = findViewById(android.R.id.content);
            // On API 35 and up the content is laid out under the system bars, so this listener
            // pads the content view by the system window insets; top and bottom padding become
            // zero whenever the fullscreen flag is on. The insets are returned unchanged so child
            // views still receive them.
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom()
                );
                return insets;
            });
        }
        // The decor background shows through the padded bar areas, so it uses the toolbar colour
        // to blend with it.
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        try {
            // A missing "id" throws, is caught, and leaves editMode false, so such a highlighter
            // is treated as new, as is any id of zero or below.
            highlighter = new JSONObject(getIntent().getStringExtra("highlighter"));
            editMode = highlighter.getLong("id") > 0;
        }
        catch (JSONException e) {
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // capture taps on the action bar
        mToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("ZZZ", "=== ACTION BAR TOUCH : " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onActionBarTap();
                }
                return false;
            }
        });

        setSupportActionBar(mToolbar);
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            // mutate() gives this drawable its own state so the tint does not spill onto other
            // users of the same icon; if anything fails the default up indicator stays.
            Drawable d = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            d.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(d);
        }
        catch (Exception e) {
        }

        // create a Spanable with android:textColor set
        Spannable word = new SpannableString(this.getString(R.string.text_highlighters));
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        word.setSpan(fcsRed, 0, word.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(word);

        // initViews must run first: updateViews uses butAddNew, buttonSaveChanges and butColors,
        // which only initViews assigns.
        initViews();
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Only an existing highlighter gets the menu, which holds the delete action; a new one
        // shows just the close icon.
        if (editMode) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_highlighter_edit, menu);
        }

        // Re-applies the bar colour and close icon and sets a second title (text_1123), which
        // replaces the one set in onCreate once the menu is built.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            Drawable d = getResources().getDrawable(R.drawable.ic_close_black_24dp);
            d.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(d);
        }
        catch (Exception e) {
        }

        MenuItem menuItem;
        Drawable d;
        // Tints every menu icon with the toolbar text colour, mutating each so shared icon
        // instances stay untouched.
        for(int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            d = menuItem.getIcon();
            if (d != null) {
                d.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                menuItem.setIcon(d);
            }
        }
        // create a Spanable with android:textColor set
        Spannable word = new SpannableString(getResources().getString(R.string.text_1123));
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        word.setSpan(fcsRed, 0, word.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(word);

        return true;
    }

    /**
     * Returns true without changes so the menu stays as built in onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The close icon goes through the same back path as the hardware key, so both finish with
        // the same exit animation; the null event is never read in that branch.
        if (id == android.R.id.home) {
            onKeyUp(KeyEvent.KEYCODE_BACK, null);
            return true;
        }
        else if (id == R.id.action_delete) {
            // Stays empty when "name" is missing, so the dialog title then formats with an empty
            // name.
            String name = "";
            try {
                name = highlighter.getString("name");
            }
            catch (JSONException e) {}

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Colors.dialog_theme[Colors.currentTheme]);
            builder.setTitle(String.format(getResources().getString(R.string.text_1125), name));
            builder.setMessage(getResources().getString(R.string.text_1126));

            builder.setPositiveButton(getResources().getString(R.string.button_Delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Sends the whole current object to the delete endpoint; success handling is
                    // the same as for a save.
                    updataHighlighter(highlighter, true);
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.button_Cancel), null);
            builder.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home key is handled by launching the home screen in a new task and consuming the event
        // instead of passing it on.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back acts on key up: the activity finishes and overridePendingTransition, called right
        // after finish, sets the exit animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    void initViews() {
        // Both start empty; since they are read in one try, a missing "name" also leaves the
        // description empty even if it exists.
        String name = "";
        String description = "";
        try {
            name = highlighter.getString("name");
            description = highlighter.getString("description");
        }
        catch (JSONException e) {}

        svHighlighter = (ScrollView) findViewById(R.id.sv_highlighter);
        llScrollContainer = (LinearLayout) findViewById(R.id.ll_scroll_content);

        // Any touch on the scroll area hides the keyboard; returning false lets the scroll still
        // happen.
        svHighlighter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                UIutils.hideKeyboard(activity);
                return false;
            }
        });

        ((EditText) findViewById(R.id.etName)).setText(name);

        ((EditText) findViewById(R.id.etDescription)).setText(description);
        ((EditText) findViewById(R.id.etDescription)).setHint(getString(R.string.text_1128) + "(" + getString(R.string.text_1132) + ")");

        butColors.add((LinearLayout)findViewById(R.id.but_color_1));
        butColors.add((LinearLayout)findViewById(R.id.but_color_2));
        butColors.add((LinearLayout)findViewById(R.id.but_color_3));
        butColors.add((LinearLayout)findViewById(R.id.but_color_4));
        butColors.add((LinearLayout)findViewById(R.id.but_color_5));
        butColors.add((LinearLayout)findViewById(R.id.but_color_6));
        butColors.add((LinearLayout)findViewById(R.id.but_color_7));
        butColors.add((LinearLayout)findViewById(R.id.but_color_8));
        butColors.add((LinearLayout)findViewById(R.id.but_color_9));
        butColors.add((LinearLayout)findViewById(R.id.but_color_10));

        // Stores the tapped container's tag as color_id and repaints; e.g. the third container has
        // tag 3, so color_id becomes 3 and updateButtons marks index 2.
        clickListenerButColor = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    highlighter.put("color_id", view.getTag());
                    updateButtons();
                }
                catch (JSONException e) {
                }
            }
        };
        for (int i = 0; i < butColors.size(); i++) {
            LinearLayout butColor = butColors.get(i);
            // Tags run 1 to 10 so 0 (what updateButtons uses when color_id is missing) selects no
            // colour.
            butColor.setTag(i+1);
            butColor.setOnClickListener(clickListenerButColor);
        }

        onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only losing focus triggers pruning; gaining focus is ignored.
                if (hasFocus) {
                    return;
                }

                // Posted to the main handler so it runs after the focus change completes; then the
                // newly focused row reports hasFocus and is not removed even if blank.
                InoReaderApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RemoveEmptyTerms();
                            }
                        });
            }
        };
        onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Pressing Done prunes empty rows the same way; returning false leaves the
                // editor's default Done handling in place.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    InoReaderApp.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    RemoveEmptyTerms();
                                }
                            });
                }
                return false;
            }
        };
        saveStateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the after-change callback is used; the enable state is recomputed from the
                // full current text of all fields.
                setSaveButtonState();
            }
        };
        ((EditText) findViewById(R.id.etName)).addTextChangedListener(saveStateWatcher);
        // A missing "terms" array adds no rows. Within each entry a missing "term" gives "", and a
        // missing or unreadable "case_sensitive" gives false; any non-zero value means true.
        try {
            JSONArray terms = highlighter.getJSONArray("terms");

            int caseSensitive;
            for (int j = 0; j < terms.length(); j++) {
                String term = "";
                boolean caseSensBool = false;
                try {
                    JSONObject termJson = terms.getJSONObject(j);
                    term = termJson.getString("term");
                    try {
                        caseSensitive = termJson.getInt("case_sensitive");
                        if (caseSensitive != 0) caseSensBool = true;
                    }
                    catch (JSONException e) {
                    }
                }
                catch (JSONException e) {
                }
                // Runs even when the entry could not be read, so a malformed entry still becomes
                // an empty row.
                AddTerm(term, caseSensBool);
            }
        }
        catch (JSONException e) {}

        butAddNew = (TextView) findViewById(R.id.button_add_new);
        butAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted so it runs after the tap settles: first empty unfocused rows are dropped,
                // then one blank row is appended and focused with the keyboard shown, so repeated
                // taps do not stack blank rows. lastElement is the row AddTerm just added.
                InoReaderApp.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RemoveEmptyTerms();
                                AddTerm("", false);
                                showKeyboard(termViews.lastElement().findViewById(R.id.etTerm));
                            }
                        });
            }
        });

        buttonSaveChanges = (Button) findViewById(R.id.buttonSaveChanges);
        buttonSaveChanges.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {

                                                     // Alpha 1 means enabled; at 0.5 the button still
                                                     // receives taps but they are ignored.
                                                     if (buttonSaveChanges.getAlpha() == 1) {
                                                         try {
                                                             // update header info
                                                             highlighter.put("name", ((EditText) findViewById(R.id.etName)).getText().toString());
                                                             // Name and description are stored as typed, while
                                                             // each term is trimmed; e.g. a row " Foo " with the
                                                             // toggle on becomes
                                                             // {"term":"Foo","case_sensitive":1}.
                                                             highlighter.put("description", ((EditText) findViewById(R.id.etDescription)).getText().toString());
                                                             // put the terms array
                                                             JSONArray terms = new JSONArray();
                                                             for (int i = 0; i < termViews.size(); i++) {
                                                                 View termView = termViews.get(i);
                                                                 JSONObject term = new JSONObject();

                                                                 term.put("term", ((EditText) termView.findViewById(R.id.etTerm)).getText().toString().trim());
                                                                 term.put("case_sensitive", ((JellyToggleButton) termView.findViewById(R.id.activate_cb)).isChecked() ? 1 : 0);
                                                                 terms.put(term);
                                                             }
                                                             // The array is rebuilt from termViews each time, so
                                                             // rows removed by RemoveEmptyTerms are dropped from
                                                             // the saved object.
                                                             highlighter.put("terms", terms);
                                                         }
                                                         catch (JSONException e) {}

                                                         // Posts to the edit endpoint; the screen closes only
                                                         // when the server answers with a highlighter list.
                                                         updataHighlighter(highlighter, false);
                                                     }
                                                 }
                                             }
        );
    }

    /**
     * Repaints all ten colour buttons from "color_id" (0 when missing, so none is marked). The
     * selected one gets a 3dp ball margin (a larger ball), a round 1dp ring in the active colour
     * and a tinted check icon; the others get an 8dp margin, an invisible 2dp stroke and no icon.
     * E.g. color_id 4 marks index 3.
     */
    public void updateButtons() {
        LinearLayout butColor;
        ImageView butColorBall;
        GradientDrawable gd;
        int color_id = 0;
        try {
            color_id = highlighter.getInt("color_id");
        }
        catch (JSONException e) {
        }

        for (int i = 0; i < 10; i++) {
            butColor = butColors.get(i);
            // The ball is the child tagged with the string "1000", so the layout's tag must be
            // that string, not a number.
            butColorBall = (ImageView) butColor.findViewWithTag("1000");
            gd = new GradientDrawable();
            if (i + 1 == color_id) {
                UIutils.setMargins(butColorBall, UIutils.dp2px(3), UIutils.dp2px(3), UIutils.dp2px(3), UIutils.dp2px(3));
                // The cast to GradientDrawable needs border_circle to inflate as a shape drawable;
                // its fill is then set to this theme's highlight colour for slot i.
                butColorBall.setBackgroundResource(R.drawable.border_circle);
                ((GradientDrawable) butColorBall.getBackground()).setColor(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][i]);
                gd.setCornerRadius(UIutils.dp2px(22));
                gd.setColor(0);
                gd.setStroke(UIutils.dp2px(1), Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                butColor.setBackground(gd);

                butColorBall.setScaleType(ImageView.ScaleType.CENTER);
                butColorBall.setImageResource(R.drawable.ud_checkbox_checked);
                butColorBall.setColorFilter(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            }
            else {
                UIutils.setMargins(butColorBall, UIutils.dp2px(8), UIutils.dp2px(8), UIutils.dp2px(8), UIutils.dp2px(8));
                butColorBall.setBackgroundResource(R.drawable.border_circle);
                ((GradientDrawable) butColorBall.getBackground()).setColor(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][i]);
                gd.setStroke(UIutils.dp2px(2), 0);
                butColor.setBackground(gd);

                butColorBall.setImageResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Applies the current theme's colours to every static view, then repaints the colour buttons.
     */
    void updateViews() {
        RelativeLayout rlRoot = ((RelativeLayout) findViewById(R.id.highlighters_rl));
        rlRoot.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ((LinearLayout) findViewById(R.id.ll_top_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        GradientDrawable sd = new GradientDrawable();
        sd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        sd.setCornerRadius(UIutils.dp2px(4));
        ((TextView) findViewById(R.id.tvName)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((EditText) findViewById(R.id.etName)).setBackground(sd);
        ((EditText) findViewById(R.id.etName)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((EditText) findViewById(R.id.etName)).setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((TextView) findViewById(R.id.tvDescription)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // A fresh drawable for the description rather than reusing sd, since one drawable instance
        // holds a single view as its callback.
        sd = new GradientDrawable();
        sd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        sd.setCornerRadius(UIutils.dp2px(4));
        ((EditText) findViewById(R.id.etDescription)).setBackground(sd);
        ((EditText) findViewById(R.id.etDescription)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((EditText) findViewById(R.id.etDescription)).setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((EditText) findViewById(R.id.etDescription)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ((TextView) findViewById(R.id.tvColors)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        ((LinearLayout) findViewById(R.id.ll_terms_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        ((TextView) findViewById(R.id.tvTerms)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        butAddNew.setText("+ " + getString(R.string.text_1130));
        butAddNew.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(5));
        buttonSaveChanges.setBackground(gd);
        buttonSaveChanges.setText(getString(R.string.text_1134));
        buttonSaveChanges.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        updateButtons();
    }

    /**
     * Inflates and styles one term row, wires the shared focus, Done and text listeners, and
     * records it in termViews. The text is set before the watcher is attached, so filling a row
     * does not trigger a save-state update.
     */
    void AddTerm(String term, boolean case_sensitive) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_term, null);

        EditText et = (EditText) v.findViewById(R.id.etTerm);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gd.setCornerRadius(UIutils.dp2px(4));
        et.setBackground(gd);
        et.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        et.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        et.setText(term);

        ((TextView) v.findViewById(R.id.tv_case_sens)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        JellyToggleButton activateCb = ((JellyToggleButton) v.findViewById(R.id.activate_cb));
        activateCb.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        activateCb.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        activateCb.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        activateCb.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
        activateCb.setEnabled(true);
        activateCb.setCheckedImmediately(case_sensitive, false);
        ((LinearLayout) v.findViewById(R.id.ll_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        et.setOnFocusChangeListener(onFocusChangeListener);
        et.setOnEditorActionListener(onEditorActionListener);
        et.addTextChangedListener(saveStateWatcher);

        // Must stay in step with the container: Save and RemoveEmptyTerms rely on termViews
        // holding exactly the rows on screen.
        termViews.add(v);

        // insert before the last child of the container
        llScrollContainer.addView(v, llScrollContainer.getChildCount() - 1);
    }

    /**
     * The button is enabled when the name is non-blank and, if there are two or more rows, every
     * row is non-blank; a lone row is not checked. E.g. name "News" with rows "a" and "" gives
     * alpha 0.5, while "News" with one blank row gives alpha 1.
     */
    void setSaveButtonState() {
        boolean enableButton = true;

        // check if name filled
        enableButton = ((EditText) findViewById(R.id.etName)).getText().toString().trim().length() > 0;

        // check fill terms if any
        if (termViews.size() > 1) {
            for (int i = 0; i < termViews.size(); i++) {
                View termView = termViews.get(i);

                // Once any row is blank the flag stays false for the rest of the loop, because
                // each step also needs the previous value true.
                if (enableButton && ((EditText) termView.findViewById(R.id.etTerm)).getText().toString().trim().length() > 0) {
                    enableButton = true;
                }
                else {
                    enableButton = false;
                }
            }
        }

        // Guards calls made before initViews has assigned the button.
        if (buttonSaveChanges != null) {
            buttonSaveChanges.setAlpha(enableButton ? 1 : 0.5f);
        }
    }

    /**
     * Drops blank (after trimming) rows that do not hold focus but always leaves at least one row.
     * E.g. three blank unfocused rows: the first two are removed, then the third hits the limit
     * and stays.
     */
    void RemoveEmptyTerms() {
        List <View> toRemove = new ArrayList<>();

        // remove empty terms that are not focused
        for (View termView: termViews) {
            EditText et = ((EditText) termView.findViewById(R.id.etTerm));
            if (et.hasFocus()) continue;

            if (et.getText().toString().trim().length() == 0) {
                if (toRemove.size() == termViews.size() - 1) break; // keep at least one term

                toRemove.add(termView);
                ((ViewGroup) termView.getParent()).removeView(termView);
            }
        }
        termViews.removeAll(toRemove);
        // Row removal changes which rows the save check sees, so the button state is recomputed.
        setSaveButtonState();
    }

    @Override
    public void onThemeChanged() {
    }

    @Override
    public void onActionBarTap() {

    }

    /**
     * Shows progress, posts the highlighter to the delete or edit endpoint on a new thread, then
     * returns to the main thread to hide progress and act on the reply. The one-element arrays let
     * the worker hand its results to the main-thread runnable, which can only capture final
     * variables.
     */
    public void updataHighlighter(final JSONObject hl, final boolean delete) {
        final JSONObject[] response = new JSONObject[1];
        final int[] httpStatus = new int[1];
        UIutils.showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = InoReaderApp.server_address;
                    if (delete) {
                        url += "highlighter/delete";
                    }
                    else {
                        url += "highlighter/edit";
                    }
                    url += "?new_format=1";

                    NetRequests net = new NetRequests();
                    response[0] = net.postJSONToUrlRetStatus(url, hl.toString(), new int[][]{httpStatus});
                    // Any exception here leaves response null and status 0, which the main-thread
                    // step reports with the failure toast.
                    Log.i("===---===", "response = " + response[0]);
                } catch (Exception e) {
                }
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UIutils.hideProgress(activity);
                            // Success needs status 200 and a plain JSONObject reply; if it lacks
                            // "highlighters" nothing further happens and the screen stays open
                            // with no toast.
                            if (httpStatus[0] == 200 && response[0] != null && response[0].getClass() == JSONObject.class) {
                                if (!response[0].isNull("highlighters")) {

                                    // Replaces the app-wide highlighter list, broadcasts the
                                    // refresh locally so article views repaint, then closes this
                                    // screen.
                                    InoReaderApp.dataManager.userInfo.highlighters = response[0].getJSONArray("highlighters");
                                    // notify listeners to refresh the article highlighters
                                    LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent("com.obroto.inoreader.REFRESH_ART_HIGHLIGHTERS"));
                                    finish();
                                }
                            }
                            else {
                                InoToast.show(activity, "Request not performed", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                            }
                        }
                        catch (Exception ex) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Below API 30 it focuses and enables the view, then forces the soft keyboard through the
     * input method service. From API 30 it shows the keyboard through the view's
     * WindowInsetsController, only if focus was granted and a controller exists. Errors are
     * logged, not thrown.
     */
    public void showKeyboard (View view){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                view.requestFocus();
                view.setEnabled(true);
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                boolean resRF = view.requestFocus();
                if (resRF) {
                    WindowInsetsController windowInsetsController = view.getWindowInsetsController();
                    if (windowInsetsController != null) {
                        windowInsetsController.show(WindowInsets.Type.ime());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
        }
    }
}
