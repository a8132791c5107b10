/*
 * Profile editing screen in the settings flow: it fills a form from the shared user record, checks
 * the input, and posts changes to the server on a background task, then uploads a new picture if
 * one is pending. A picture picked from the gallery or taken with the camera is held in
 * bitmapProfile and bitmapURI until a save succeeds. The upload task then sends it as multipart
 * form data and clears both fields when the server answers OK. Both save paths end with a reload
 * broadcast so other screens refresh the user data. All colors come from Colors tables indexed by
 * Colors.currentTheme, so setTheme is re-run on theme change without rebuilding the form. The
 * screen can also resend the confirmation email and open account deletion in a web view.
 */
package com.obroto.inoreader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.SettingsActivity;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.dialogs.IRMessageBox;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class TabProfile extends Fragment implements AppActionListener
{
    /**
     * Root of the inflated layout, set in onCreateView; setTheme looks up the separator lines
     * through it, so it must exist before setTheme runs.
     */
    View rootView;

    EditText etProfileDecription;
    TextView tvPublicProfile;
    RelativeLayout rlImageProfile;
    ImageView imgProfile, imgAddPicture, imgMailNotConfirmed;

    TextView tvPersonalInfo, tvUserName, tvName, tvEMail,
            tvMailNotConfirmed, butMailNotConfirmed, tvResendMail, butResendMail;
    RelativeLayout rlMailNotConfirmed;
    LinearLayout llResendMail;
    EditText etUserName, etName, etEMail;
    TextView tvChangePassword, tvCurrentPassword;
    EditText etCurrentPassword, etNewPassword, etNewPasswordAgain;
    TextView tvNewPassword, tvNewPasswordAgain, tvSignoutAll;
    JellyToggleButton swSignoutAll;
    LinearLayout llCancelAccount;
    TextView tvCancelAccount;
    Button buttonSaveChanges;

    /**
     * Loading overlay shared by both background tasks: each task's constructor shows it and its
     * onPostExecute hides it.
     */
    RelativeLayout llLoading;

    /**
     * Host activity captured in onCreateView and stays null until then. It serves the content
     * resolver, dialogs and local broadcasts, and the save and email flows cast it to
     * SettingsActivity.
     */
    private Context context = null;

    /**
     * New picture chosen but not yet uploaded. A non-null value makes a successful SaveDataTask
     * start UploadProfileImageTask, which clears it only on success.
     */
    Bitmap bitmapProfile;
    /**
     * Content URI of a gallery pick. When set, the upload streams the original file bytes; when
     * null, it compresses bitmapProfile to PNG.
     */
    Uri bitmapURI;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a gallery
     * pick from a camera capture.
     */
    public static final int PICK_IMAGE = 10001;
    public static final int TAKE_PHOTO = 10002;

    /**
     * Matched in onRequestPermissionsResult so the camera launches as soon as the permission
     * prompt is granted.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;

    public static int oldConfigInt = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Copies the current configuration and forces the app's chosen locale before inflating, so
        // every getString in this fragment resolves in that language rather than the device
        // default.
        Configuration newConfig = new Configuration(getResources().getConfiguration());
        newConfig.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());

        // Captured here because the tasks and dialogs below need an activity context after the
        // view exists.
        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        tvPublicProfile = rootView.findViewById(R.id.tvPublicProfile);
        rlImageProfile = rootView.findViewById(R.id.rlImageProfile);
        imgProfile = rootView.findViewById(R.id.imgProfile);
        imgAddPicture = rootView.findViewById(R.id.imgAddPicture);

        etProfileDecription = rootView.findViewById(R.id.etProfileDecription);

        tvPersonalInfo = rootView.findViewById(R.id.tvPersonalInfo);
        tvUserName = rootView.findViewById(R.id.tvUserName);
        etUserName = rootView.findViewById(R.id.etUserName);
        tvName = rootView.findViewById(R.id.tvName);
        etName = rootView.findViewById(R.id.etName);
        tvEMail = rootView.findViewById(R.id.tvEMail);
        etEMail = rootView.findViewById(R.id.etEMail);
        rlMailNotConfirmed = rootView.findViewById(R.id.rl_mail_not_confirmed);
        imgMailNotConfirmed = rootView.findViewById(R.id.img_mail_not_confirmed);
        tvMailNotConfirmed = rootView.findViewById(R.id.text_mail_not_confirmed);
        butMailNotConfirmed = rootView.findViewById(R.id.but_mail_not_confirmed);
        llResendMail = rootView.findViewById(R.id.ll_resend_mail);
        tvResendMail = rootView.findViewById(R.id.text_resend_mail);
        butResendMail = rootView.findViewById(R.id.but_resend_mail);

        tvChangePassword = rootView.findViewById(R.id.tvChangePassword);
        tvCurrentPassword = rootView.findViewById(R.id.tvCurrentPassword);
        etCurrentPassword = rootView.findViewById(R.id.etCurrentPassword);

        tvNewPassword = rootView.findViewById(R.id.tvNewPassword);
        etNewPassword = rootView.findViewById(R.id.etNewPassword);

        tvNewPasswordAgain = rootView.findViewById(R.id.tvNewPasswordAgain);
        etNewPasswordAgain = rootView.findViewById(R.id.etNewPasswordAgain);

        tvSignoutAll = rootView.findViewById(R.id.tvSignoutAll);
        swSignoutAll = rootView.findViewById(R.id.swSignoutAll);
        // The sign-out-everywhere switch starts on, so SaveDataTask sends deleteTokens as "1"
        // unless the user turns it off before saving.
        swSignoutAll.setChecked(true);

        llCancelAccount = rootView.findViewById(R.id.llCancelAccount);
        tvCancelAccount = rootView.findViewById(R.id.tvCancelAccount);

        // The resend row starts hidden, so the label computed on the next line is the text_1057
        // string when the screen first appears.
        llResendMail.setVisibility(View.GONE);

        String strForHtml = getString(llResendMail.getVisibility() == View.VISIBLE ? R.string.text_1058 : R.string.text_1057);
        SpannableString content = new SpannableString(strForHtml);
        // Underlines the whole label so the plain TextView reads as a tappable link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        butMailNotConfirmed.setText(content);
        butMailNotConfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the resend row between shown and hidden. The label is then
                // recomputed from the new visibility, so the text always matches the row's state.
                llResendMail.setVisibility(llResendMail.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                String strForHtml = getString(llResendMail.getVisibility() == View.VISIBLE ? R.string.text_1058 : R.string.text_1057);
                SpannableString content = new SpannableString(strForHtml);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                butMailNotConfirmed.setText(content);
            }
        });

        butResendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendConfirmationEmail();
            }
        });

        llCancelAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        });

        buttonSaveChanges = (Button) rootView.findViewById(R.id.buttonSaveChanges);
        buttonSaveChanges.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is closed before saving so it does not cover an error dialog or the
                // loading overlay. Passing false keeps the settings activity open after the save.
                hideKeyboard();
                saveProfile(false);
            }
        });

        llLoading = rootView.findViewById(R.id.ll_loading);
        // Hidden until a save or upload task starts.
        llLoading.setVisibility(View.GONE);

        rlImageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera-or-gallery chooser; the chosen image returns through
                // onActivityResult.
                picSourceMenu();
            }
        });

        View llProfile = rootView.findViewById(R.id.llProfile);
        // A tap on the empty form area only dismisses the keyboard.
        llProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // Both calls need every view found above. setTheme also reads userInfo to decide how the
        // email field and banner look, and setData fills the fields from the same record.
        setTheme();
        setData();

        return rootView;
    }

    public void onResume() {
        super.onResume();

        // Reports the screen view only when the user has enabled analytics in settings.
        if(InoReaderApp.settings.GetEnableGoogleAnalytics()) // Google Analytics
        {
            InoReaderApp application = (InoReaderApp) getActivity().getApplication();
            application.trackView (context, "Settings Storage Screen");
        }
    }

    @Override
    public void onActionBarTap()
    {

    }

    @Override
    public void onThemeChanged()
    {
        // Re-applies colors to the existing views rather than re-inflating, so text already typed
        // into the fields survives a theme switch.
        setTheme();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera request is handled here. An empty grant array, as on a cancelled prompt,
        // counts as a denial and shows the error dialog with the app name filled into its
        // placeholder.
        if (requestCode == CAMERA_PERMISSION_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, TAKE_PHOTO);
            } else
                AlertDlgMessage(getString(R.string.error_message), String.format(getString(R.string.text_in_take_picture), "Inoreader"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picker or camera results are ignored, so any earlier pending picture stays in
        // place.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == PICK_IMAGE) {
                try {
                    if (data != null)
                    {
                        // Decodes the whole image for the preview and keeps its URI so the upload
                        // can send the original bytes. If the stream cannot be opened, the empty
                        // catch leaves bitmapProfile and bitmapURI unchanged.
                        Uri selectedImageUri = data.getData();
                        bitmapProfile = BitmapFactory.decodeStream(
                                context.getContentResolver().openInputStream(selectedImageUri));
                        imgProfile.setImageBitmap(bitmapProfile);
                        imgProfile.invalidate();
                        bitmapURI = data.getData();
                    }
                } catch (FileNotFoundException e) {
                }
            } else if (requestCode == TAKE_PHOTO)
            {
                try
                {
                    if (data != null)
                    {
                        // Without an output URI, ACTION_IMAGE_CAPTURE returns only a small bitmap
                        // in the "data" extra. Any failure here, such as missing extras, is
                        // swallowed and the preview keeps its old image.
                        bitmapProfile = (Bitmap) data.getExtras().get("data");
                        imgProfile.setImageBitmap(bitmapProfile);
                        imgProfile.invalidate();

                        // Clearing the URI makes the upload compress this camera bitmap instead of
                        // streaming an older gallery pick.
                        bitmapURI = null;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void setTheme()
    {
        // Each Colors table holds one entry per theme, and Colors.currentTheme selects the entry
        // for every view below.
        rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        imgAddPicture.setImageResource(Colors.profile_add[Colors.currentTheme]);

        // Rounded background used only by the description box.
        GradientDrawable gradDrawable = new GradientDrawable();
        gradDrawable.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gradDrawable.setCornerRadius(UIutils.dp2px(4));

        tvPublicProfile.setText(getString(R.string.text_public_profile));
        tvPublicProfile.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        etProfileDecription.setHint(getString(R.string.text_profile_description)+"\n"+getString(R.string.text_max_chars_500));
        etProfileDecription.setBackground(gradDrawable);
        etProfileDecription.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etProfileDecription.setHintTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        etProfileDecription.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // A second drawable shared by every plain edit field below. Because they share one
        // instance, a change to its color or radius shows on all of them at once.
        GradientDrawable gradDrawable2 = new GradientDrawable();
        gradDrawable2.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
        gradDrawable2.setCornerRadius(UIutils.dp2px(4));

        tvPersonalInfo.setText(getString(R.string.text_personal_information));
        tvPersonalInfo.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvUserName.setText(getString(R.string.text_username));
        tvUserName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etUserName.setBackground(gradDrawable2);
        etUserName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvName.setText(getString(R.string.text_name));
        tvName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etName.setBackground(gradDrawable2);
        etName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvEMail.setText(getString(R.string.text_email));
        tvEMail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        // A missing user record, or confirmed equal to "1", counts as confirmed. Otherwise the
        // email field gets a 1dp stroke in the theme's MAGIC_FIRE color, and the same test below
        // shows the not-confirmed banner.
        if (InoReaderApp.dataManager.userInfo == null || InoReaderApp.dataManager.userInfo.confirmed.equals("1"))
            etEMail.setBackground(gradDrawable2);
        else
        {
            GradientDrawable gradDrawable3 = new GradientDrawable();
            gradDrawable3.setColor(Colors.CONTENT_EDIT_BG[Colors.currentTheme]);
            gradDrawable3.setCornerRadius(UIutils.dp2px(4));
            gradDrawable3.setStroke(UIutils.dp2px(1), Colors.MAGIC_FIRE[Colors.currentTheme]);
            etEMail.setBackground(gradDrawable3);
        }
        etEMail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        if (InoReaderApp.dataManager.userInfo == null || InoReaderApp.dataManager.userInfo.confirmed.equals("1"))
            rlMailNotConfirmed.setVisibility(View.GONE);
        else
        {
            // Banner colors are set only when it is shown; a hidden banner keeps its layout
            // defaults.
            rlMailNotConfirmed.setVisibility(View.VISIBLE);
            imgMailNotConfirmed.setColorFilter(Colors.MAGIC_FIRE[Colors.currentTheme]);
            tvMailNotConfirmed.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            // The toggle link uses the main text color at 70% opacity so it stands apart from the
            // banner text.
            butMailNotConfirmed.setTextColor(Colors.withAlpha(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme], 0.7f));
            tvResendMail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            GradientDrawable gradDrawable3 = new GradientDrawable();
            gradDrawable3.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            gradDrawable3.setCornerRadius(UIutils.dp2px(3));
            butResendMail.setBackground(gradDrawable3);
            butResendMail.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
        }

        tvChangePassword.setText(getString(R.string.text_change_password));
        tvChangePassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvCurrentPassword.setText(getString(R.string.text_current_passowrd));
        tvCurrentPassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etCurrentPassword.setBackground(gradDrawable2);
        etCurrentPassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvNewPassword.setText(getString(R.string.text_new_password));
        tvNewPassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etNewPassword.setBackground(gradDrawable2);
        etNewPassword.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvNewPasswordAgain.setText(getString(R.string.text_new_password_again));
        tvNewPasswordAgain.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        etNewPasswordAgain.setBackground(gradDrawable2);
        etNewPasswordAgain.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        tvSignoutAll.setText(getString(R.string.text_sign_out_from_all));
        tvSignoutAll.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        swSignoutAll.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
        swSignoutAll.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
        swSignoutAll.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
        swSignoutAll.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

        // Pressed-state selector so the cancel-account row gives feedback on touch.
        Colors.setColorSelector(llCancelAccount, Colors.SELECTOR_COLOR[Colors.currentTheme],
                Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        tvCancelAccount.setText(getString(R.string.text_cancel_account));
        tvCancelAccount.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        GradientDrawable gradDrawableBut = new GradientDrawable();
        gradDrawableBut.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        gradDrawableBut.setCornerRadius(UIutils.dp2px(5));
        buttonSaveChanges.setBackground(gradDrawableBut);
        buttonSaveChanges.setText(getString(R.string.text_save_changes));
        buttonSaveChanges.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

        // The layout contains four separator lines, each recolored here.
        rootView.findViewById(R.id.line_1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_3).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        rootView.findViewById(R.id.line_4).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
    }

    void setData()
    {
        // Without a loaded user record, the fields keep their layout defaults and nothing is
        // shown.
        if(InoReaderApp.dataManager.userInfo == null) return;

        // The current picture is loaded by URL through the shared image loader; bitmapProfile
        // holds only a new, unsent pick.
        InoReaderApp.dataManager.imageLoader.DisplayUrl(InoReaderApp.dataManager.userInfo.profilePicture, imgProfile);
        etProfileDecription.setText(InoReaderApp.dataManager.userInfo.summary);
        etUserName.setText(InoReaderApp.dataManager.userInfo.userName);
        etName.setText(InoReaderApp.dataManager.userInfo.name);
        etEMail.setText(InoReaderApp.dataManager.userInfo.userEmail);
    }

    /**
     * Nothing is sent when validation fails, since isValidData has already shown its error dialog.
     * The password pair is included only when the new password has 6 or more characters; after
     * validation this also means it matched its repeat and a current password was typed. fromPopup
     * true makes a successful save close the settings activity.
     */
    public void saveProfile(boolean fromPopup)
    {
        if( isValidData() )
        {
            boolean bPswd = etNewPassword.getText().toString().length() >= 6;
            // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
            // queuing it on the default serial executor.
            new SaveDataTask(bPswd, fromPopup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
        }
    }

    /**
     * Posts the profile form as name/value pairs. onPostExecute judges success by the reply text
     * in answer rather than the Boolean result.
     */
    class SaveDataTask extends AsyncTask<String, int[], Boolean>
    {
        String answer = ""; Boolean dismissOnSave = false;
        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

        /**
         * Built on the UI thread by saveProfile, so it shows the overlay and copies all field
         * values here; doInBackground then works only from the pairs list and never touches views.
         */
        SaveDataTask( boolean evalPSWD, boolean fromPopup )
        {
            llLoading.setVisibility(View.VISIBLE);
            dismissOnSave = fromPopup;

            pairs.add( new NameValuePair("username", etUserName.getText().toString()) );
            pairs.add( new NameValuePair("name", etName.getText().toString()) );
            pairs.add( new NameValuePair("email", etEMail.getText().toString()) );
            pairs.add( new NameValuePair("summary", etProfileDecription.getText().toString()) );

            // Password pairs are added only when saveProfile passed true; otherwise the server
            // receives no password fields.
            if(evalPSWD)
            {
                pairs.add( new NameValuePair("currentPassword", etCurrentPassword.getText().toString()) );
                pairs.add( new NameValuePair("password", etNewPassword.getText().toString()) );
            }

            // deleteTokens carries the switch state as "1" when on and "0" when off.
            pairs.add( new NameValuePair("deleteTokens", (swSignoutAll.isChecked() ? "1" : "0")) );
        }

        @Override
        protected Boolean doInBackground(String... data)
        {
            // The user key is passed to NetRequests alongside the endpoint built from
            // server_address.
            String url = InoReaderApp.server_address + "save-user-info?ino=reader";
            answer = new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, url, pairs);
            // A null reply, or one not starting with "OK", is reported as false.
            if( answer != null && answer.startsWith("OK") )
                return true;
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            try
            {
                Log.i("INOREADER", "SaveDataTask onPostExecute: " + result);

                // The overlay is hidden before anything else, so it clears even if a later step
                // throws.
                llLoading.setVisibility(View.GONE);

                // When the request returned no text, trim throws and the catch block only logs it,
                // so no message is shown.
                answer = answer.trim();

                Log.i("INOREADER", "SaveDataTask answer: "+answer);
                if(answer.startsWith("OK"))
                {
                    // Password fields are emptied after a successful save so a later save does not
                    // resend them.
                    etCurrentPassword.setText("");
                    etNewPassword.setText("");
                    etNewPasswordAgain.setText("");

                    // With a pending picture, the upload task takes over the reload broadcast and
                    // the success toast, so neither is issued here a second time.
                    if (bitmapProfile != null) {
                        new UploadProfileImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                    else {
                        // Data got changed on the server -> trigger reloading it locally
                        Intent intent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        InoToast.show(getActivity(), getString(R.string.text_settings_saved),
                                Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                    }

                    // For saves started from a popup, the settings are persisted through
                    // SettingsActivity and the shared dismissActivity flag is set before
                    // finishing. If context is not a SettingsActivity, the cast throws and the
                    // catch below logs it.
                    if (dismissOnSave) {
                        SettingsActivity sta = (SettingsActivity) context;
                        sta.SaveSettings();

                        InoReaderApp.dataManager.dismissActivity = true;
                        sta.finish();
                        sta.overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                    }

                } else if(answer.startsWith("Error="))
                {
                    String message = answer.substring(6);
                    AlertDlgMessage( getResources().getString(R.string.error_message), message );
                }
            }
            catch(Exception e)
            {
                Log.e("INOREADER", "SaveDataTask onPostExecute exception: " + e.toString());
            }
        }
    }

    /**
     * Null or empty input is rejected before the regex runs, so the matcher never sees an empty
     * string.
     */
    public static boolean isValidEmail(CharSequence target)
    {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Same shape as isValidEmail but uses the platform phone-number pattern.
     */
    public static boolean isValidPhoneNumber(CharSequence target)
    {
        return (!TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches());
    }

    /**
     * Checks run in order and only the first failure is reported: empty username, invalid email,
     * then, only if a new password was typed, length under 6, mismatch with the repeat, and empty
     * current password. For example, a new password "abc" gives the length error, while "abcdef"
     * with repeat "abcdeg" gives the mismatch error.
     */
    boolean isValidData()
    {
        boolean ret = true;
        String error = null;

        if( etUserName.getText().toString().length() == 0)
        {
            error = getString(R.string.text_username_empty);
        }
        else if( !isValidEmail(etEMail.getText().toString()) )
        {
            error = getString(R.string.text_invalid_email);
        }
        else if( etNewPassword.getText().toString().length() > 0 )
        {
            if( etNewPassword.getText().toString().length() < 6 )
            {
                // The message is formatted with the minimum length 6. If formatting throws, error
                // becomes null, so validation passes and saveProfile then leaves the short
                // password out of the request.
                try {
                    error = getString(R.string.text_password_length_must);
                    error = String.format(error, "6");
                }catch(Exception e){
                    error = null;
                }
            }
            else if( !etNewPassword.getText().toString().equals(etNewPasswordAgain.getText().toString()) )
            {
                error = getString(R.string.text_passwords_do_not_match);
            }
            else if( etCurrentPassword.getText().toString().length() == 0)
            {
                error = getString(R.string.text_please_enter_current);
            }
        }

        // Any error shows a dialog and returns false, which stops saveProfile before a task is
        // created.
        if (error != null)
        {
            AlertDlgMessage( getResources().getString(R.string.error_message), error );
            ret = false;
        }
        return ret;
    }

    /**
     * Themed alert with one close button; setCancelable(false) means back or an outside tap cannot
     * dismiss it.
     */
    void AlertDlgMessage( String title, String message )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);
        builder.setTitle(title).setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setNegativeButton(getResources().getString(R.string.about_close),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Does nothing on tablets. Otherwise it hides the keyboard for the focused view's window and
     * clears focus; with no focused view nothing happens.
     */
    void hideKeyboard()
    {
        Log.i("INOREADER", "hideKeyboard===");
        if(InoReaderApp.isTablet == false)
        {
            try
            {
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);
                    view.clearFocus();
                }
            } catch(Exception e)
            {
                Log.e("INOREADER", "hideKeyboard exception: " + e.toString());
            }
        }
    }

    /**
     * Enables the view and toggles the keyboard with SHOW_FORCED; because this is a toggle, a
     * keyboard already showing is hidden instead.
     */
    void showKeyboard(View view)
    {
        Log.i("INOREADER", "showKeyboard===");
        try
        {
            view.setEnabled(true);
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(
                    view.getApplicationWindowToken(),
                    InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e)
        {
            Log.e("INOREADER", "showKeyboard exception: " + e.toString());
        }
    }

    /**
     * Shows a bottom dialog offering the camera or the gallery. Both choices end in
     * onActivityResult, which stores the image as the pending picture.
     */
    public void picSourceMenu()
    {
        final Dialog dlgMenu = new Dialog(getActivity(), R.style.full_screen_dialog);
        // Window attributes are set before show so the bottom gravity, dim and slide animation
        // apply from the first frame.
        dlgMenu.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dlgMenu.getWindow().setDimAmount(0.5f);
        dlgMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgMenu.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dlgMenu.setContentView(R.layout.ctx_menu_pic_source);
        dlgMenu.show();

        // Views are looked up only after setContentView, since the dialog has no content before
        // that.
        LinearLayout ll_pic_source_title = (LinearLayout) dlgMenu.findViewById(R.id.ll_pic_source_title);
        ImageView close_img = (ImageView) dlgMenu.findViewById(R.id.close_img);
        TextView txt_title = (TextView) dlgMenu.findViewById(R.id.txt_title);

        LinearLayout ll_take_new_photo = (LinearLayout) dlgMenu.findViewById(R.id.ll_take_new_photo);
        ImageView img_take_new_photo = (ImageView) dlgMenu.findViewById(R.id.img_take_new_photo);
        TextView txt_take_new_photo = (TextView) dlgMenu.findViewById(R.id.txt_take_new_photo);

        LinearLayout ll_choose_photo = (LinearLayout) dlgMenu.findViewById(R.id.ll_choose_photo);
        ImageView img_choose_photo = (ImageView) dlgMenu.findViewById(R.id.img_choose_photo);
        TextView txt_choose_photo = (TextView) dlgMenu.findViewById(R.id.txt_choose_photo);

        dlgMenu.findViewById(R.id.ll_menu_wrapper).setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);

        // Rows use the top-bar color at 10% alpha as their pressed highlight.
        int c1 = Colors.withAlpha(Colors.TOPBAR_COLOR[Colors.currentTheme],0.1f);
        Colors.setColorSelector(ll_take_new_photo, c1);
        Colors.setColorSelector(ll_choose_photo, c1);

        close_img.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        txt_title.setText(getResources().getString(R.string.text_change_profile_photo));
        txt_title.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        img_take_new_photo.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        txt_take_new_photo.setText(getResources().getString(R.string.text_take_new_photo));
        txt_take_new_photo.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        img_choose_photo.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        txt_choose_photo.setText(getResources().getString(R.string.text_choose_photo));
        txt_choose_photo.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        dlgMenu.findViewById(R.id.title_divider_ll).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        ll_take_new_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, the user is asked first and
                // onRequestPermissionsResult launches the camera on grant. The menu closes either
                // way.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, TAKE_PHOTO);
                }
                dlgMenu.dismiss();
            }
        });

        ll_choose_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
                dlgMenu.dismiss();
            }
        });
    }

    /**
     * Uploads the pending picture as a multipart/form-data POST and reports whether the server
     * replied "OK". It is started only from SaveDataTask after a successful profile save.
     */
    private class UploadProfileImageTask extends AsyncTask<String, int[], Boolean>
    {
        String answer = "";

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        String attachmentName = "profile_picture";
        String attachmentFileName = "profile_picture";
        /**
         * Multipart framing: each part begins with "--" plus the boundary and CRLF, and the body
         * ends with "--" plus boundary plus "--". The boundary must match the one declared in the
         * Content-Type header.
         */
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";

        UploadProfileImageTask()
        {
            llLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... data)
        {
            try
            {
                // The endpoint string passes through NetRequests.onServer before the connection
                // opens.
                URL url = new URL(NetRequests.onServer("https://www.inoreader.com" + "/api/user_upload_profile_picture/"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(true);

                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                // Declares the boundary the server uses to split the parts written below.
                conn.setRequestProperty(
                        "Content-Type", "multipart/form-data;boundary="+this.boundary);

                dos = new DataOutputStream( conn.getOutputStream() );

                // First part: a form field from_api with value "1". Each part is a boundary line,
                // a header, a blank line and the value.
                dos.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                dos.writeBytes("Content-Disposition: form-data; name=\"from_api\"" + this.crlf + this.crlf);
                dos.writeBytes("1"+ this.crlf);
                dos.writeBytes(this.crlf);

                dos.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                // Second part carries the user id from the shared user record.
                dos.writeBytes("Content-Disposition: form-data; name=\"profile_picture_user_id\"" + this.crlf + this.crlf);
                dos.writeBytes(InoReaderApp.dataManager.userInfo.userId + this.crlf);
                dos.writeBytes(this.crlf);

                dos.writeBytes(this.twoHyphens + this.boundary + this.crlf);
                // Third part is the file itself, sent under the field name and file name
                // profile_picture.
                dos.writeBytes("Content-Disposition: form-data; name=\"" +
                        attachmentName +"\";filename=\"" +
                        attachmentFileName + "\"" + this.crlf);
                dos.writeBytes(this.crlf);

                // A gallery pick streams the original file in 4 KB chunks, writing only as many
                // bytes as each read returned.
                if (bitmapURI != null)
                {
                    InputStream imageStream = context.getContentResolver().openInputStream(bitmapURI);

                    int maxBufferSize = 1024*4;
                    byte[] buffer = new byte[maxBufferSize];

                    int bufferSize;
                    while ((bufferSize = imageStream.read(buffer, 0, maxBufferSize)) != -1)
                    {
                        dos.write(buffer, 0, bufferSize);
                    }
                } else
                {
                    // A camera capture has no URI, so the bitmap is compressed to PNG in memory;
                    // PNG is lossless, so the quality value has no effect.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmapProfile.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] bitmapData = stream.toByteArray();
                    dos.write(bitmapData);
                }
                dos.writeBytes(this.crlf);

                // The closing boundary with a trailing "--" marks the end of the multipart body.
                dos.writeBytes(this.twoHyphens + this.boundary +
                        this.twoHyphens + this.crlf);

                // The body stream is closed before getResponseCode, which completes the request
                // and waits for the status.
                dos.flush();    dos.close();

                int retHTTP_Status = conn.getResponseCode();
                // 200 and 201 both count as accepted, and the reply body is read from the input
                // stream.
                if (retHTTP_Status == 200 || retHTTP_Status == 201)	// HTTP_CREATED=201 ->ok
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder response = new StringBuilder();
                    String temp;
                    while ((temp = br.readLine()) != null)
                        response.append(temp + "\n");

                    // Lines are joined with "\n" and the final one removed, so a body of "OK\n"
                    // becomes "OK". A body of just "\n" keeps its single character.
                    if (response.length() > 1)
                        response.setLength(response.length() - 1);
                    br.close();

                    answer = response.toString();

                    return true;
                }
                else
                    if (retHTTP_Status == 401)
                    {
                        if (InoReaderApp.dataManager.userKey != null && !InoReaderApp.dataManager.userKey.isEmpty() )
                        {
                            Log.w("BBB", "EXPIRED KEY =====");
                            InoReaderApp.expiredAuth = true;
                        }
                    }
                    else
                    {
                        Log.w("BBB", "RET HTTP STATUS: " + retHTTP_Status);
                        try
                        {
                            BufferedReader br;
                            // Other statuses read the body from the input stream below 400 and
                            // from the error stream otherwise. They return true, but onPostExecute
                            // still requires an "OK" prefix, so error text counts as a failure.
                            if (retHTTP_Status < 400)
                                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            else br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));

                            StringBuilder response = new StringBuilder();
                            String temp;
                            while ((temp = br.readLine()) != null)
                                response.append(temp + "\n");

                            if (response.length() > 1) response.setLength(response.length() - 1);
                            br.close();

                            Log.w("BBB", "RET HTTP STATUS: " + retHTTP_Status + "[" + response.toString() + "]");

                            answer = response.toString();

                            return true;
                        } catch (IOException e1) {
                            Log.w("BBB", "IOException: " + e1.toString());
                        }
                    }
            }
            catch (MalformedURLException e1) {
                Log.e("<==INOREADER SENDING:", "Exception 1: " + e1.toString());
            }
            catch (IOException e2) {
                Log.e("<==INOREADER SENDING:", "Exception 2: " + e2.toString());
            }
            finally
            {
                // The connection is disconnected on every path, including after a caught
                // exception.
                try {
                    if (conn != null)
                        conn.disconnect();
                } catch (Exception e) {
                    Log.e("<==INOREADER SENDING:", "Exception 3: " + e.toString());
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            llLoading.setVisibility(View.GONE);

            // Success needs both a completed request and an "OK" reply; the pending picture is
            // then cleared so the next save does not upload it again. On failure it is kept, so a
            // later successful save retries the upload.
            if( (result == true) && answer.startsWith("OK")) // NO ERROR
            {
                bitmapProfile = null;
                bitmapURI = null;

                // Success Alert
                try {
                    InoToast.show(getActivity(), getString(R.string.text_settings_saved),
                            Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                }catch (Exception e){}
            }
            else
            {
                // Error Alert
                AlertDlgMessage( getResources().getString(R.string.error_message), "Error saving picture" );
            }

            // The reload broadcast is sent after success and failure alike, so other screens
            // refresh the profile data in both cases.
            Intent intent = new Intent("com.obroto.inoreader.RELOAD_ITEMS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Asks the server to resend the confirmation email on a plain thread. One-element arrays let
     * the anonymous runnables write results that the later main-thread runnable reads.
     */
    void sendConfirmationEmail() {
        final boolean[] responseOK = {false};
        final int[] httpStatus = new int[1];

        // The progress indicator is shown before the thread starts. The posted runnable hides it
        // on every path, since the try block swallows exceptions.
        UIutils.showProgress (getActivity());
        Thread thr = new Thread(new Runnable() {
            public void run() {
                try {
                    String url = InoReaderApp.server_address + "send-confirmation-email?ino=reader";
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    NetRequests dbr = new NetRequests();
                    String answer = dbr.sendUrlRetStatus(InoReaderApp.dataManager.userKey, url, nameValuePairs, httpStatus);
                    // OK response from server
                    if (httpStatus[0] == 200 && answer != null && answer.startsWith("OK")) {
                        responseOK[0] = true;
                    }
                } catch (Exception e){
                }

                // Results are handled through mainHandler because dialogs, toasts and activity
                // calls must run on the main thread.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(getActivity());
                        if (responseOK[0] == true) {
                            IRMessageBox mb = new IRMessageBox();
                            // Dismissing the message box sets the shared dismissActivity flag and
                            // finishes the settings activity with the same transition used after a
                            // popup save.
                            mb.show(getActivity(), Colors.imageConfirmEmail[Colors.currentTheme],
                                              "A new confirmation email has been sent to: " + InoReaderApp.dataManager.userInfo.userEmail, null, null, new IRMessageBox.OnMessageBoxDismissListener() {
                                @Override
                                public void onMessageBoxDismissed() {
                                    InoReaderApp.dataManager.dismissActivity = true;
                                    ((SettingsActivity)context).finish();
                                    ((SettingsActivity)context).overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
                                }
                            });
                        }
                        else {
                            // The failure toast shows httpStatus[0], which stays 0 unless
                            // sendUrlRetStatus stored a status.
                            InoToast.show(null, "Server error: " + httpStatus[0],
                                    Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_RED[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        });
        thr.start();
    }

    /**
     * Builds the account-deletion page URL and opens it in WebViewActivity via the "link" extra.
     * Theme index 0 maps to "light" and any other index to "dark"; the locale's language code and
     * the user key travel as query parameters.
     */
    void deleteAccount() {
        String token = InoReaderApp.dataManager.userKey;
        String theme = Colors.currentTheme == 0 ? "light" : "dark";
        String link = "https://www.inoreader.com/api/init_mobile_account_deletion?" +
                      "scope=inoreader_android&theme=" + theme + "&locale=" + InoReaderApp.settings.getLocale().getLanguage() + "&token=" + token +
                      "&interactions=" + "no";

        Intent ourIntent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
        ourIntent.putExtra("link", link);
        getActivity().startActivity(ourIntent);
        getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
    }

}
