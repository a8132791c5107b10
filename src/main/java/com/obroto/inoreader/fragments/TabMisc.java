/*
 * Builds and runs a settings screen. onCreateView inflates the layout and fills each row's
 * two-part label through SetSpannedText. It sets most toggles from InoReaderApp.settings and the
 * socials toggle from the loaded user info, then makes each toggle row flip its switch on tap. The
 * browser, preload-count and offline rows instead open dialogs that write back to the settings.
 * setTheme recolours rows, separators and switches from the Colors tables indexed by
 * Colors.currentTheme; it runs at the end of onCreateView and again from onThemeChanged. The
 * offline dialog polls a "syncing.txt" flag file through the hosting SettingsActivity to enable
 * its sync button, and that button writes the flag before it starts a sync.
 */
package com.obroto.inoreader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.SettingsActivity;
import com.obroto.inoreader.components.InputFilterMinMax;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.jellytogglebutton.JellyToggleButton;
import com.obroto.inoreader.jellytogglebutton.State;
import com.obroto.inoreader.services.SyncFeedsService;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabMisc extends Fragment implements AppActionListener {
	/**
	 * The inflated layout. setTheme, disableSocials, onResume and the dialog callbacks all look up
	 * views through it, and onDestroy sets it back to null.
	 */
	View rootView;
	Context context;
	/**
	 * Text sizes in physical pixels for the first and second parts of a SetSpannedText label,
	 * computed once in onCreateView before any label is built.
	 */
	private int th_big, th_small;
	private float screenDensity;
	/**
	 * Row containers. Each row that owns a toggle flips it when tapped, and setTheme gives each
	 * row its selector colours.
	 */
	LinearLayout llSocials, llBrowser, llDisableImg, llExpandImg, llVolumeKeys, llPreloadNum, llKeyboardShortcuts, llOpenWebDirectly, llMarkConf, llScrollTracking, llStarCount, llShowBadge, llOffline;
	JellyToggleButton switchLoadImages, switchExpandImages, switchUseVolumeKey, switchKeyboardShortcuts, switchOpenWebDirectly, switchConfirmAllRead, switchScrollTracking, switchStarCount, switchShowBadge;
	JellyToggleButton switchSocials;
	/**
	 * Set to true by the offline dialog's OK button, and only when the sync interval or the
	 * notification setting really differs from the stored value. Nothing in this class sets it
	 * back to false.
	 */
	public boolean offlineSettingsChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		screenDensity = getActivity().getResources().getDisplayMetrics().density;
		// Copies the current configuration and swaps in the locale chosen in the app settings
		// before the layout is inflated, so later getString calls and the inflated views resolve
		// strings in that locale instead of the system one.
		Configuration conf = new Configuration(getResources().getConfiguration());
		conf.locale = InoReaderApp.settings.getLocale();
		getResources().updateConfiguration(conf, getResources().getDisplayMetrics());

		// The sizes are 16 and 14 scaled by density, with the cast truncating. For example,
		// density 2.0 gives 32 and 28 pixels, and density 1.5 gives 24 and 21.
		th_big = (int)(16 * screenDensity);
		th_small = (int)(14 * screenDensity);


		// attachToRoot is false because the fragment framework attaches the returned view itself.
		rootView = inflater.inflate(R.layout.fragment_misc, container, false);

		((ImageView)rootView.findViewById(R.id.preload_arrow)).setImageResource(R.drawable.alert_arrow_right);

		llSocials = (LinearLayout) rootView.findViewById(R.id.llSocials);

		llBrowser = (LinearLayout) rootView.findViewById(R.id.llBrowser);
		llDisableImg = (LinearLayout) rootView.findViewById(R.id.llLoadImages);
		llExpandImg = (LinearLayout) rootView.findViewById(R.id.llExpandImages);
		// On tablets and Kindle Fire devices the expand-images row is hidden, but its switch is
		// still found, set and themed below.
		if(InoReaderApp.isTablet || InoReaderApp.isKindleFire())
			llExpandImg.setVisibility(View.GONE);
		llShowBadge = (LinearLayout) rootView.findViewById(R.id.llShowBadge);
		llVolumeKeys = (LinearLayout) rootView.findViewById(R.id.llVolume);
		llMarkConf = (LinearLayout) rootView.findViewById(R.id.llConfirm);
		llScrollTracking = (LinearLayout) rootView.findViewById(R.id.llScrollTracking);
		llOpenWebDirectly = (LinearLayout) rootView.findViewById(R.id.llOpenWebDirectly);
		llKeyboardShortcuts = (LinearLayout) rootView.findViewById(R.id.llKeyboardShortcuts);
		llPreloadNum = (LinearLayout) rootView.findViewById(R.id.llPreload);
		llStarCount = (LinearLayout) rootView.findViewById(R.id.llStarCount);
		llOffline = (LinearLayout) rootView.findViewById(R.id.llOffline);

		// Each label is a title plus a description starting with "\n", so SetSpannedText can give
		// the description its own smaller size and secondary colour on a second line.
		SetSpannedText((TextView) rootView.findViewById(R.id.tvScrollTracking), getResources().getString(R.string.settings_scroll_tracking_1), "\n"+getResources().getString(R.string.settings_scroll_tracking_2));
		SetSpannedText((TextView) rootView.findViewById(R.id.tvOpenWebDirectly), getResources().getString(R.string.settings_open_web_directly_1), "\n"+getResources().getString(R.string.settings_open_web_directly_2));
		SetSpannedText((TextView) rootView.findViewById(R.id.tvKeyboardShortcuts), getResources().getString(R.string.settings_keyboard_shortcuts_1), "\n"+getResources().getString(R.string.settings_keyboard_shortcuts_2));
		SetSpannedText((TextView) rootView.findViewById(R.id.tvConfirmAllRead), getResources().getString(R.string.settings_confirm_mark_1), "\n"+getResources().getString(R.string.settings_confirm_mark_2));
		SetSpannedText((TextView) rootView.findViewById(R.id.tvUseVolumeKey), getResources().getString(R.string.settings_volume_key_1), "\n"+getResources().getString(R.string.settings_volume_key_2));
		// The second line of the preload row shows the current count. onResume rebuilds this same
		// label so that it changes after the preload dialog saves.
		SetSpannedText((TextView) rootView.findViewById(R.id.tvPreloadCount), getResources().getString(R.string.settings_preloaded_1), "\n"+InoReaderApp.settings.GetNumberOfArticlesToPreload());
		((TextView)rootView.findViewById(R.id.tvUseBrowser)).setText(getResources().getString(R.string.txt_browser));
		((TextView)rootView.findViewById(R.id.tvUseBrowserValue)).setText(getBrowserName());
		SetSpannedText((TextView)rootView.findViewById(R.id.tvLoadImages), getResources().getString(R.string.settings_load_images), "\n" + getResources().getString(R.string.settings_load_images_2));
		SetSpannedText(((TextView)rootView.findViewById(R.id.tvExpandImages)), getResources().getString(R.string.settings_expand_images), "\n" + getResources().getString(R.string.settings_expand_images_2));
		SetSpannedText((TextView)rootView.findViewById(R.id.tvShowBadge), getResources().getString(R.string.settings_show_badge), "\n" + getResources().getString(R.string.settings_show_badge_2) + " " + getResources().getString(R.string.settings_show_badge_3));
		SetSpannedText(((TextView)rootView.findViewById(R.id.tvSocials)), getResources().getString(R.string.settings_socials_1), "\n"+getResources().getString(R.string.settings_socials_2));
		SetSpannedText(((TextView)rootView.findViewById(R.id.tvStarCount)), getResources().getString(R.string.settings_star_count), "\n"+getResources().getString(R.string.settings_star_count_2));
		// An empty second part means SetSpannedText applies only the size span here, and setTheme
		// sets this row's text colour.
		SetSpannedText(((TextView)rootView.findViewById(R.id.tvOffline)), getResources().getString(R.string.offline_settings_title), "");

		// setCheckedImmediately gives each switch its stored state without animation while the
		// screen is built.
		switchScrollTracking = (JellyToggleButton) rootView.findViewById(R.id.cbScrollTracking);
		switchScrollTracking.setCheckedImmediately(InoReaderApp.settings.GetMarkOnScroll());
		switchOpenWebDirectly = (JellyToggleButton) rootView.findViewById(R.id.cbOpenWebDirectly);
		switchOpenWebDirectly.setCheckedImmediately(InoReaderApp.settings.GetOpenWebDirectly());
		switchKeyboardShortcuts = (JellyToggleButton) rootView.findViewById(R.id.cbKeyboardShortcuts);
		switchKeyboardShortcuts.setCheckedImmediately(InoReaderApp.settings.GetKeyboardShortcuts());
		switchConfirmAllRead = (JellyToggleButton) rootView.findViewById(R.id.cbConfirmAllRead);
		switchConfirmAllRead.setCheckedImmediately(InoReaderApp.settings.GetConfirmMarkAllRead());
		switchUseVolumeKey = (JellyToggleButton) rootView.findViewById(R.id.cbUseVolumeKey);
		switchUseVolumeKey.setCheckedImmediately(InoReaderApp.settings.GetVolumeKeyNavigation());
		switchLoadImages = (JellyToggleButton) rootView.findViewById(R.id.cbLoadImages);
		// Checked here means image loading is disabled, because the switch takes
		// isDisableLoadingImages directly.
		switchLoadImages.setCheckedImmediately(InoReaderApp.settings.isDisableLoadingImages());
		switchExpandImages = (JellyToggleButton) rootView.findViewById(R.id.cbExpandImages);
		switchExpandImages.setCheckedImmediately(InoReaderApp.settings.isExpandImages());
		switchShowBadge = (JellyToggleButton) rootView.findViewById(R.id.cbShowBadge);
		switchShowBadge.setCheckedImmediately(InoReaderApp.settings.GetShowBadgeCount());
		switchStarCount = (JellyToggleButton) rootView.findViewById(R.id.cbStarCount);
		// Checked here means the star count is hidden, because the switch takes isStarCountHidden.
		switchStarCount.setCheckedImmediately(InoReaderApp.settings.isStarCountHidden());
		switchSocials = (JellyToggleButton) rootView.findViewById(R.id.cbSocials);
		// userInfo.disableSocial is a numeric string, and "0" means socials are on, so the switch
		// is checked. For example, "1" parses to 1, which is not 0, so the switch is unchecked. If
		// userInfo is not loaded or the string is empty, the switch keeps its layout default.
		if(InoReaderApp.dataManager.userInfo != null) {
			if (!InoReaderApp.dataManager.userInfo.disableSocial.equals(""))
				switchSocials.setCheckedImmediately(Integer.valueOf(InoReaderApp.dataManager.userInfo.disableSocial) == 0);
		}
		// The listener is attached after the initial state is set above, so that setup call runs
		// before any listener exists.
		switchSocials.setOnStateChangeListener(new JellyToggleButton.OnStateChangeListener() {
			@Override
			public void onStateChange(float v, State state, JellyToggleButton jellyToggleButton) {
				// The update is sent only when the reported value is exactly 0 or 1, so the
				// in-between values the switch reports as it moves do not each trigger a server
				// message.
				if(v==0f || v==1f)
					disableSocials();
			}
		});

		((ImageView)rootView.findViewById(R.id.alert_arrow1)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
		((ImageView)rootView.findViewById(R.id.alert_arrow2)).setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);

		// Tapping anywhere on the row flips its switch with animation through setChecked. The rows
		// below follow the same pattern.
		llDisableImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchLoadImages.setChecked(!switchLoadImages.isChecked());
			}
		});
		llExpandImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchExpandImages.setChecked(!switchExpandImages.isChecked());
			}
		});
		llShowBadge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchShowBadge.setChecked(!switchShowBadge.isChecked());
			}
		});

		llBrowser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog style is picked from Colors.dialog_theme by the current theme index,
				// so the dialog matches the screen.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
                builder1.setTitle(getString(R.string.txt_browser));
				View alertView = getActivity().getLayoutInflater().inflate(R.layout.use_browser_view, null);
				alertView.findViewById(R.id.line1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				alertView.findViewById(R.id.line2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
				final RadioButton rb_internal = (RadioButton) alertView.findViewById(R.id.br_internal);
				final RadioButton rb_chrometabs = (RadioButton) alertView.findViewById(R.id.br_chrometabs);
                final RadioButton rb_externel = (RadioButton) alertView.findViewById(R.id.br_external);
                final RadioGroup browsers_group = (RadioGroup) alertView.findViewById(R.id.browsers_group);
				rb_internal.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				rb_chrometabs.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                rb_externel.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                // When Chrome tabs are not available, both the option and the separator above it
                // are hidden, so the list shows no empty gap.
                if(!InoReaderApp.isChromeTabsAvailable()) {
                    rb_chrometabs.setVisibility(View.GONE);
					alertView.findViewById(R.id.line2).setVisibility(View.GONE);
				}
                builder1.setView(alertView);

				// 1 = Chrome tabs, 2 = external browser, anything else = internal
				int usedBrowser = InoReaderApp.settings.GetUsedBrowser();
				switch(usedBrowser)
				{
					case 1:
						rb_chrometabs.setChecked(true);
						break;
                    case 2:
                        rb_externel.setChecked(true);
                        break;
                    default:
						rb_internal.setChecked(true);
						break;
				}

				// The dialog cannot be cancelled by other means, so it closes only through OK or
				// Cancel. Cancel leaves the stored browser code untouched.
				builder1.setCancelable(false)
						.setPositiveButton(getString(R.string.button_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The radio state is read only when OK is pressed. The
										// stored code becomes 1 for Chrome tabs, 2 for external
										// and 0 otherwise, and both row labels are then rebuilt
										// from the new code through getBrowserName.
										if (rb_chrometabs.isChecked())
											InoReaderApp.settings.SetUsedBrowser(1);
										else if(rb_externel.isChecked())
                                            InoReaderApp.settings.SetUsedBrowser(2);
										else
                                            InoReaderApp.settings.SetUsedBrowser(0);
										((TextView)rootView.findViewById(R.id.tvUseBrowser)).setText(getResources().getString(R.string.txt_browser));
										((TextView)rootView.findViewById(R.id.tvUseBrowserValue)).setText(getBrowserName());
                                        browsers_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                            }
                                        });
										// onResume is called directly, not by the framework. It
										// runs super.onResume, the analytics tracking and the
										// preload-label refresh again.
										onResume();
									}
								})
						.setNegativeButton(getString(R.string.button_Cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								});
				AlertDialog alert = builder1.create();
				alert.show();
			}
		});

		llVolumeKeys.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchUseVolumeKey.setChecked(!switchUseVolumeKey.isChecked());
			}
		});

		llMarkConf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchConfirmAllRead.setChecked(!switchConfirmAllRead.isChecked());
			}
		});
		llStarCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchStarCount.setChecked(!switchStarCount.isChecked());
			}
		});
		llSocials.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchSocials.setChecked(!switchSocials.isChecked());
			}
		});
		llScrollTracking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchScrollTracking.setChecked(!switchScrollTracking.isChecked());
			}
		});
		llOpenWebDirectly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchOpenWebDirectly.setChecked(!switchOpenWebDirectly.isChecked());
			}
		});
		llKeyboardShortcuts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switchKeyboardShortcuts.setChecked(!switchKeyboardShortcuts.isChecked());
			}
		});

		llPreloadNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				builder1.setTitle(getString(R.string.settings_preloaded_1));
				builder1.setMessage(getString(R.string.settings_preloaded_2));

				// A numeric field, prefilled with the stored count, with an InputFilterMinMax
				// built from the bounds "1" and "100".
				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setText(InoReaderApp.settings.GetNumberOfArticlesToPreload() + "");
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilterMinMax("1", "100");
				input.setFilters(filterArray);
				builder1.setView(input);

				builder1.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						String txt = input.getText().toString();
						int num = InoReaderApp.settings.GetNumberOfArticlesToPreload();
						// A stored count of 1 is raised to 2, which matters only when the field is
						// left empty. Traces: stored 1 with an empty field gives num 2, which is
						// saved, and the toast says 2. Typing "40" saves 40. Typing "1" gives num
						// 1, which is not saved, and the toast still shows 2.
						if(num == 1)
							num = 2;
						if(txt.length() > 0)
							num = Integer.parseInt(txt);
						// Only counts of 2 or more are written to the settings. The toast below
						// shows the larger of num and 2.
						if(num >= 2)
							InoReaderApp.settings.SetNumberOfArticlesToPreload(num);
						InoToast.show(getActivity(), getString(R.string.settings_preloaded_3) + ": " + (num < 2 ? 2 : num) + "", Colors.TEXT_COLOR_POPUP[Colors.currentTheme], Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
						// Calls onResume to rebuild the preload label with the value just saved.
						onResume();
					}
				});

				builder1.setNegativeButton(getResources().getString(R.string.button_Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});

				builder1.show();
			}
		});

		llOffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new offline-settings view is inflated on every tap, and all of its widgets are
				// set up below before being handed to a fresh dialog.
				View offlineSettings = getActivity().getLayoutInflater().inflate(R.layout.layout_offline_settings, null);
				RelativeLayout rl_sync_interval = (RelativeLayout)offlineSettings.findViewById(R.id.rl_sync_interval);
				TextView tv_sync_interval = (TextView)offlineSettings.findViewById(R.id.txt_sync_interval);
				tv_sync_interval.setText(getResources().getString(R.string.text_download_interval) + " (" + getResources().getString(R.string.text_minutes) + ")");
				tv_sync_interval.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				final TextView tv_sync_interval_value = (TextView)offlineSettings.findViewById(R.id.txt_sync_interval_value);
				tv_sync_interval_value.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				ImageView sync_interval_image = (ImageView)offlineSettings.findViewById(R.id.image_sync_interval);
				sync_interval_image.setImageResource(R.drawable.ic_history_black_24dp);
				sync_interval_image.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

				// The seek bar covers intervals of 15 to 60 minutes
				final SeekBar sb_sync_interval = (SeekBar)offlineSettings.findViewById(R.id.sb_sync_interval);
				// Progress on the seek bar is minutes minus 15, so a max of 45 maps the bar onto
				// 15 to 60 minutes.
				sb_sync_interval.setMax(45);
				// Negative offsets are floored at 0, and SeekBar clamps values above its max. For
				// example, 30 minutes gives progress 15, 10 minutes gives 0 (shown as 15), and 90
				// minutes gives 45 (shown as 60).
				sb_sync_interval.setProgress(InoReaderApp.settings.GetSyncInterval() - 15 < 0 ? 0 : InoReaderApp.settings.GetSyncInterval() - 15);
				sb_sync_interval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						// Adds the offset back, so the label always shows minutes rather than raw
						// progress.
						tv_sync_interval_value.setText(String.format("%d", i + 15));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// The label is filled here because setProgress above ran before the listener was
				// attached, so the listener did not fill it.
				tv_sync_interval_value.setText(String.format("%d", sb_sync_interval.getProgress() + 15));

				final LinearLayout llNotify = (LinearLayout)offlineSettings.findViewById(R.id.llNotify);
				final Button forceSync = (Button)offlineSettings.findViewById(R.id.force_sync);
				forceSync.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
				forceSync.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
				SetSpannedText(((TextView)offlineSettings.findViewById(R.id.tvNotify)), getResources().getString(R.string.settings_notifications_1), "\n" + getResources().getString(R.string.settings_notifications_2));
				final JellyToggleButton switchNotify = (JellyToggleButton)offlineSettings.findViewById(R.id.cbNotify);
				switchNotify.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
				switchNotify.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
				switchNotify.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
				switchNotify.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
				switchNotify.setCheckedImmediately(InoReaderApp.settings.GetShowNotify(), false);

				LinearLayout rl_offline = (LinearLayout)offlineSettings.findViewById(R.id.llOfflineSettings);
				rl_offline.setBackgroundColor(Colors.SUBSECTION_TITLE_BACKGROUND_COLOR[Colors.currentTheme]);
				ImageView image_info = (ImageView)offlineSettings.findViewById(R.id.image_info);
				image_info.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
				TextView tv_offline_settings = (TextView)offlineSettings.findViewById(R.id.txt_offline_settings);
				// offline_settings_1 is used as a format string and receives the localized name of
				// the make-offline menu item.
				tv_offline_settings.setText(String.format(getResources().getString(R.string.offline_settings_1), getResources().getString(R.string.menu_item_make_offline)) + " " + getResources().getString(R.string.offline_settings_2));
				tv_offline_settings.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

				// The button starts disabled until the first poll below decides its state.
				forceSync.setEnabled(false);

				// Poll the syncing flag file and update the sync button state
				Timer timer = new Timer();
				// The task runs on the Timer's own thread, first at once and then every 100 ms, so
				// all view updates are moved onto the UI thread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// getActivity is null once the fragment is detached. It is checked on the
						// timer thread and again on the UI thread, because detachment can happen
						// between the two.
						if(getActivity() == null)
							return;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (getActivity() == null)
									return;

								// The cast requires the host activity to be SettingsActivity. An
								// empty file enables the button. Otherwise the file is parsed, and
								// a parse failure is logged and leaves -1. Any value below 1
								// enables the button with the normal label, and 1 or more disables
								// it with the syncing label. For example, the "1" written by the
								// sync button disables it.
								if (((SettingsActivity) getActivity()).readFromFile("syncing.txt").length() > 0) {

									int iSyncing = -1;
									try {
										iSyncing = Integer.parseInt(((SettingsActivity) getActivity()).readFromFile("syncing.txt"));
									} catch (Exception e) {
										Log.e("INOREADER", "Integer.parseInt exception: " + e.toString());
									}

									if (iSyncing < 1) {
										forceSync.setEnabled(true);
										forceSync.setText(getResources().getString(R.string.settings_button_sync));
									} else {
										forceSync.setEnabled(false);
										forceSync.setText(getResources().getString(R.string.settings_button_sync2));
									}
								} else {
									forceSync.setEnabled(true);
									forceSync.setText(getResources().getString(R.string.settings_button_sync));
								}
							}
						});
					}
				}, 0, 100);

				// Writing "1" to the flag file before starting the sync lets the next poll, within
				// about 100 ms, disable this button.
				forceSync.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INOREADER", "Force syncing ...");
						((SettingsActivity) getActivity()).writeToFile("1", "syncing.txt");
						// Below API level N_MR1 the sync service is started directly; on N_MR1 and
						// above the sync goes through InoReaderApp.startSyncFeedsJobService.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
							getActivity().startService(new Intent(getActivity().getApplicationContext(), SyncFeedsService.class));
						}
						else {
							InoReaderApp.startSyncFeedsJobService();
						}
					}
				});

				llNotify.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						switchNotify.setChecked(!switchNotify.isChecked());
					}
				});

				// There is no Cancel button. Closing the dialog any way other than OK stores
				// nothing.
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), Colors.dialog_theme[Colors.currentTheme]);
				builder1.setView(offlineSettings);

				builder1.setPositiveButton(getResources().getString(R.string.button_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Each setting is written, with true as the second argument, only when the
						// dialog value differs from the stored one. For example, progress 15
						// against a stored 30 minutes saves nothing and leaves
						// offlineSettingsChanged as it was.
						if(sb_sync_interval.getProgress() + 15 != InoReaderApp.settings.GetSyncInterval())
						{
							InoReaderApp.settings.SetSyncInterval(sb_sync_interval.getProgress() + 15, true);
							offlineSettingsChanged = true;
						}
						if(switchNotify.isChecked() != InoReaderApp.settings.GetShowNotify())
						{
							InoReaderApp.settings.SetShowNotify(switchNotify.isChecked(), true);
							offlineSettingsChanged = true;
						}
					}
				});

				AlertDialog alert = builder1.create();
				// The dim flag is added to the window before show, and its strength is set after
				// show below.
				alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				alert.show();
				// The window attributes are changed after show: the current attributes are copied,
				// both dimensions are set to wrap the content, and the dim amount is set to 0.5.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = alert.getWindow();
				lp.copyFrom(window.getAttributes());
				lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				lp.dimAmount = 0.5f;
				window.setAttributes(lp);
			}
		});

		setTheme();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the references to the inflated view and the activity context once the fragment is
		// destroyed.
		rootView = null;
		context = null;
	}

	/**
	 * Sends the socials switch state to the server and stores it locally. It does nothing while
	 * userInfo is not loaded.
	 */
	public void disableSocials()
	{
		if (InoReaderApp.dataManager.userInfo == null)
			return;
		// Checked becomes "0" and unchecked becomes "1", the same mapping onCreateView uses to
		// read the value. The switch is found again through rootView rather than through the
		// field.
		InoReaderApp.dataManager.userInfo.disableSocial = ((JellyToggleButton)rootView.findViewById(R.id.cbSocials)).isChecked() ? "0" : "1";
		List<NameValuePair> params = new ArrayList<>();
		// The server receives a single "disableSocial" parameter holding that string.
		params.add(new NameValuePair("disableSocial", InoReaderApp.dataManager.userInfo.disableSocial));
		MessageToServer.SendEnableSocials(params);
		// The database write of the updated userInfo runs on a new thread, so it does not block
		// the thread that called this method.
		new Thread(new Runnable() {
			@Override
			public void run() {
				InoReaderApp.db.setUserInfo(InoReaderApp.dataManager.userInfo);
			}
		}).start();
	}

	/**
	 * Needs onCreateView to have assigned every row and switch field first, because it reads them
	 * all. All colours come from arrays indexed by Colors.currentTheme, so running it again after
	 * that index changes recolours the screen.
	 */
	public void setTheme() {
		rootView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		((ImageView)rootView.findViewById(R.id.preload_arrow)).setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
		// Each row gets a selector built from SELECTOR_COLOR and the content background colour of
		// the current theme.
		Colors.setColorSelector(llBrowser, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llDisableImg, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llExpandImg, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llVolumeKeys, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llMarkConf, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llScrollTracking, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llOpenWebDirectly, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llKeyboardShortcuts, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llPreloadNum, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llSocials, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llStarCount, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
		Colors.setColorSelector(llOffline, Colors.SELECTOR_COLOR[Colors.currentTheme], Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

		// The twelve separators, line_1 to line_12, all take the same separator colour.
		rootView.findViewById(R.id.line_1).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_2).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_3).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_4).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_5).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_6).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_7).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_8).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_9).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_10).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_11).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
		rootView.findViewById(R.id.line_12).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

		((TextView)rootView.findViewById(R.id.tvUseBrowser)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
		((TextView)rootView.findViewById(R.id.tvUseBrowserValue)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((TextView)rootView.findViewById(R.id.tvOffline)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

		// For every switch, the left side takes the OFF track and thumb colours and the right side
		// takes the ON colours. The offline dialog uses the same mapping for its notification
		// switch.
		switchScrollTracking.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchScrollTracking.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchScrollTracking.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchScrollTracking.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchOpenWebDirectly.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchOpenWebDirectly.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchOpenWebDirectly.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchOpenWebDirectly.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchKeyboardShortcuts.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchKeyboardShortcuts.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchKeyboardShortcuts.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchKeyboardShortcuts.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchConfirmAllRead.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchConfirmAllRead.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchConfirmAllRead.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchConfirmAllRead.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchUseVolumeKey.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchUseVolumeKey.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchUseVolumeKey.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchUseVolumeKey.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchLoadImages.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchLoadImages.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchLoadImages.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchLoadImages.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchExpandImages.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchExpandImages.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchExpandImages.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchExpandImages.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchShowBadge.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchShowBadge.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchShowBadge.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchShowBadge.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchStarCount.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchStarCount.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchStarCount.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchStarCount.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);
		switchSocials.setLeftBackgroundColor(Colors.SWITCH_LINE_OFF_COLOR[Colors.currentTheme]);
		switchSocials.setRightBackgroundColor(Colors.SWITCH_LINE_ON_COLOR[Colors.currentTheme]);
		switchSocials.setLeftThumbColor(Colors.SWITCH_BALL_OFF_COLOR[Colors.currentTheme]);
		switchSocials.setRightThumbColor(Colors.SWITCH_BALL_ON_COLOR[Colors.currentTheme]);

		((ImageView)rootView.findViewById(R.id.alert_arrow1)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
		((ImageView)rootView.findViewById(R.id.alert_arrow2)).setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The view is tracked only when analytics are turned on in the settings. The application
		// object is cast to InoReaderApp to reach trackView.
		if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
			InoReaderApp application = (InoReaderApp) getActivity().getApplication();
			application.trackView(context, "Settings Others Screen");
		}

		// Rebuilds the preload label from the stored count, so a value saved in the preload dialog
		// appears once that dialog calls this method.
		SetSpannedText((TextView) rootView.findViewById(R.id.tvPreloadCount), getResources().getString(R.string.settings_preloaded_1), "\n"+InoReaderApp.settings.GetNumberOfArticlesToPreload());
	}

	@Override
	public void onActionBarTap() {

	}

	@Override
	public void onThemeChanged() {
		// Reapplies all colours from the new Colors.currentTheme index to the existing views.
		setTheme();
	}

	/**
	 * Joins text1 and text2 into one string and styles each range separately. For example,
	 * "Preload" plus "\n10" gives a size-th_big range over 0 to 7 and a size-th_small range over 7
	 * to 10.
	 */
	void SetSpannedText(TextView tv, String text1, String text2)
	{
		SpannableString ss= new SpannableString(text1+text2);
		// Span sizes are in pixels, which is why th_big and th_small were scaled by density.
		ss.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, th_big, null, null), 0, text1.length(), 0);
		// When text2 is empty, neither colour span is added, so the TextView keeps its own text
		// colour, as tvOffline does through setTheme.
		if(text2.length() > 0) {
			ss.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, th_small, null, null), text1.length(), text1.length() + text2.length(), 0);
			// The title range takes the main text colour and the description range takes the
			// secondary colour, both read at call time from the current theme.
			ss.setSpan(new ForegroundColorSpan(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]), 0, text1.length(), 0);
			ss.setSpan(new ForegroundColorSpan(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]), text1.length(), text1.length() + text2.length(), 0);
		}
		tv.setText(ss);
	}

	/**
	 * Maps the stored browser code to the label shown under the browser row. Code 1 returns the
	 * fixed string "Chrome tab", code 2 the external string resource, and any other code the
	 * internal string resource.
	 */
	String getBrowserName()
	{
		String ret = "";
		int usedBrowser = InoReaderApp.settings.GetUsedBrowser();
		switch (usedBrowser)
		{
			case 1:
				ret = "Chrome tab";
				break;
            case 2:
                ret = getResources().getString(R.string.txt_external);
				break;
			default:
				ret = getResources().getString(R.string.txt_internal);
				break;
		}
		return ret;
	}
}
