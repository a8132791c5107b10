/*
 * Builds the settings screen for paid features: an image-proxy switch, the article translation
 * mode with its target and source languages, usage bars for each metered feature, and a link to
 * subscription management; users without the paid tier see an upgrade prompt instead of the
 * feature block. onCreateView inflates the view, fills the option lists from the shared language
 * dictionary, wires the rows, applies the theme and starts two background fetches whose results
 * are posted back to the main handler and redraw the fields. Choices made in the dialogs go
 * through SendArticleTranslationSettings, and the shared userInfo is changed only after the server
 * answers OK. setTranslationFields runs again on start, on configuration change, on each
 * orientation sensor event and after each fetch, because bar widths depend on measured view
 * widths.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabPro extends Fragment implements AppActionListener {


    /**
     * Inflated layout that every view lookup in this class goes through; onDestroy sets it to
     * null.
     */
    View rootView;

    LinearLayout llImageProxy;
    LinearLayout llOfferTranslations;
    LinearLayout llArticleTranslateTo;
    LinearLayout llArticleTranslateFrom;
    LinearLayout llManageSubscription;

    /**
     * Three fixed labels, where the index is the stored translation mode (0, 1 or 2).
     */
    ArrayList<String> offerTranslations = new ArrayList<>();
    /**
     * Target rows: row 0 is the default label and row k+1 is dictionary entry k, so it holds one
     * more row than languagesFrom.
     */
    ArrayList<String> languagesTo = new ArrayList<>();
    /**
     * Source rows with no extra first row, so row i is dictionary entry i.
     */
    ArrayList<String> languagesFrom = new ArrayList<>();

    /**
     * Text sizes in pixels for SetSpannedText, taken as 16 and 14 times the density; at density
     * 2.0 they are 32 and 28.
     */
    private int th_big;
    private int th_small;

    JellyToggleButton switchImageProxy;

    /**
     * Row picked in the single-choice dialogs while one is open; the OK handler reads it. Being
     * static, it is shared by every instance of this class.
     */
    static int selected;
    /**
     * Rebuilt on each row click, so it only ever refers to the most recent dialog.
     */
    AlertDialog.Builder alert;

    Context context;

    /**
     * Starts empty, so setTranslationFields skips the usage section until the user-limits fetch
     * fills it. Element 0 is drawn into the fixed usage views and each later element becomes an
     * inflated row.
     */
    JSONArray listFeatures = new JSONArray();
    private float screenDensity;

    /**
     * Assigned only on the upgrade-prompt path, which is why setTheme checks it for null.
     */
    Button butUpgrade;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        // Density turns the dp sizes below into pixels.
        screenDensity = getActivity().getResources().getDisplayMetrics().density;
        Configuration conf = new Configuration(getResources().getConfiguration());
        th_big = (int) (16 * screenDensity);
        th_small = (int) (14 * screenDensity);

        // The app's chosen locale is pushed into the resources before any getString runs, so every
        // label on this screen comes out in that language rather than the device language.
        conf.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

        rootView = inflater.inflate(R.layout.fragment_pro, container, false);

        // Fills the lists from whatever dictionary is loaded now; the language fetch below fills
        // them again when it returns.
        fillLists();

        // initLayouts has to run before setTranslationFields and setTheme, because both use the
        // row fields it assigns.
        initLayouts();
        setTranslationFields();

        // Only one of the two blocks stays visible: paid users keep the feature list, everyone
        // else keeps the upgrade prompt.
        if (InoReaderApp.dataManager.isProfessionalUser()) {
            ((LinearLayout) rootView.findViewById(R.id.llNotPro)).setVisibility(View.GONE);
        }
        else {
            ((LinearLayout) rootView.findViewById(R.id.llProFeatures)).setVisibility(View.GONE);
            // Theme 0 takes the light artwork and any other theme the dark one.
            if (Colors.currentTheme == 0) {
                ((ImageView) rootView.findViewById(R.id.img_not_pro)).setImageResource(R.drawable.ud_upgrade_pro);
            }
            else {
                ((ImageView) rootView.findViewById(R.id.img_not_pro)).setImageResource(R.drawable.ud_upgrade_pro_dark);

            }

            ((TextView) rootView.findViewById(R.id.txt_not_pro)).setText(getResources().getString(R.string.txt_not_pro));
            ((TextView) rootView.findViewById(R.id.txt_not_pro_sub)).setText(getResources().getString(R.string.txt_not_pro_explain));

            butUpgrade = (Button) rootView.findViewById(R.id.btn_upgrade);

            // Leads to the purchase screen; this screen is not refreshed from here when the user
            // returns.
            butUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity() , UpgradeActivity.class);
                    startActivity(intent);
                }
            });
        }
        // Called after the branch so butUpgrade is already set if the prompt is showing.
        setTheme();

        // Both fetches run on their own threads and return at once; the fields shown first come
        // from cached data.
        getUserLimits();
        getSupportedLanguagesTranslate();

        // Created here but enabled only in onStart and disabled in onStop. Every sensor callback
        // redraws the translation fields, which resizes the usage bars.
        mOrientationEventListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {

                orientationChanged();
            }
        };

        return rootView;
    }

    /**
     * Rebuilds the three lists from scratch, so calling it again after the language fetch does not
     * duplicate rows.
     */
    private void fillLists() {

        // Cleared first so a second call starts from empty lists.
        languagesTo.clear();
        languagesFrom.clear();

        // Fixed default row in front of the languages, which shifts every target row down by one
        // against the dictionary.
        languagesTo.add(getResources().getString(R.string.txt_article_translate_to_0));
        // Both lists take labels in the dictionary's iteration order; the dialogs walk the same
        // dictionary later, so rows only line up if it is not refilled while a dialog is open.
        for (Map.Entry<String, String> entry : InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet()) {
            languagesTo.add(entry.getValue());
            languagesFrom.add(entry.getValue());
        }

        // The label order must match the mode numbers that setTranslationFields switches on.
        offerTranslations.clear();
        offerTranslations.add(getResources().getString(R.string.txt_article_translations_0));
        offerTranslations.add(getResources().getString(R.string.txt_article_translations_1));
        offerTranslations.add(getResources().getString(R.string.txt_article_translations_2));

    }

    /**
     * Looks up the setting rows and attaches a click handler to each: a switch toggle, two
     * single-choice dialogs, one multiple-choice dialog and an external link.
     */
    private void initLayouts() {

        llImageProxy = (LinearLayout) rootView.findViewById(R.id.llImageProxy);

        llOfferTranslations = (LinearLayout) rootView.findViewById(R.id.llOfferTranslations);
        llArticleTranslateTo = (LinearLayout) rootView.findViewById(R.id.llArticleTranslateTo);
        llArticleTranslateFrom = (LinearLayout) rootView.findViewById(R.id.llArticleTranslateFrom);
        llManageSubscription = (LinearLayout) rootView.findViewById(R.id.llManageSubscription);

        (  (ImageView)rootView.findViewById(R.id.alert_arrow1)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        (  (ImageView)rootView.findViewById(R.id.alert_arrow2)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
        (  (ImageView)rootView.findViewById(R.id.alert_arrow3)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

        ((TextView) rootView.findViewById(R.id.tvImageProxy)).setText(getResources().getString(R.string.upgrade_feauture_5));

        switchImageProxy = (JellyToggleButton) rootView.findViewById(R.id.cbImageProxy);
        // The switch is preset only when user data exists and the stored value is non-empty: "1"
        // means on and any other value means off.
        if (InoReaderApp.dataManager.userInfo != null) {
            // set state
            if (!InoReaderApp.dataManager.userInfo.imageProxyEnabled.equals("")) {
                // This is set before the state listener is attached below, so loading the stored
                // value does not send it back to the server.
                switchImageProxy.setCheckedImmediately(InoReaderApp.dataManager.userInfo.imageProxyEnabled.equals("1") ? true : false);
            }
        }


        // The listener fires throughout the animation with process between 0 and 1; only the two
        // end points, fully off or fully on, save the change, so each toggle sends one update.
        switchImageProxy.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
            @Override
            public void onStateChange(float process, State state, JellyToggleButton jtb) {

                if (process == 0 || process == 1) {
                    imageProxyEnable();
                }
            }
        });

        // A tap anywhere on the row flips the switch, which then goes through the same listener
        // path as a direct tap.
        llImageProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchImageProxy.setChecked(!switchImageProxy.isChecked());
            }
        });


        // Opens a single-choice dialog for the translation mode.
        llOfferTranslations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);

                alert.setTitle(getResources().getString(R.string.settings_article_translations));
                // A stored mode outside the three labels shows row 0 as checked; for example, mode
                // 5 with three labels gives selected 0.
                selected = InoReaderApp.dataManager.userInfo.articleTranslations < offerTranslations.size()? InoReaderApp.dataManager.userInfo.articleTranslations: 0;

                final ListView listAlert = new ListView(getActivity());

                // Each row is recoloured for the current theme; if the row view is not a
                // CheckedTextView the cast fails, the exception is ignored and the default colour
                // stays.
                ArrayAdapter<String> adapterTemp = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, offerTranslations) {

                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);
                        try {
                            ((CheckedTextView) view).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        }
                        catch (Exception ex) {

                        }

                        return view;
                    }
                };
                listAlert.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                listAlert.setAdapter(adapterTemp);
                listAlert.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Only records the row; nothing is sent until OK.
                        selected = position;
                    }
                });

                alert.setView(listAlert);

                // Called after the adapter is set, so the stored mode shows as pre-checked and
                // scrolled into view.
                listAlert.setItemChecked(selected, true);
                listAlert.setSelection(selected);

                alert.setNeutralButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // When offline, only an informational dialog opens and the pick is
                        // dropped, so the stored mode stays unchanged.
                        if (!InoReaderApp.isOnline()) {
                            AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                            builder4.setTitle(getResources().getString(R.string.articles_message));
                            builder4.setMessage(getResources().getString(R.string.articles_available_online_mode));
                            builder4.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            AlertDialog alertDialog = builder4.create();
                            alertDialog.show();
                        }
                        else if (InoReaderApp.dataManager.userInfo.articleTranslations != selected) {
                            SendArticleTranslationSettings operation = new SendArticleTranslationSettings(selected, InoReaderApp.dataManager.userInfo.articleTranslateTo, InoReaderApp.dataManager.userInfo.articleTranslateFrom);
                            operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

                        }


                    }
                });

                AlertDialog alertDialog = alert.create();

                alertDialog.show();
            }
        });

        // Opens a single-choice dialog for the language articles are translated into.
        llArticleTranslateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);

                alert.setTitle(getResources().getString(R.string.settings_article_translate_to));

                // Row 0, the default label, stays checked when no entry matches the stored code.
                selected = 0;

                int k = 0;
                // For example, a stored code equal to the third entry's key stops with k = 2 and
                // checks row 3, because of the extra default row.
                for (Map.Entry<String, String> entry : InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet()) {
                    if (entry.getKey().equals(InoReaderApp.dataManager.userInfo.articleTranslateTo)) {
                        selected = k + 1;
                        break;
                    } else {
                        k++;
                    }
                }


                final ListView listAlert = new ListView(getActivity());

                ArrayAdapter<String> adapterTemp = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, languagesTo) {

                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);
                        try {
                            ((CheckedTextView) view).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        }
                        catch(Exception ex) {

                        }

                        return view;
                    }
                };
                listAlert.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                listAlert.setAdapter(adapterTemp);
                listAlert.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        selected = position;
                    }
                });

                alert.setView(listAlert);

                listAlert.setItemChecked(selected, true);
                listAlert.setSelection(selected);

                alert.setNeutralButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (!InoReaderApp.isOnline()) {
                            AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                            builder4.setTitle(getResources().getString(R.string.articles_message));
                            builder4.setMessage(getResources().getString(R.string.articles_available_online_mode));
                            builder4.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            AlertDialog alertDialog = builder4.create();
                            alertDialog.show();
                        }
                        else {

                            // The entries are copied in the same order that filled languagesTo, so
                            // row n maps to list index n-1.
                            ArrayList<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet());
                            String to_code;
                            // Row 0 sends the device's language code instead of an empty value; on
                            // a device set to French that is "fr".
                            if (selected > 0) {
                                to_code = list.get(selected - 1).getKey();
                            }
                            else {
                                to_code = Locale.getDefault().getLanguage();
                            }

                            // Comparing codes means that re-picking the current language sends
                            // nothing.
                            if (!InoReaderApp.dataManager.userInfo.articleTranslateTo.equals(to_code)) {

                                // Only the target changes; the mode and source codes are resent as
                                // stored.
                                SendArticleTranslationSettings operation = new SendArticleTranslationSettings(InoReaderApp.dataManager.userInfo.articleTranslations, to_code, InoReaderApp.dataManager.userInfo.articleTranslateFrom);
                                operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

                            }

                        }


                    }
                });

                AlertDialog alertDialog = alert.create();

                alertDialog.show();

            }
        });


        // Opens a multiple-choice dialog for the languages to translate from.
        llArticleTranslateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);

                alert.setTitle(getResources().getString(R.string.settings_article_translate_from));

                final ListView listAlert = new ListView(getActivity());

                // The multiple-choice row layout shows checkboxes, so several rows can be checked
                // at once.
                ArrayAdapter<String> adapterTemp = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, languagesFrom) {

                    public View getView(int position, View convertView, ViewGroup parent) {

                        View view = super.getView(position, convertView, parent);
                        try {
                            ((CheckedTextView) view).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        }
                        catch(Exception ex) {

                        }

                        return view;
                    }
                };
                listAlert.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                listAlert.setAdapter(adapterTemp);
                // ListView has already toggled the tapped row when this runs, so a count of zero
                // means the last checked row was just cleared, and it is checked again.
                listAlert.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                        // keep at least one language checked
                        if (listAlert.getCheckedItemCount() < 1) {
                            listAlert.setItemChecked(position, true);
                            return;
                        }
                    }
                });


                alert.setView(listAlert);

                // set the selected items of the alert dialog with saved selected items
                int k = 0;
                // This walks the translate dictionary that fills languagesFrom, so entry k is row k.
                for (Map.Entry<String, String> entry : InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet()) {
                    // Only codes of two or more characters are matched. The match is on the
                    // first two characters being found anywhere in the stored comma list.
                    if (entry.getKey().length() > 1)
                        if (InoReaderApp.dataManager.userInfo.articleTranslateFrom.contains(entry.getKey().substring(0, 2))) {
                        // Pre-checks run after setAdapter so the rows exist to be checked.
                        listAlert.setItemChecked(k, true);
                    }
                    // k advances for every entry, including skipped short codes, so it stays equal
                    // to the row index.
                    k++;
                }

                alert.setNeutralButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // When offline the checked rows are dropped and the stored source codes
                        // stay unchanged.
                        if (!InoReaderApp.isOnline()) {
                            AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                            builder4.setTitle(getResources().getString(R.string.articles_message));
                            builder4.setMessage(getResources().getString(R.string.articles_available_online_mode));
                            builder4.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            AlertDialog alertDialog = builder4.create();
                            alertDialog.show();
                        }
                        else {
                            // The codes are joined here from the checked rows, in row order.
                            String from_code = "";
                            // Row i of languagesFrom is entry i of the translate dictionary, the
                            // same order the pre-check loop walked.
                            ArrayList<String> list = new ArrayList<String>(InoReaderApp.dataManager.dictSupportedLanguagesTranslate.keySet());

                            // The loop bound is the row count, and list has one key per row
                            // because both come from the same dictionary.
                            for (int i = 0; i < languagesFrom.size(); i++) {
                                if (listAlert.isItemChecked(i)) {
                                    // A comma goes between the checked codes. Example: rows 1 and
                                    // 3 checked give "b,d".
                                    from_code = from_code + (from_code.isEmpty() ? "" : ",") + list.get(i);
                                }
                            }

                            // The comparison is on plain strings, so the same codes in a different
                            // order still count as a change and are sent.
                            if (!InoReaderApp.dataManager.userInfo.articleTranslateFrom.equals(from_code)) {

                                // Only the source codes change; the mode and target are resent as
                                // stored.
                                SendArticleTranslationSettings operation = new SendArticleTranslationSettings(InoReaderApp.dataManager.userInfo.articleTranslations, InoReaderApp.dataManager.userInfo.articleTranslateTo, from_code);
                                operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});

                            }

                        }


                    }
                });

                AlertDialog alertDialog = alert.create();

                alertDialog.show();

            }
        });

        // Opens the store's subscription page in whatever app handles the link; if no app does,
        // the exception is ignored and nothing visible happens.
        llManageSubscription.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                Log.i("INOREADER", "llManageSubscription click");

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/account/subscriptions"));
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });
    }


    /**
     * Redraws the usage section and the translation rows from listFeatures and userInfo.
     * Everything is inside one try with an empty catch, so an exception partway leaves the
     * remaining views as they were.
     */
    private void setTranslationFields() {

        try {
            ((TextView) rootView.findViewById(R.id.tvArticleTranslations)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView) rootView.findViewById(R.id.tvArticleTranslations)).setText(getResources().getString(R.string.upgrade_feauture_2));

            ((TextView) rootView.findViewById(R.id.tvArticleTranslationsUsage)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView) rootView.findViewById(R.id.tvArticleTranslationsUsageValue)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            String usage;
            String limit;

            int iUsage;
            int iLimit;

            // The usage section is drawn only after the user-limits fetch has filled the array.
            if (listFeatures != null && listFeatures.length() > 0) {
                try {
                    // Element 0 is drawn into the fixed views in the translation block, and its
                    // sub_name becomes the usage label.
                    JSONObject feature = listFeatures.optJSONObject(0);
                    String sub_name = feature.getString("sub_name");
                    ((TextView) rootView.findViewById(R.id.tvArticleTranslationsUsage)).setText(sub_name);

                    iUsage = feature.getInt("usage");
                    iLimit = feature.getInt("limit");
                    // Counts below 1000 print as they are; larger ones print as whole thousands
                    // with "k", cut rather than rounded: 999 gives "999" and 1500 gives "1k".
                    usage = iUsage < 1000 ? ("" + iUsage) : ("" + (iUsage / 1000) + "k");
                    limit = iLimit < 1000 ? ("" + iLimit) : ("" + (iLimit / 1000) + "k");

                    ((TextView) rootView.findViewById(R.id.tvArticleTranslationsUsageValue)).setText(usage + "/" + limit);

                    LinearLayout llLimit = (LinearLayout) rootView.findViewById(R.id.llArticleTranslationsLimit);
                    LinearLayout llUsage = (LinearLayout) rootView.findViewById(R.id.llArticleTranslationsUsage);
                    // Ratio of use to limit that picks the bar colour and sets its width.
                    float percent = (float) iUsage / iLimit;

                    // This first value is always replaced by one of the three branches below.
                    Integer color = Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme];
                    // For example, 850 of 1000 gives 0.85, which takes the middle colour; from 1.0
                    // up the last colour is used.
                    if (percent < 0.8) {
                        color = Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme];
                    }
                    else if (percent < 1) {
                        color = Colors.INOSTAR_COLOR[Colors.currentTheme];
                    }
                    else {
                        color = Colors.MAGIC_FIRE[Colors.currentTheme];
                    }

                    // The rounded track is drawn in the edit background colour, and the usage bar
                    // drawn over it takes the chosen colour.
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                    gd.setCornerRadius(UIutils.dp2px(6));
                    llLimit.setBackground(gd);

                    GradientDrawable gdUsage = new GradientDrawable();
                    gdUsage.setColor(color);
                    gdUsage.setCornerRadius(UIutils.dp2px(6));
                    llUsage.setBackground(gdUsage);

                    // The width reads 0 until the layout has been measured, which is why this
                    // method runs again from onStart, configuration changes and orientation
                    // events.
                    int widthLimit = llLimit.getWidth();
                    LinearLayout llUsage2 = (LinearLayout) rootView.findViewById(R.id.llArticleTranslationsUsage);
                    ViewGroup.LayoutParams layoutParamsLine = llUsage2.getLayoutParams();

                    // Zero use hides the bar; any other value is at least 12 dp wide so a small
                    // share stays visible. For example, 0.25 of 400 px gives 100 px, while 0.01 of
                    // 400 px gives 4 px, which is raised to 12 dp.
                    layoutParamsLine.width = percent == 0? 0: (int) Math.max((percent * widthLimit), UIutils.dp2px(12));
                    llUsage.setLayoutParams(layoutParamsLine);

                    // Rows from the previous pass are removed so repeated redraws do not stack
                    // duplicates.
                    LinearLayout llFeatures = (LinearLayout) rootView.findViewById(R.id.llListFeatures);
                    llFeatures.removeAllViews();

                    // Starts at 1 because element 0 was drawn above.
                    for (int i = 1; i < listFeatures.length(); i++) {

                        feature = listFeatures.optJSONObject(i);

                        // Inflated with no parent and added right after, so it takes the
                        // container's default layout parameters.
                        LinearLayout ll =  (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.feature_usage,null);

                        llFeatures.addView(ll);

                        ll.findViewById(R.id.ll_feature_usage).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                        ((TextView) ll.findViewById(R.id.tvName)).setText(feature.getString("name"));
                        ((TextView) ll.findViewById(R.id.tvName)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                        iUsage = feature.getInt("usage");
                        iLimit = feature.getInt("limit");
                        usage = iUsage < 1000 ? ("" + iUsage) : ("" + (iUsage / 1000) + "k");
                        limit = iLimit < 1000 ? ("" + iLimit) : ("" + (iLimit / 1000) + "k");

                        // With a sub_name, the value goes on the sub-name line and the value
                        // beside the name is hidden; without one, the value sits beside the name
                        // and the sub-name line is hidden.
                        if (!feature.isNull("sub_name")) {
                            ((TextView) ll.findViewById(R.id.tvSubname)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                            ((TextView) ll.findViewById(R.id.tvSubname)).setText(feature.getString("sub_name"));
                            ((TextView) ll.findViewById(R.id.tvValue)).setText(usage + "/" + limit);
                            ((TextView) ll.findViewById(R.id.tvValue)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                            ((TextView) ll.findViewById(R.id.tvNameValue)).setVisibility(View.GONE);
                        }
                        else {
                            ((TextView) ll.findViewById(R.id.tvNameValue)).setText(usage + "/" + limit);
                            ((TextView) ll.findViewById(R.id.tvNameValue)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                            ll.findViewById(R.id.llSubname).setVisibility(View.GONE);
                        }

                        // These variables now point at the views inside the new row, so the
                        // styling below applies to that row.
                        llLimit = (LinearLayout) ll.findViewById(R.id.llLimit);
                        llUsage = (LinearLayout) ll.findViewById(R.id.llUsage);
                        percent = (float) iUsage / iLimit;

                        color = Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme];
                        if (percent < 0.8) {
                            color = Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme];
                        }
                        else if (percent < 1) {
                            color = Colors.INOSTAR_COLOR[Colors.currentTheme];
                        }
                        else {
                            color = Colors.MAGIC_FIRE[Colors.currentTheme];
                        }

                        gd = new GradientDrawable();
                        gd.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                        gd.setCornerRadius(UIutils.dp2px(6));
                        llLimit.setBackground(gd);

                        gdUsage = new GradientDrawable();
                        gdUsage.setColor(color);
                        gdUsage.setCornerRadius(UIutils.dp2px(6));
                        llUsage.setBackground(gdUsage);

                        // The container width less 16 dp on each side is used, because a row
                        // inflated in this pass has not been laid out and its own track would read
                        // 0.
                        widthLimit = llFeatures.getWidth()- UIutils.dp2px(16)*2;
                        layoutParamsLine = llUsage.getLayoutParams();

                        // Same rule as for the first bar: zero hides it, otherwise it is at least
                        // 12 dp wide.
                        layoutParamsLine.width = percent == 0 ? 0 : (int) Math.max((percent * widthLimit), UIutils.dp2px(12));
                        llUsage.setLayoutParams(layoutParamsLine);

                        ((LinearLayout)ll.findViewById(R.id.line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The rows below are filled only when user data is present; otherwise they keep what
            // they last showed.
            if (InoReaderApp.dataManager.userInfo != null) {
                // Mode 1 shows both language rows, mode 2 only the target row, and any other mode,
                // including 0, hides both.
                switch (InoReaderApp.dataManager.userInfo.articleTranslations) {
                    default:
                        llArticleTranslateTo.setVisibility(View.GONE);
                        llArticleTranslateFrom.setVisibility(View.GONE);
                        break;
                    case 1:
                        llArticleTranslateTo.setVisibility(View.VISIBLE);
                        llArticleTranslateFrom.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        llArticleTranslateTo.setVisibility(View.VISIBLE);
                        llArticleTranslateFrom.setVisibility(View.GONE);
                        break;
                }

                // A mode with no label shows an empty value.
                String txtOffer = InoReaderApp.dataManager.userInfo.articleTranslations < offerTranslations.size() ? offerTranslations.get(InoReaderApp.dataManager.userInfo.articleTranslations) : "";
                ((TextView) rootView.findViewById(R.id.tvOfferTranslations)).setText(getResources().getString(R.string.settings_article_translations));
                ((TextView) rootView.findViewById(R.id.tvOfferTranslationsValue)).setText(txtOffer);

                // The default label stays when the stored code matches no dictionary key.
                String txtTo = getResources().getString(R.string.txt_article_translate_to_0);
                String txtFrom = "";

                // Both names are looked up only when a target code is stored; with no target code
                // the source row stays empty even if source codes exist.
                if (!InoReaderApp.dataManager.userInfo.articleTranslateTo.isEmpty()) {
                    for (Map.Entry<String, String> entry : InoReaderApp.dataManager.dictSupportedLanguagesTranslate.entrySet()) {
                        if (entry.getKey().equals(InoReaderApp.dataManager.userInfo.articleTranslateTo)) {
                            txtTo = entry.getValue();
                        }

                        if (entry.getKey().length() > 1) {
                            if (InoReaderApp.dataManager.userInfo.articleTranslateFrom.contains(entry.getKey().substring(0, 2))) {
                                // Matching labels are joined with a comma and a space, in
                                // dictionary order.
                                txtFrom = txtFrom + (txtFrom.isEmpty() ? "" : ", ") + entry.getValue();
                            }
                        }
                    }
                }

                ((TextView) rootView.findViewById(R.id.tvArticleTranslateTo)).setText(getResources().getString(R.string.settings_article_translate_to));
                ((TextView) rootView.findViewById(R.id.tvArticleTranslateToValue)).setText(txtTo);

                ((TextView) rootView.findViewById(R.id.tvArticleTranslateFrom)).setText(getResources().getString(R.string.settings_article_translate_from));
                ((TextView) rootView.findViewById(R.id.tvArticleTranslateFromValue)).setText(txtFrom);

            }

            ((TextView) rootView.findViewById(R.id.tvManageSubscription)).setText(getResources().getString(R.string.text_manage_subscription));

        }
        catch (Exception ex) {

        }

    }

    /**
     * Drops the view and context references once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        rootView = null;
        context = null;

    }

    /**
     * Colours every view on this screen from the current theme index. It needs rootView and the
     * row fields set, so it only works after onCreateView has reached initLayouts; onThemeChanged
     * calls it again.
     */
    public void setTheme() {

        // Every colour comes from an array indexed by Colors.currentTheme, so switching the theme
        // only needs this method to run again.
        rootView.setBackgroundColor(Colors.RULE_CONTENT_BG[Colors.currentTheme]);

        ((TextView)rootView.findViewById(R.id.txt_not_pro)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView)rootView.findViewById(R.id.txt_not_pro_sub)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // Null unless the upgrade prompt is showing.
        if (butUpgrade != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            gd.setCornerRadius(UIutils.dp2px(5));
            butUpgrade.setBackground(gd);
            butUpgrade.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        }

        (rootView.findViewById(R.id.line_1)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        (rootView.findViewById(R.id.line_2)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        (rootView.findViewById(R.id.line_3)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        (rootView.findViewById(R.id.line_4)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        (rootView.findViewById(R.id.line_5)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        (rootView.findViewById(R.id.line_6)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        ((LinearLayout) rootView.findViewById(R.id.llArticleTranslations)).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        llImageProxy.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        // Each tappable row gets a pressed colour over its normal background.
        Colors.setColorSelector(llOfferTranslations, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(llArticleTranslateTo, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(llArticleTranslateFrom, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        Colors.setColorSelector(llManageSubscription, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ((ImageView) rootView.findViewById(R.id.alert_arrow1)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((ImageView) rootView.findViewById(R.id.alert_arrow2)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((ImageView) rootView.findViewById(R.id.alert_arrow3)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        ((TextView) rootView.findViewById(R.id.tvImageProxy)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        ((TextView) rootView.findViewById(R.id.tvOfferTranslations)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) rootView.findViewById(R.id.tvArticleTranslateTo)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) rootView.findViewById(R.id.tvArticleTranslateFrom)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        ((TextView) rootView.findViewById(R.id.tvManageSubscription)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        ((TextView) rootView.findViewById(R.id.tvOfferTranslationsValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((TextView) rootView.findViewById(R.id.tvArticleTranslateToValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        ((TextView) rootView.findViewById(R.id.tvArticleTranslateFromValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

        // The off and on sides of the switch get separate track and thumb colours.
        switchImageProxy.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        switchImageProxy.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        switchImageProxy.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        switchImageProxy.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The screen view is reported only when analytics is turned on in settings.
     */
    @Override
    public void onResume() {
        super.onResume();

        // google analytic
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getActivity().getApplication()).trackView(context, "Settings Offline Screen");
        }

    }

    @Override
    public void onActionBarTap() {

    }

    /**
     * Lets the hosting activity recolour this screen in place without rebuilding it.
     */
    @Override
    public void onThemeChanged() {
        setTheme();
    }


    /**
     * The redraw is posted to the main handler 500 ms later, so it also runs on the UI thread.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("INOREADER", "=== TabPro onConfigurationChanged");

        // refresh the usage bars once the new layout is measured
        InoReaderApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                orientationChanged();
            }
        }, 500);
    }


    /**
     * text1 gets the large size. Only when text2 is non-empty does text2 get the small size, and
     * then text1 gets the main colour and text2 the secondary one. For example, "Usage" and "
     * 10/100" span characters 0 to 5 and 5 to 12.
     */
    void SetSpannedText(TextView tv, String text1, String text2) {

        Spannable span = new SpannableString(text1 + text2);

        span.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, th_big, null, null),
                0,
                text1.length(),
                0);

        // With an empty text2 no colour span is set, so text1 keeps the TextView's own colour.
        if (text2.length() > 0) {

            span.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, th_small, null, null),
                    text1.length(),
                    text1.length() + text2.length(),
                    0);

            span.setSpan(new ForegroundColorSpan(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]), 0, text1.length(), 0);
            span.setSpan(new ForegroundColorSpan(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]), text1.length(), text1.length() + text2.length(), 0);
        }

        tv.setText(span);

    }


    /**
     * Set in onCreateView, so it is null before the view exists; onStart and onStop check for
     * that.
     */
    private OrientationEventListener mOrientationEventListener;

    /**
     * Redraws first so the bars match the current layout, then starts listening for orientation
     * changes.
     */
    @Override
    public void onStart() {
        super.onStart();

        orientationChanged();

        if (mOrientationEventListener != null)
            mOrientationEventListener.enable();
    }

    /**
     * Stops sensor callbacks while the screen is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mOrientationEventListener != null)
            mOrientationEventListener.disable();
    }

    /**
     * Single entry point for redraws triggered by orientation and configuration changes.
     */
    void orientationChanged() {

        setTranslationFields();

    }

    /**
     * Reads the switch, stores "1" or "0" in the shared userInfo, sends the value to the server
     * and writes userInfo to the local database on a separate thread. The local value is set
     * whatever the server's answer turns out to be.
     */
    public void imageProxyEnable() {

        Boolean newState = ((JellyToggleButton) rootView.findViewById(R.id.cbImageProxy)).isChecked();
        InoReaderApp.dataManager.userInfo.imageProxyEnabled = (newState? "1": "0");

        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new NameValuePair("imageProxyEnabled", InoReaderApp.dataManager.userInfo.imageProxyEnabled));

        // send change state to cloud
        MessageToServer.SendEnableSocials(nvps);

        // save state in local DB
        new Thread(new Runnable() {
            @Override
            public void run() {
                InoReaderApp.db.setUserInfo(InoReaderApp.dataManager.userInfo);
            }
        }).start();

    }

    /**
     * Fetches per-feature usage on a background thread and hands the result to the main handler,
     * because setTranslationFields changes views. The one-element arrays let the anonymous classes
     * write results that the outer, effectively final locals cannot.
     */
    private void getUserLimits() {

        final int httpStatus[] = new int[1];
        final JSONObject jo[] = new JSONObject[1];

        new Thread(new Runnable() {
            public void run() {

                String urlGetSubs = InoReaderApp.server_address + "user-limits";

                NetRequests nr = new NetRequests();
                // The status array is passed wrapped in another array, so the request can write
                // the HTTP code into httpStatus[0].
                jo[0] = nr.getJSONFromUrl(urlGetSubs, null, new int[][]{httpStatus});

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        // Only a 200 response carrying a JSONObject with a non-null "features"
                        // entry replaces listFeatures; any other result leaves the previous usage
                        // data on screen.
                        if (httpStatus[0] == HttpURLConnection.HTTP_OK) {
                            // The exact class is compared, so a subclass of JSONObject is not
                            // accepted.
                            if (jo[0] != null && jo[0].getClass() == JSONObject.class) {
                                if (!jo[0].isNull("features")) {
                                    try {
                                        listFeatures = jo[0].getJSONArray("features");
                                        setTranslationFields();
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the list of supported translation languages in the background, replaces the shared
     * dictionary with it on the main thread, saves it and rebuilds the lists and fields.
     */
    private void getSupportedLanguagesTranslate() {

        final int httpStatus[] = new int[1];
        final JSONObject jo[] = new JSONObject[1];

        new Thread(new Runnable() {
            public void run() {

                String urlGetSubs = InoReaderApp.server_address + "get-translate-languages";

                NetRequests nr = new NetRequests();
                jo[0] = nr.getJSONFromUrl(urlGetSubs, null, new int[][]{httpStatus});

                InoReaderApp.mainHandler.post(new Runnable() {
                    public void run() {
                        if (httpStatus[0] == HttpURLConnection.HTTP_OK) {
                            if (jo[0] != null && jo[0].getClass() == JSONObject.class) {

                                if (!jo[0].isNull("languages")) {
                                    try {
                                        JSONArray ja = jo[0].getJSONArray("languages");
                                        // The dictionary is cleared before parsing; a JSON error
                                        // partway keeps only the entries parsed so far, and those
                                        // are still saved below.
                                        InoReaderApp.dataManager.dictSupportedLanguagesTranslate.clear();
                                        for (int i = 0; i < ja.length(); i++) {
                                            JSONObject language = ja.getJSONObject(i);

                                            String code = language.getString("code");
                                            String label = language.getString("label");

                                            // A code that appears twice keeps the label from its
                                            // last occurrence.
                                            InoReaderApp.dataManager.dictSupportedLanguagesTranslate.put(code, label);
                                        }
                                    } catch (JSONException e) {
                                    }

                                    // Saved even when parsing stopped early, because the exception
                                    // is caught above.
                                    InoReaderApp.dataManager.saveSupportedLanguagesTranslate();

                                    // A tab left before the answer came has no resources to build
                                    // its lists from; the saved languages serve the next one.
                                    if (isAdded()) {
                                        fillLists();
                                        setTranslationFields();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Sends all three translation settings together and, after an OK answer, copies them into the
     * shared userInfo and redraws. Each dialog fills the two values it does not change from the
     * stored ones.
     */
    class SendArticleTranslationSettings extends AsyncTask<String, int[], Boolean> {

        int translation;
        String toLanguage;
        String fromLanguages;

        SendArticleTranslationSettings(int translation, String toLanguage, String fromLanguages) {

            this.translation = translation;
            this.toLanguage = toLanguage;
            this.fromLanguages = fromLanguages;

        }

        /**
         * Runs off the UI thread; any exception, a null reply or a reply not starting with "OK"
         * gives false.
         */
        @Override
        protected Boolean doInBackground(String... sUrl) {

            boolean result = false;

            try {
                String urlSetPreference = InoReaderApp.server_address + "save-user-pref";

                List<NameValuePair> nvps = new ArrayList<>();
                nvps.add(new NameValuePair("articleTranslations", Integer.toString(translation)));
                nvps.add(new NameValuePair("articleTranslateTo", toLanguage));
                nvps.add(new NameValuePair("articleTranslateFrom", fromLanguages));

                NetRequests nr = new NetRequests();
                // Sent with the user key stored in dataManager; the values added above become the
                // request's name/value pairs.
                String ret = nr.sendUrl(InoReaderApp.dataManager.userKey, urlSetPreference, nvps);
                if (ret != null && ret.startsWith("OK")) {
                    result = true;
                }
            } catch (Exception e) {
            }

            return result;

        }

        /**
         * Runs on the UI thread, so changing userInfo and the views here does not race with the
         * click handlers.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            // The stored settings change only on success, so the dialogs keep showing the previous
            // values after a failure.
            if (result) {
                InoReaderApp.dataManager.userInfo.articleTranslations = translation;
                InoReaderApp.dataManager.userInfo.articleTranslateTo = toLanguage;
                InoReaderApp.dataManager.userInfo.articleTranslateFrom = fromLanguages;

                setTranslationFields();
            }
            else {
                // A failure leaves the stored settings untouched and shows a red toast, with 3000
                // passed as its duration.
                InoToast.show(getActivity(), getActivity().getResources().getString(R.string.save_failed), Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
            }

        }
    }

}
