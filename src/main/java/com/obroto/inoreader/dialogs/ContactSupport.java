/*
 * Runs the contact-support flow for an Activity. A background request to the feedback-precheck
 * endpoint decides one of three outcomes: open a redirect page, show the feedback dialog, or show
 * nothing. The dialog collects a message and, if the user opts in, device details. SendFeedback
 * posts these to the feedback-send endpoint and reports the outcome in a second dialog. Both task
 * classes are inner classes, so they read the outer mContext set by contactSupport. That means
 * contactSupport must run before either task starts, and calling it again replaces the Activity
 * that every later callback uses.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.SettingsActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedback;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactSupport {

    /**
     * Activity that hosts the progress indicator, the dialogs and any started activities. Both
     * inner tasks read it from their UI-thread callbacks.
     */
    Activity mContext;

    /**
     * Stores the Activity, then starts the precheck on the shared thread pool so it does not queue
     * behind other tasks on the serial executor. The "" argument is ignored by doInBackground.
     */
    public void contactSupport(Activity context) {

        mContext = context;
        DoPrecheckTask doPrecheckTask = new DoPrecheckTask();
        doPrecheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Fetches the precheck settings off the UI thread into its own fields, then builds the UI from
     * them in onPostExecute. AsyncTask makes the values written in doInBackground visible to
     * onPostExecute, so no extra synchronisation is needed.
     */
    class DoPrecheckTask extends AsyncTask<String, int[], Boolean> {

        /**
         * Stays false unless the server sends send_button_enabled. When it is false, the dialog's
         * text box and send button are disabled.
         */
        boolean sendEnabled = false;
        String  bannerText;
        String  bannerColor;
        String  bannerBgColor;
        String  bannerLink;
        String  redirectURL;

        /**
         * The constructor runs on the caller's thread, so the progress indicator appears before
         * the background work starts. onPostExecute hides it again on every path.
         */
        DoPrecheckTask() {
            UIutils.showProgress(mContext);
        }

        /**
         * Returns true only once send_button_enabled has been read as a non-null value; the other
         * keys are optional and only fill fields. Any exception, including a failed request, is
         * swallowed. Fields read before the failure keep their values, and the result stays
         * whatever it was at that point.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            String url;

            try {
                url = InoReaderApp.server_address + "feedback-precheck";

                NetRequests netRequests = new NetRequests();
                JSONObject jsonData = netRequests.getJSONFromUrl(url);
                // A null response leaves every field unset and the result false.
                if (jsonData != null) {
                    Log.i("INOREADER", "PRECHECK JSON: " + jsonData.toString());

                    // isNull is true both for a missing key and for an explicit JSON null, so
                    // either case leaves the field at its default.
                    if (!jsonData.isNull("send_button_enabled")) {
                        sendEnabled=jsonData.getBoolean("send_button_enabled");
                        result=true;
                    }
                    if (!jsonData.isNull("banner_text")) {
                        bannerText=jsonData.getString("banner_text");
                    }
                    if (!jsonData.isNull("banner_color")) {
                        bannerColor=jsonData.getString("banner_color");
                    }
                    if (!jsonData.isNull("banner_bgcolor")) {
                        bannerBgColor=jsonData.getString("banner_bgcolor");
                    }
                    if (!jsonData.isNull("banner_link")) {
                        bannerLink=jsonData.getString("banner_link");
                    }
                    if (!jsonData.isNull("redirect_uri")) {
                        redirectURL=jsonData.getString("redirect_uri");
                    }
                }

            } catch (Exception e) {
            }

            return result;

        }

        /**
         * When finish is false, the only effect is hiding the progress indicator; the user sees no
         * dialog or message.
         */
        @Override
        protected void onPostExecute(Boolean finish) {

            UIutils.hideProgress(mContext);

            if(finish) {
                // A non-empty redirect_uri takes priority over the dialog. The page opens in
                // WebViewActivity and the banner and send settings are ignored.
                if (redirectURL != null && redirectURL.length() > 0) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("link", redirectURL);
                    mContext.startActivity(intent);
                    mContext.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                } else {
                    // Skips building the dialog if the Activity is already closing, because
                    // showing a dialog on a finishing Activity can fail its window token.
                    if (!mContext.isFinishing()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                                Colors.dialog_theme[Colors.currentTheme]);
                        View feedbackView = mContext.getLayoutInflater().inflate(R.layout.send_feedback, null);
                        builder.setView(feedbackView);

                        final LinearLayout llFeedbackContent = (LinearLayout) feedbackView.findViewById(R.id.ll_feedback_content);

                        final EditText editText = (EditText) feedbackView.findViewById(R.id.edit_feedback);
                        // Gives the message box a rounded, theme-coloured background; dp2px(4)
                        // sets the corner radius.
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
                        shape.setCornerRadius(UIutils.dp2px(4));
                        editText.setBackground(shape);
                        editText.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        editText.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                        editText.setText("");
                        editText.clearFocus();
                        // Keeps typed text multi-line with sentence capitalisation while staying a
                        // plain text field.
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                        final LinearLayout llDebugInfo = (LinearLayout) feedbackView.findViewById(R.id.ll_debug_info);

                        final TextView tvFeedbackExplanation = (TextView) feedbackView.findViewById(R.id.tv_feedback_explanation);
                        tvFeedbackExplanation.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                        final CheckBox cbSendDebugInfo = (CheckBox) feedbackView.findViewById(R.id.cb_send_debug_info);
                        cbSendDebugInfo.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        // The debug-info block is shown only while the box is checked. Its text
                        // views are still filled below either way, so their text is ready to send.
                        cbSendDebugInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) llDebugInfo.setVisibility(View.VISIBLE);
                                else llDebugInfo.setVisibility(View.GONE);
                            }
                        });

                        // Example: with density 2.0, TEXT_SIZE_BIG is 28 and TEXT_SIZE_SMALL is
                        // 24. The int casts drop any fraction, so density 1.5 gives 21 and 18.
                        float density = mContext.getResources().getDisplayMetrics().density;
                        int TEXT_SIZE_BIG = (int) (14 * density);
                        int TEXT_SIZE_SMALL = (int) (12 * density);

                        // These defaults fill the version row when the package info is null,
                        // showing "(0)".
                        String versionName = "";
                        int versionCode = 0;
                        if (InoReaderApp.pInfo != null) {
                            versionName = InoReaderApp.pInfo.versionName;
                            versionCode = InoReaderApp.pInfo.versionCode;
                        }

                        DisplayMetrics metrics = new DisplayMetrics();
                        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int screenWidth = metrics.widthPixels;
                        int screenHeight = metrics.heightPixels;

                        // getRealMetrics reuses the same object and replaces its values with the
                        // full display size, including system bars. Only these real values appear
                        // in the resolution row.
                        mContext.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                        int realScreenWidth = metrics.widthPixels;
                        int realScreenHeight = metrics.heightPixels;

                        int whiteColor = Colors.CONTENT_MAIN_TEXT[Colors.currentTheme];
                        final TextView tvAppVersion = (TextView) feedbackView.findViewById(R.id.tv_app_version);
                        tvAppVersion.setTextColor(whiteColor);
                        // Each info row passes a label and a value to SetSpannedText with the two
                        // pixel sizes and the same theme colour for both parts. Debug info is
                        // later built from the resulting text.
                        UIutils.SetSpannedText(tvAppVersion, "App version: ", versionName + "(" + versionCode + ")", TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvOsVersion = (TextView) feedbackView.findViewById(R.id.tv_os_version);
                        tvOsVersion.setTextColor(whiteColor);
                        String sdkVersion = Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
                        UIutils.SetSpannedText(tvOsVersion, "OS version: ", sdkVersion, TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvDevice = (TextView) feedbackView.findViewById(R.id.tv_device);
                        tvDevice.setTextColor(whiteColor);
                        UIutils.SetSpannedText(tvDevice, "Device: ", Build.MANUFACTURER + " " + Build.MODEL + "(" + Build.PRODUCT + ")", TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvDeviceDetection = (TextView) feedbackView.findViewById(R.id.tv_device_detection);
                        tvDeviceDetection.setTextColor(whiteColor);
                        String deviceType = "Phone";
                        // Device type comes from the app-wide isTablet flag, not from the metrics
                        // measured above.
                        if (InoReaderApp.isTablet) deviceType = "Tablet";
                        UIutils.SetSpannedText(tvDeviceDetection, "Detected device type: ", deviceType, TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvScreenSize = (TextView) feedbackView.findViewById(R.id.tv_screen_size);
                        tvScreenSize.setTextColor(whiteColor);
                        UIutils.SetSpannedText(tvScreenSize, "Screen resolution: ", realScreenWidth + "x" + realScreenHeight, TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvScreenDensity = (TextView) feedbackView.findViewById(R.id.tv_screen_density);
                        tvScreenDensity.setTextColor(whiteColor);
                        UIutils.SetSpannedText(tvScreenDensity, "Screen density: ", String.valueOf(mContext.getResources().getDisplayMetrics().density), TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvLocale = (TextView) feedbackView.findViewById(R.id.tv_locale);
                        tvLocale.setTextColor(whiteColor);
                        UIutils.SetSpannedText(tvLocale, "Locale: ", InoReaderApp.dataManager.GetInoLang(), TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        final TextView tvInfoWebView = (TextView) feedbackView.findViewById(R.id.tv_info_webview);
                        tvInfoWebView.setTextColor(whiteColor);
                        UIutils.SetSpannedText(tvInfoWebView, "WebView: ", InoReaderApp.infoWebView, TEXT_SIZE_BIG, TEXT_SIZE_SMALL, whiteColor, whiteColor);

                        // Both buttons are given a null listener here. The send behaviour is
                        // attached in onShow, because a listener set on the builder would always
                        // close the dialog, even when the message is empty.
                        builder.setPositiveButton(mContext.getString(R.string.text_send_feedback), null);
                        builder.setNegativeButton(mContext.getString(R.string.about_close), null);

                        final AlertDialog feedbackDialog = builder.create();

                        // The banner appears only with non-empty text; colour, background and link
                        // each apply only when present. The colours must be strings
                        // Color.parseColor accepts, such as "#RRGGBB".
                        final TextView textBanner = (TextView) feedbackView.findViewById(R.id.text_banner);
                        if (bannerText != null && bannerText.length() > 0) {
                            textBanner.setText(bannerText);
                            if (bannerColor != null && bannerColor.length() > 0)
                                textBanner.setTextColor(Color.parseColor(bannerColor));
                            if (bannerBgColor != null && bannerBgColor.length() > 0)
                                textBanner.setBackgroundColor(Color.parseColor(bannerBgColor));
                            if (bannerLink != null && bannerLink.length() > 0) {
                                // Tapping the banner closes the feedback dialog before opening the
                                // link, so returning from the web page does not bring the dialog
                                // back.
                                textBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        feedbackDialog.dismiss();
                                        Intent intent = new Intent(mContext, WebViewActivity.class);
                                        intent.putExtra("link", bannerLink);
                                        mContext.startActivity(intent);
                                        mContext.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                                    }
                                });
                            }
                        } else textBanner.setVisibility(View.GONE);

                        // The dialog's buttons exist only once it is shown, so the send handler is
                        // attached here. Replacing the button's own click listener keeps the
                        // dialog open unless dismiss is called explicitly.
                        feedbackDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                Button b = feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        Log.i("INOREADER", "SEND FEEDBACK pressed");
                                        // A message that is empty or only whitespace opens a
                                        // separate notice and leaves the feedback dialog and its
                                        // text in place.
                                        if (editText.getText().toString().trim().length() < 1) {
                                            Log.i("INOREADER", "SEND FEEDBACK EMPTY TEXT");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                                                    Colors.dialog_theme[Colors.currentTheme]);
                                            builder.setTitle(mContext.getString(R.string.text_empty_feedback));
                                            builder.setPositiveButton(mContext.getString(R.string.button_OK), null);
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.show();
                                        } else {
                                            InoFeedback feedback = new InoFeedback();
                                            // The message is sent untrimmed; trimming is used only
                                            // for the emptiness check.
                                            feedback.message = editText.getText().toString();
                                            // Debug info joins the displayed text of the app, OS,
                                            // device, detection, screen size, density and WebView
                                            // rows. Each row, including the last, ends with the
                                            // platform line separator. When the box is unchecked,
                                            // debug_info is left unset and SendFeedback omits that
                                            // field.
                                            if (cbSendDebugInfo.isChecked())
                                                feedback.debug_info =
                                                        "" + tvAppVersion.getText().toString() + System.getProperty("line.separator") +
                                                                tvOsVersion.getText().toString() + System.getProperty("line.separator") +
                                                                tvDevice.getText().toString() + System.getProperty("line.separator") +
                                                                tvDeviceDetection.getText().toString() + System.getProperty("line.separator") +
                                                                tvScreenSize.getText().toString() + System.getProperty("line.separator") +
                                                                tvScreenDensity.getText().toString() + System.getProperty("line.separator") +
                                                                tvInfoWebView.getText().toString() + System.getProperty("line.separator");
                                            SendFeedback sendFeedback = new SendFeedback(feedback);
                                            // The request runs on the thread pool and the dialog
                                            // closes immediately. The result arrives later as a
                                            // separate dialog from SendFeedback.
                                            sendFeedback.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                                            feedbackDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        });

                        // Everything after this line runs once the dialog is shown, so the
                        // positive button can be looked up and changed.
                        feedbackDialog.show();

                        final RelativeLayout rlMailNotConfirmed = (RelativeLayout) feedbackView.findViewById(R.id.rl_mail_not_confirmed);
                        final ImageView imgMailNotConfirmed = (ImageView) feedbackView.findViewById(R.id.img_mail_not_confirmed);
                        final TextView textMailNotConfirmed = (TextView) feedbackView.findViewById(R.id.text_mail_not_confirmed);
                        final TextView textGotoSettings = (TextView) feedbackView.findViewById(R.id.text_goto_settings);

                        // Any confirmed value other than the string "1" counts as unconfirmed. A
                        // null value here would throw, because equals is called on it.
                        if (!InoReaderApp.dataManager.userInfo.confirmed.equals("1")) {

                            rlMailNotConfirmed.setVisibility(View.VISIBLE);
                            imgMailNotConfirmed.setColorFilter(Colors.MAGIC_FIRE[Colors.currentTheme]);
                            textMailNotConfirmed.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                            textGotoSettings.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                            // Underlines the full existing link text so it reads as tappable.
                            SpannableString spanString = new SpannableString(textGotoSettings.getText().toString());
                            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                            textGotoSettings.setText(spanString);

                            // Closes the dialog, then opens settings on tab 0 with BACK_HIDDEN
                            // set, using the same transition as the web view.
                            textGotoSettings.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Log.i("INOREADER", "butGotoSettings click");
                                    feedbackDialog.dismiss();
                                    Intent intent = new Intent(mContext, SettingsActivity.class);
                                    intent.putExtra("TAB_INDEX", 0);
                                    intent.putExtra("BACK_HIDDEN", true);
                                    mContext.startActivity(intent);
                                    mContext.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                                }
                            });

                            // In the unconfirmed state, the content is dimmed to half opacity and
                            // the debug checkbox ignores taps.
                            llFeedbackContent.setAlpha(0.5f);
                            cbSendDebugInfo.setClickable(false);

                        } else rlMailNotConfirmed.setVisibility(View.GONE);

                        // Runs after show so the positive button exists. The null check still
                        // guards the lookup if it returns nothing.
                        if (!sendEnabled) {
                            editText.setEnabled(false);
                            if (feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                                feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }

                    }
                }
            }
        }
    }

    /**
     * Posts one feedback entry using the user's key. The outcome is reported on the UI thread,
     * never retried.
     */
    class SendFeedback extends AsyncTask<String, int[], Boolean> {

        InoFeedback feedback;

        /**
         * The feedback is fixed when the task is created. The dialog has already copied the
         * message and debug text, so later edits have no effect.
         */
        SendFeedback(InoFeedback fdb) {
            feedback = fdb;
        }

        /**
         * Returns the boolean from sendMsg. Any exception, such as a failed request, is swallowed
         * and reported as false.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;
            String query;

            try {
                query = InoReaderApp.server_address + "feedback-send";

                List<NameValuePair> vars = new ArrayList<NameValuePair>();
                // The text field is always sent. debug_info is added only when it is non-null and
                // non-empty.
                vars.add(new NameValuePair("text", feedback.message));
                if (feedback.debug_info != null && !feedback.debug_info.isEmpty())
                    vars.add(new NameValuePair("debug_info", feedback.debug_info));

                NetRequests netRequests = new NetRequests();
                result = netRequests.sendMsg(InoReaderApp.dataManager.userKey,query,vars);

            } catch (Exception e) {
            }

            return result;
        }

        /**
         * Shows either a thank-you or a failure title with a single OK button. Nothing is shown if
         * the Activity is finishing, because the dialog needs a live window.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            if (mContext.isFinishing()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                    Colors.dialog_theme[Colors.currentTheme]);
            builder.setPositiveButton(mContext.getString(R.string.button_OK), null);
            // The exclamation mark is added in code, so the thank-you string resource itself lacks
            // it.
            if (result) builder.setTitle(mContext.getString(R.string.text_thank_send_feedback) + "!");
            else builder.setTitle(mContext.getString(R.string.text_can_not_send_feedback));
            AlertDialog alertDialog = builder.create();
            if (alertDialog != null) alertDialog.show();
        }

    }
}
