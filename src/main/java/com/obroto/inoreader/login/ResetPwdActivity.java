/*
 * Shows a password-reset form that takes an e-mail address, posts it to the account service on a
 * background thread, and reports the outcome on the UI thread. onCreate applies the saved language
 * and theme colours to the window and views, then wires both the keyboard action and the reset
 * button to resetPass. resetPass checks the field, sends the request, and either reveals the
 * instructions text on HTTP 200 or shows an error dialog through AlertDlgMessage. The static
 * fields mUser, mResetPass and context are shared between the worker thread, the UI callbacks and
 * the dialog builder.
 */
package com.obroto.inoreader.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

public class ResetPwdActivity extends AppCompatActivity {

	public View mLoginFormView;
	private EditText mUserView;
	private TextView instructions;
	/**
	 * Raw response of the last reset request, written by the worker thread and read afterwards on
	 * the UI thread, which tests it for null before use.
	 */
	public static String mResetPass = "";
	/**
	 * Text of the e-mail field; cleared in onCreate and captured in resetPass before the worker
	 * thread reads it for the request body.
	 */
	public static String mUser = "";
	/**
	 * Set to this activity in onCreate and used by AlertDlgMessage and by the analytics call in
	 * onResume.
	 */
	public static Context context;
	public static int oldConfigInt;

	@Override
	protected void attachBaseContext(Context newBase) {
		// A non-empty language setting wraps the base context so resources resolve in that
		// language; an empty setting keeps the system locale.
		if (InoReaderApp.settings.GetLanguage().length() > 0) {
			super.attachBaseContext(InoContextWrapper.wrap(newBase, InoReaderApp.settings.GetLanguage()));
		} else
			super.attachBaseContext(newBase);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.e("INOREADER", "... LOGIN RECREATE ...");

		// Copies the current configuration, swaps in the app locale and applies it before the
		// layout is inflated, so strings loaded by setContentView use that locale.
		Configuration configuration = new Configuration(getResources().getConfiguration());
		configuration.locale = InoReaderApp.settings.getLocale();
		getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

		// Passing null instead of savedInstanceState keeps the framework from restoring view
		// state; a recreation is handled just below instead.
		super.onCreate(null);
		setContentView(R.layout.activity_resetpwd);

		// Restored from saved state: restart the activity stack instead
		if (savedInstanceState != null) {
			try {
				// Exceptions from the restart are swallowed, and the method returns before any
				// view setup, so none of the fields below are set on this path.
				InoReaderApp.restartActivityStack(this);
			} catch (Exception ignored) {
			}
			return;
		}

		Window window = getWindow();
		// Below API 35 the status bar colour is set directly, and the light-status flag is cleared
		// so the theme's STATUSBAR_TEXT_COLOR value alone decides it.
		if (Build.VERSION.SDK_INT < 35) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
			int flags = getWindow().getDecorView().getSystemUiVisibility();
			flags = flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
		} else {
			// On API 35 and later the window draws edge to edge; theme 0 gets light status and
			// navigation bar flags, while other themes colour the navigation bar and keep only the
			// layout flags.
			getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
			int flags;
			if (Colors.currentTheme == 0) {
				WindowInsetsController controller = getWindow().getInsetsController();
				if (controller != null) {
					controller.setSystemBarsAppearance(0, 0);
				}
				flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
			else {
				getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
				flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			}
			getWindow().getDecorView().setSystemUiVisibility(flags);

			// Pads the content by the system window insets so it stays clear of the bars; when the
			// fullscreen flag is set, top and bottom padding become 0, while left and right always
			// follow the insets.
			findViewById(R.id.rl_content).setOnApplyWindowInsetsListener((view, insets) -> {
				int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
				between_SDK35_and_MIN_SDK:
				{
					view.setPadding( insets.getSystemWindowInsetLeft()
							, (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetTop()
							, insets.getSystemWindowInsetRight(),
							(systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : insets.getSystemWindowInsetBottom());
				}
				return insets;
			});
		}

		window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
		// Sets the decor view's flags to the theme's status bar text value alone, overwriting the
		// combination set in the branch above.
		getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);

		if (InoReaderApp.isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			// only portrait for phones
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mLoginFormView = findViewById(R.id.login_form);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLoginFormView.getLayoutParams();
		// Adds the navigation bar height to the form's bottom margin so the form sits above that
		// bar.
		params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + InoReaderApp.getNavigationBarHeight(this));
		mLoginFormView.setLayoutParams(params);

		ImageView imgLogo = (ImageView) findViewById(R.id.img_logo);
		// These views use the theme-0 entries of the colour tables regardless of
		// Colors.currentTheme.
		imgLogo.setColorFilter(Colors.BUTTON_TEXT_COLOR[0]);

		instructions = (TextView) findViewById(R.id.instructions);
		instructions.setTextColor(Colors.TOAST_COLOR_GREEN[0]);
		// The instructions stay hidden until a reset request returns HTTP 200.
		instructions.setVisibility(View.GONE);

		mUser = "";

		context = this;

		TextView tvReset = (TextView) findViewById(R.id.tv_forgot);
		tvReset.setTextColor(Colors.BUTTON_TEXT_COLOR[0]);
		TextView tvSubReset = (TextView) findViewById(R.id.tv_subtext);
		tvSubReset.setTextColor(Colors.withAlpha(Colors.BUTTON_TEXT_COLOR[0], 0.75f));


		mUserView = (EditText) findViewById(R.id.user);
		mUserView.setTextColor(Colors.BUTTON_TEXT_COLOR[0]);
		mUserView.setHintTextColor(Colors.withAlpha(Colors.BUTTON_TEXT_COLOR[0], 0.75f));

		// mUser was just cleared, so the field always starts empty.
		mUserView.setText(mUser);
		mUserView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
 				Log.i("INOREADER", "reset pwd action: " + id);
 				// IME_ACTION_GO and IME_NULL, which is what a hardware Enter key reports, both
 				// start the reset; any other action falls through to default handling.
 				if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL) {
					resetPass();
					return true;
				}
				return false;
			}
		});

		Button mResetPassButton = (Button) findViewById(R.id.reset_button);
		GradientDrawable shape =  new GradientDrawable();
		shape.setColor(Colors.CONTENT_ACTIVE_COLOR[0]);
		// Rounded button background with a 5 dp corner radius, converted to pixels.
		shape.setCornerRadius(UIutils.dp2px(5));
		mResetPassButton.setBackground(shape);
		mResetPassButton.setTextColor(Colors.BUTTON_TEXT_COLOR[0]);
		mResetPassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
						resetPass();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stores which configuration changes caused this destruction in a static field, so the
		// value outlives the instance.
		oldConfigInt = getChangingConfigurations();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Home key is consumed and replaced by an explicit launch of the home screen in a new
		// task.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(home);
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key release, finishing with both transition animations set to 0 so
		// the screen closes without animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		else {
			return super.onKeyUp(keyCode, event);
		}
	}

	private void resetPass() {

		// Clears any earlier error before checking again.
		mUserView.setError(null);

		boolean cancel = false;
		View focusView = null;

		// The e-mail field must not be empty
		mUser = mUserView.getText().toString();
		// Only null or zero-length text is rejected; any other text, including spaces, is sent as
		// is.
		if (TextUtils.isEmpty(mUser)) {
			mUserView.setError(getString(R.string.error_field_required));
			focusView = mUserView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; focus the form field with the error.
			focusView.requestFocus();
		} else {
			// Send the reset request on a background thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The single-element array lets sendUrlRetStatus return the HTTP status
					// alongside the body, and lets the inner UI runnable read it.
					int httpStatus[] = new int[1];
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
					postData.add(new NameValuePair("Email", mUser));
					NetRequests req = new NetRequests();
					mResetPass = req.sendUrlRetStatus(null, "https://www.newsapp.example/accounts/ForgotPassword", postData, httpStatus);
					Log.i("INOREADER", "RESET PASSWORD THREAD: [" + httpStatus[0] + "]" + mResetPass);
					runOnUiThread(new Runnable() {
						public void run() {
							// Hide the keyboard
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(mUserView.getWindowToken(), 0);
							// Only status 200 counts as success; any other status shows an error
							// dialog.
							if (httpStatus[0] == 200) {
								instructions.setVisibility(View.VISIBLE);
							}
							else {
								String sMessage = getResources().getString(R.string.login_server_connection_problem);
								// "Error=" is 6 characters, so substring(6) keeps what follows,
								// e.g. "Error=Unknown user" shows "Unknown user"; otherwise the
								// generic connection message is shown.
								if (mResetPass != null && mResetPass.startsWith("Error=")) {
									// the server's error text follows the "Error=" prefix
									sMessage = mResetPass.substring(6);
								}
								AlertDlgMessage(getResources().getString(R.string.error_message), sMessage);
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("INOREADER", "ResetPwdActivity onStart");
		InoReaderApp.settings.GetEnableGoogleAnalytics();
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.v("INOREADER", "ResetPwdActivity onStop");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("INOREADER", "ResetPwdActivity resumed");
		// The screen view is tracked only when analytics are enabled in the settings.
		boolean enableAnalytics = InoReaderApp.settings.GetEnableGoogleAnalytics();
		if(enableAnalytics) {
			((InoReaderApp) getApplication()).trackView(context,"Password Screen");
		}
	}

	/**
	 * Builds a non-cancelable alert in the current theme's dialog style with one Cancel button
	 * that dismisses it; any exception while building or showing is swallowed, and then no dialog
	 * appears.
	 */
	void AlertDlgMessage(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context,Colors.dialog_theme[Colors.currentTheme]);
			builder.setTitle(title)
					.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setNegativeButton(getResources().getString(R.string.button_Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ignored) {
		}
	}


}
