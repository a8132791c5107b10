/*
 * Registers a new account from an email and password form, then signs in with the same
 * credentials. attemptRegistration validates the fields, shows a modal progress dialog and runs
 * UserRegTask off the UI thread. An exact "OK" reply starts UserLoginTask, which parses the
 * Name=Value reply lines into the shared data manager and closes the screen. The static mUser and
 * mPassword fields carry the credentials from the UI thread to both tasks. Failures are reported
 * through a non-cancelable alert dialog.
 */
package com.obroto.inoreader.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RegistrationActivity extends  AppCompatActivity {
	private EditText mPasswordRegView;
	private EditText mEmailView;

	public View mRegisterFormView;

	/**
	 * Filled from the form in attemptRegistration and read by both tasks on their background
	 * threads; cleared when the screen is created, after a successful login and after a
	 * registration error.
	 */
	public static String mUser = "";
	public static String mPassword = "";
	/**
	 * Set in onDestroy to the configuration-change mask of the finishing instance.
	 */
	public static int oldConfigInt;
	
	/**
	 * Non-null while a registration request is running; attemptRegistration returns early in that
	 * case so only one request is sent at a time.
	 */
	private UserRegTask mAuthTask = null;
	private UserLoginTask mLogTask = null;
	/**
	 * Assigned in onCreate and used as the parent context of the alert dialogs.
	 */
	static public Context context;

	/**
	 * Shown just before the registration task starts and dismissed in onPostExecute of both tasks,
	 * so it stays up through the registration and login chain.
	 */
	public static Dialog mConnectionProgressDialog;
	public static String mToken = "";
	/**
	 * Raw login reply body, or null when the request returns nothing.
	 */
	public static String mAuthResult = "";
	public static String mRegistrationResult = "";
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The app's locale is applied to a copy of the configuration before setContentView, so the
		// inflated layout and later getString calls use it.
		Configuration conf = new Configuration(getResources().getConfiguration());
	    conf.locale = InoReaderApp.settings.getLocale();
	    getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

	    context = this;
		if (InoReaderApp.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// Passing null stops the framework from restoring saved view state. A recreated instance
		// restarts the activity stack instead, ignores any exception from that and skips the rest
		// of setup.
		super.onCreate(null);
		setContentView(R.layout.activity_registration);
		if(savedInstanceState != null){
			try {
				InoReaderApp.restartActivityStack(this);
			}
			catch (Exception ex){
			}
			return;
		}
		Window window = this.getWindow();

        // Below API 35 the status bar colour is set directly. On newer versions the layout is
        // drawn edge to edge, so colours go on both bars and the content view is padded from the
        // insets.
        if (Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //Елемент TopBar
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flag = getWindow().getDecorView().getSystemUiVisibility();
            // The light-status-bar bit is cleared first so that the theme's own text flag alone
            // decides whether the icons are dark or light.
            flag &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flag | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
        } else {
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            // Theme 0 gets light bars with dark icons; other themes keep light icons.
            if(Colors.currentTheme==0) {
                flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flag);

            findViewById(android.R.id.content).setOnApplyWindowInsetsListener(
                    (v, insets) -> {
                        // Each side is padded by its system bar inset, but the top and bottom
                        // become 0 while the fullscreen flag is set.
                        v.setPadding(insets.getSystemWindowInsetLeft(), (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom());
                        return insets;
                    });
        }
        window.getDecorView().setBackgroundColor(Color.LTGRAY);


		// This colour replaces the light gray set just above, so white_bg is the final window
		// background.
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white_bg));

		mRegisterFormView =  findViewById(R.id.register_form);
		
		BitmapDrawable bitmap = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.wave));
        
        // Tiling only on X repeats the wave image across the full width of the view.
        bitmap.setTileModeX( Shader.TileMode.REPEAT); 
        ImageView  wavesView= ((ImageView) findViewById(R.id.waves));
        wavesView.setBackgroundDrawable(bitmap);
        ImageView fishView = ((ImageView) findViewById(R.id.fish));
        fishView.setImageDrawable(getResources().getDrawable(R.drawable.fish));
		
		// The static credentials are reset so a new form starts empty even if an earlier instance
		// left values behind.
		mUser = "";
		mPassword = "";
		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mUser);
		mPasswordRegView = (EditText) findViewById(R.id.password_registration);
		mPasswordRegView.setText(mPassword);
		mPasswordRegView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's Go action, or IME_NULL from a hardware Enter key, submits the
				// form just like the button.
				if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL) {
					attemptRegistration();
					return true;
				}
				return false;
			}
		});

		Button signRegInButton = (Button) findViewById(R.id.register_in);
		// Removing the transformation method shows the button label with its own letter case
		// instead of all caps.
		signRegInButton.setTransformationMethod(null);
		signRegInButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptRegistration();
			}
		});
		// A full-screen dialog with no title and a transparent window, so only the remove_border
		// layout is visible while it is shown.
		mConnectionProgressDialog = new Dialog(this,android.R.style.Theme_Black);
		LayoutInflater inflater = LayoutInflater.from(this); 
		View dialog = inflater.inflate(R.layout.remove_border, null);
		mConnectionProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mConnectionProgressDialog.getWindow().setBackgroundDrawableResource(
				R.color.transparent);
		mConnectionProgressDialog.setContentView(dialog);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		oldConfigInt = this.getChangingConfigurations();

	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
			
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Home opens the launcher in a new task, and Back finishes this screen; both report the
		// key as handled.
		if ( keyCode == KeyEvent.KEYCODE_HOME ) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			return true;
		}
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}


	/**
	 * The alert only closes itself; the user stays on the form to try again.
	 */
	void  AlertDlgMessage( String wTitle, String wBuild ) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

		// set the message to display
		alertbox.setTitle(wTitle)
				.setMessage(wBuild)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.button_Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}});

		AlertDialog alertDlg = alertbox.create();
		alertDlg.show();
	}

	/**
	 * Pressing OK closes this screen and then runs a login with the stored credentials.
	 */
	void  DlgMessage( String wTitle, String wBuild ) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context, Colors.dialog_theme[Colors.currentTheme]);

		// set the message to display
		alertbox.setTitle(wTitle)
				.setMessage(wBuild)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.button_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								RegistrationActivity.this.finish();
								mLogTask = new UserLoginTask();
								mLogTask.execute((Void) null);
							}});

		AlertDialog alertDlg = alertbox.create();
		alertDlg.show();
	}

	public RegistrationActivity() {
		super();
	}

	/**
	 * Posts the stored credentials with getUid=1. The one-element retStatus array is filled by the
	 * request with the HTTP status.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			List<NameValuePair>msgParams = new ArrayList<>();
			msgParams.add(new NameValuePair("Email", mUser));
			msgParams.add(new NameValuePair("Passwd", mPassword));
			msgParams.add(new NameValuePair("getUid", "1"));

			int retStatus[] = new int[1];

			mAuthResult = new NetRequests().sendUrlRetStatus(null, "https://www.app.example/accounts/ClientLogin",  msgParams, retStatus );

			// Success needs both status 200 and a non-null body.
			return ((retStatus[0] == 200) && (mAuthResult != null));

		}


		@Override
		protected void onPostExecute(final Boolean theResultOK) {
			mLogTask = null;
			mConnectionProgressDialog.dismiss();
			String strErrorMsg ; 

			if (theResultOK) {
				// Only a reply containing "Auth=" counts as a login; any other successful reply is
				// shown as a wrong user or password.
				if ( mAuthResult.contains("Auth=")) { 
					String nameSpaceDefinitionNewLine = System.getProperty("line.separator");

					Map<String, Object> map = new HashMap<String, Object>();
					// The last character, the trailing newline, is dropped. Lines are split on the
					// line separator, and each line is split at its first '='. For example,
					// "Auth=abc=\nUID=7\n" gives Auth to "abc=" and UID to "7".
					String tmpStr = mAuthResult.substring(0, mAuthResult.length()-1);
					StringTokenizer stokenizer1 = new StringTokenizer(tmpStr, nameSpaceDefinitionNewLine);
					while (stokenizer1.hasMoreTokens()) {
						String tmpToken = stokenizer1.nextToken();
						StringTokenizer stokenizer2 = new StringTokenizer(tmpToken,"=");
						String aName = stokenizer2.nextToken();
						String aValue = tmpToken.substring(aName.length() + 1 );
						map.put( aName, aValue );
						Log.i("INOREADER", aName);
					}
					// Subscribe the feed chosen before logging in
					if (!InoReaderApp.dataManager.anonimSubscriptonUrl.equals("")){
						List<NameValuePair> msgParams = new ArrayList<NameValuePair>(); 
						msgParams.add(new NameValuePair("ac", "subscribe"));
						msgParams.add(new NameValuePair("s", InoReaderApp.dataManager.anonimSubscriptonUrl));
						MessageToServer.SendEditSubscriptionToServer(msgParams, "");
						InoReaderApp.dataManager.anonimSubscriptonUrl="";
					}					
					String prev_id="";
					try {
						// prev_id is the UID in this reply; it stays "" if the key is missing.
						prev_id = map.get("UID").toString();

					} catch (Exception e) {  }
					// When a different user is already signed in, that user is added to the list
					// of logged users before their fields are overwritten.
					if (InoReaderApp.dataManager.isLogged() && !InoReaderApp.dataManager.userId.equals(prev_id))
						InoReaderApp.dataManager.addLoggedUser();

					// The fields are set in order. A missing key throws on toString, which is
					// caught and logged, so every field after it keeps its old value.
					try {
						InoReaderApp.dataManager.userKey = map.get("Auth").toString();
						InoReaderApp.dataManager.userId = map.get("UID").toString();
						InoReaderApp.dataManager.userName = map.get("Username").toString();
						InoReaderApp.dataManager.userEmail = map.get("Email").toString();
						InoReaderApp.dataManager.userPictureUrl = map.get("Picture").toString();
					} catch (Exception e) {
						Log.e("INOREADER", "user data parse exception: " + e.toString());
					}

					map.clear();

					// The user data is saved before loginSuccess is set; onResume of this or any
					// later instance then finishes at once.
					InoReaderApp.dataManager.SaveUserData();
							
					InoReaderApp.dataManager.removeLogedUser();

					InoReaderApp.dataManager.loginSuccess = true;
					
					mUser = ""; 
					mEmailView.setText(mUser);
					mPassword = "";
					mPasswordRegView.setText(mPassword);
					RegistrationActivity.this.finish();
				
					return; 

				} else {
					AlertDlgMessage(getResources().getString(R.string.error_message), getResources().getString(R.string.login_user_password));
					return; 
				}
			}
			else{
				strErrorMsg = getResources().getString(R.string.login_server_connection_problem);
				// The default text is the connection-problem message, unless the body starts with
				// "Error=". Then the text after that 6-character prefix is shown.
				if ( mAuthResult != null ) {
					if  (  mAuthResult.startsWith("Error=")  )
						strErrorMsg = mAuthResult.substring(6);
				}
			}

			AlertDlgMessage(getResources().getString(R.string.error_message), strErrorMsg);

		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}

	/**
	 * Posts the email and password; any non-null reply counts as reaching the server, and
	 * onPostExecute reads its content.
	 */
	public class UserRegTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			List<NameValuePair>msgParams = new ArrayList<>();
			msgParams.add(new NameValuePair("Email", mUser));
			msgParams.add(new NameValuePair("Passwd", mPassword));
			
			mRegistrationResult = new NetRequests().sendUrl(null, "https://www.app.example/accounts/ClientRegister",  msgParams );

			return (mRegistrationResult != null);			


		}

		@Override
		protected void onPostExecute(final Boolean theResultOK) {
			mAuthTask = null;
			mConnectionProgressDialog.dismiss();


			if (theResultOK) {
				if ( mRegistrationResult.contains("Error=")) { // e.g. mRegistrationResult --> Error=BadAuthentication\n
					// Drops the 6-character "Error=" prefix and the final character. For example,
					// "Error=BadAuthentication\n" becomes "BadAuthentication".
					String tmpStr = mRegistrationResult.substring(6,mRegistrationResult.length()-1);
					AlertDlgMessage(getResources().getString(R.string.error_message),tmpStr  );
					
					mUser = ""; 
					mEmailView.setText(mUser);
					mPassword = "";
					mPasswordRegView.setText(mPassword);
					return; 
				}
				
				// Only an exact "OK" starts the login. Any other reply ends with the progress
				// dialog dismissed and no message.
				if (mRegistrationResult.equals("OK")){
                     InoReaderApp.logCompletedRegistrationEvent("Email");
					mLogTask = new UserLoginTask();
					mLogTask.execute((Void) null);
				}
				return; 
			}
			else{
				AlertDlgMessage(getResources().getString(R.string.error_message),getResources().getString(R.string.login_server_connection_problem)  );
			}


		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}

	/**
	 * This starts registration; login follows only after the server replies "OK".
	 */
	public void attemptRegistration() {
		if (mAuthTask != null) {
			return;
		}
		// Cleared so a reply from an earlier attempt cannot be read as this one's.
		mRegistrationResult = "";

		// Reset errors.
		mEmailView.setError(null);
		mPasswordRegView.setError(null);

		// Store values at the time of the login attempt.
		mUser = mEmailView.getText().toString();
		mPassword = mPasswordRegView.getText().toString();

		// The password is checked before the email. When both are empty, both show errors, but
		// focus goes to the email field.
		boolean cancel = false;
		View focusView = null;

		// Password is required.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordRegView.setError(getString(R.string.error_field_required));
			focusView = mPasswordRegView;
			cancel = true;
		}
		
		// Email is required.
		if (TextUtils.isEmpty(mUser)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		}



		if (cancel) {
			// There was an error; don't attempt registration and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// The dialog is shown before the task starts so the form cannot be used while the
			// request runs.
			mConnectionProgressDialog.show();
			mAuthTask = new UserRegTask();
			mAuthTask.execute((Void) null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("INOREADER", "RegistrationActivity onStart");
		InoReaderApp.settings.GetEnableGoogleAnalytics();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("INOREADER", "RegistrationActivity onStop");
		InoReaderApp.settings.GetEnableGoogleAnalytics();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Closes this screen when the app is exiting or a login has already succeeded, for example
		// when returning here after the login task finished it.
		if (InoReaderApp.exit_application || InoReaderApp.dataManager.loginSuccess) finish();
		// The screen view is tracked only when the analytics setting is enabled.
		if ( InoReaderApp.settings.GetEnableGoogleAnalytics() ) {
			((InoReaderApp) this.getApplication()).trackView(context,"Registration Screen");
		}
		Log.i("INOREADER", "Register activity resumed");
	}
}
