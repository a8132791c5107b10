/*
 * Static helpers for Android views: dp and pixel conversion, two-style text, margins, height
 * animations, keyboard control, drawable builders, and a shared progress overlay. The overlay is
 * found by the fixed Long tag -10001 among the direct children of a given container or of the
 * window's root view. showProgress creates or reuses it and counts callers in the progress bar's
 * Integer tag. hideProgress lowers that count and fades the overlay out only when it reaches zero,
 * so each show must be paired with a hide on the same container. Unit conversions read display
 * metrics from the application-wide context, so they need no view.
 */
package com.obroto.inoreader.utils;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;

import java.util.concurrent.Callable;

public class UIutils {
	/**
	 * Scales by densityDpi/160 and truncates, e.g. 8dp at 320dpi gives 8*2 = 16px.
	 */
	public static int DpToPx(float dp){
		return (int) (dp * (InoReaderApp.context.getResources().getDisplayMetrics().densityDpi / 160f));
	}
	/**
	 * Inverse of DpToPx with truncation, e.g. 15px at 320dpi gives 7 (7.5 cut down).
	 */
	public static int PxToDp(float px){
		return (int) (px / (InoReaderApp.context.getResources().getDisplayMetrics().densityDpi / 160f));
	}
	/**
	 * Uses the platform dip conversion and truncates the result toward zero, like DpToPx.
	 */
	public static int ToPx(float dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, InoReaderApp.context.getResources().getDisplayMetrics());
	}
	/**
	 * The +0.5 rounds instead of truncating, e.g. 3dp at density 1.5 is 4.5+0.5 = 5px, where a
	 * plain cast would also give 4.
	 */
	public static int dp2px(float dp)
	{
		return (int) (dp * InoReaderApp.context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * The bold span with size ts1 always covers s1. The normal span with size ts2 and both colour
	 * spans are set only when s2 is non-empty, so with an empty s2 the text keeps the view's own
	 * colour.
	 */
	public static void SetSpannedText(TextView tv, String s1, String s2, int ts1, int  ts2, int c1, int c2){
		SpannableString ss1=  new SpannableString(s1 + s2);
		ss1.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, ts1, null, null), 0, s1.length(), 0); // set size
		if (s2.length() > 0) { // second part
			ss1.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, ts2, null, null), s1.length(), s1.length() + s2.length(), 0);
			ss1.setSpan(new ForegroundColorSpan(c1), 0, s1.length(), 0); // set color
			ss1.setSpan(new ForegroundColorSpan(c2), s1.length(), s1.length() + s2.length(), 0); // set color
		}
		tv.setText(ss1);
	}

	public static void setMargins (View v, int l, int t, int r, int b) {
		// Does nothing when the view has no layout params or they carry no margins; requestLayout
		// is needed for the new margins to take effect.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams)v.getLayoutParams()).setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	/**
	 * Estimates pixels scrolled by assuming every row is as tall as the first visible child, e.g.
	 * position 3, height 100 and top -40 give 40+300 = 340. An empty list gives 0.
	 */
	public static int listViewScrollOffset(ListView listView)
	{
		View v = listView.getChildAt(0);
		return (v == null) ? 0 : -v.getTop() + listView.getFirstVisiblePosition() * v.getHeight();
	}
	
	/* ***************************************************************************
	 * animate expanding view
	 */
	public static void expandToHeight(final View v, final int targetHeight) {
		// Starts at 1px and grows linearly with interpolated time, so the view is visible from the
		// first frame.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height becomes WRAP_CONTENT rather than targetHeight, so
				// the final size follows the content.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(200);
		a.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(a);
	}
	public static Animation expand(final View v) {
		// Measuring with no constraint gives the height the view wants; the animation then runs
		// from 1px to exactly that height.
		v.measure(View.MeasureSpec.UNSPECIFIED,  View.MeasureSpec.UNSPECIFIED);
		final int targetHeight = v.getMeasuredHeight();
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? targetHeight : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(a);
		// Returned so callers can attach a listener or cancel it.
		return a;
	}
	public static Animation collapse(final View v) {
		// Uses the last measured height, so the view must have been laid out before the call.
		// Example: 200px at interpolated time 0.25 gives 200-50 = 150px.
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the view becomes GONE instead of getting height 0; its layout height
				// stays at the last reduced value.
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}
				else{
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		v.startAnimation(a);
		return a;
	}
	
	/**
	 * Sets width WRAP_CONTENT on every View ancestor but not on v itself, then requests layout
	 * from the topmost one reached.
	 */
	public static void forceWrapContent(View v) {
	    // Start with the provided view
	    View current = v;

	    // Travel up the tree until fail, modifying the LayoutParams
	    do {
	        // Get the parent
	        ViewParent parent = current.getParent();

	        // Check if the parent exists
	        if (parent != null) {
	            // Get the view
	            try {
	                // The root's parent is not a View, so the failed cast ends the walk there.
	                current = (View) parent;
	            } catch (ClassCastException e) {
	                // This will happen when at the top view, it cannot be cast to a View
	                break;
	            }

	            // Modify the layout
	            current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
	        }
	    } while (current.getParent() != null);

	    // Request a layout to be re-done
	    current.requestLayout();
	}

	/**
	 * Truncates rather than rounds, e.g. 999 gives "999", 1500 gives "1k" and 2,500,000 gives
	 * "2m". Negative values take the first branch unchanged.
	 */
	public static String getIntAbbreviated(int value) {
		if (value<1000)
			return ""+value;
		if (value<1000000)
			return (value/1000) + "k";
		return (value/1000000) + "m";
	}
	
	/**
	 * Searches only direct children, not nested ones. It matches by Long value, so a null tag or a
	 * non-Long child tag never matches.
	 */
	public static View findViewWithTag(ViewGroup ParentView, Long tag) {
	    View v = null;
	    if (ParentView==null) return null;
	    for (int n = 0; n < ParentView.getChildCount(); n++) {
	        v = ParentView.getChildAt(n);
	        if (v.getTag()!=null && (v.getTag() instanceof Long) && ((Long) v.getTag()).equals(tag))
	                return v;
	    }
	    return null;
	}
	
	public static void showProgress(Activity activity) {
		UIutils.showProgress(activity, null, null, null, null);
	}
	public static void showProgress(Activity activity, ViewGroup container) {
		UIutils.showProgress(activity, container, null, null, null);
	}
	/**
	 * With no container the overlay goes on the window's root view. With a container, that
	 * container must be a RelativeLayout, because the overlay's layout params are cast to
	 * RelativeLayout params.
	 */
	public static void showProgress(Activity activity, ViewGroup container, String text, String button, final Callable<Void> method) {
		// A null activity is allowed only with a container, whose context then inflates a new
		// overlay.
		if (activity==null && container==null) return;
		ViewGroup collectionFrame = (container!=null) ? container : (ViewGroup)activity.getWindow().getDecorView().getRootView();
		// A new Long with the same value still matches, since findViewWithTag compares with
		// equals.
		ViewGroup progressView = (ViewGroup) findViewWithTag(collectionFrame, new Long(-10001));
		ProgressBar progressBar;
		if (progressView == null) {  // we have no progress view (no previous progessbars)
			// The inflater comes from the activity when there is one, otherwise from the
			// container's context.
			LayoutInflater  inflater = (LayoutInflater)((activity != null) ? activity : container.getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			progressView = (ViewGroup) inflater.inflate(R.layout.progress_view, null);
			progressView.setTag(new Long(-10001));
			collectionFrame.addView(progressView);
			if (container != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				// Negative top and bottom margins of 20dp let the overlay extend past the
				// container's edges.
				layoutParams.setMargins(0, UIutils.dp2px(-20), 0, UIutils.dp2px(-20));
				progressView.setLayoutParams(layoutParams);
				container.updateViewLayout(progressView, layoutParams);
			}
			// Kept GONE while being set up; the fade-in at the end shows it.
			progressView.setVisibility(View.GONE);

			progressBar = (ProgressBar)progressView.findViewById(R.id.progress_bar);

			// The tag counts open requests: the first show sets 1 and each later show on the same
			// overlay adds 1.
			progressBar.setTag(1); // number of associated requests
			// set progress
			GradientDrawable o = new GradientDrawable();
			// Alpha 0 makes the bar's own rounded background fully transparent; the visible panel
			// is the content background set below.
			o.setColor(Colors.withAlpha(Colors.HUD_BG_COLOR[Colors.currentTheme],0f));
			o.setCornerRadius(dp2px(10));
			progressBar.setBackground(o);

			progressBar.getIndeterminateDrawable().setColorFilter(Colors.withAlpha(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme], .9f),
					android.graphics.PorterDuff.Mode.SRC_IN);

			// cancel all touch when progress view is displayed
			progressView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Returning true consumes every touch, so views under the overlay receive none
					// while it is shown.
					return true;
				}
			});
		} else
		{
			progressBar = (ProgressBar)progressView.findViewById(R.id.progress_bar);
			// Reused overlay, e.g. after an earlier hide set the count to 0, so this show makes it
			// 1 again.
			progressBar.setTag(((int)progressBar.getTag())+1);
		}
		TextView tv = (TextView)progressView.findViewById(R.id.progress_text);
		TextView tvButton = (TextView)progressView.findViewById(R.id.progress_button);
		if (text!=null && text.length() > 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);
			tv.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

		} else {
			tv.setVisibility(View.GONE);
		}

		LinearLayout progressContent = (LinearLayout)progressView.findViewById(R.id.progress_content);
		ViewGroup.LayoutParams lp = progressContent.getLayoutParams();
		// Without text the panel wraps the spinner; with text it spans the overlay's width.
		lp.width = MiscUtils.isNullOrEmpty(text) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		progressContent.setLayoutParams(lp);
		progressView.updateViewLayout(progressContent, lp);

		GradientDrawable o = new GradientDrawable();
		o.setColor(Colors.withAlpha(Colors.HUD_BG_COLOR[Colors.currentTheme],.9f));
		o.setCornerRadius(dp2px(10));
		o.setStroke(dp2px(1), Colors.rgba(0, 0, 0, .2f));

		progressContent.setBackground(o);
		progressContent.setClipChildren(true);

		// The button is shown only when there is a callback; any exception from the callback is
		// caught inside onClick.
		if (method != null) {
			tvButton.setVisibility(View.VISIBLE);
			tvButton.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			tvButton.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
			tvButton.setTextSize(16);
			tvButton.setText(button);

			GradientDrawable o2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[]{Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme],Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]});
			o2.setCornerRadius(UIutils.ToPx(18));
			tvButton.setBackground(o2);

			tvButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						method.call();
					} catch (Exception e) {
					}
				}
			});
		} else
			tvButton.setVisibility(View.GONE);


		Log.d("===", "showProgress: "+progressBar.getTag());
		progressView.setVisibility(View.VISIBLE);
		// Alpha is reset to 0 so each show fades in from fully transparent over 250ms.
		progressView.setAlpha(0);
		progressView.setVisibility(View.VISIBLE);
		// setListener(null) removes the listener hideProgress puts on this view's animator, so its
		// GONE handler does not run for this fade-in.
		progressView.animate().alpha(1).setDuration(250).setListener(null);
	}
	
	public static void hideProgress(Activity activity) {
		hideProgress(activity, null);
	}
	
	/**
	 * Uses the same container rule as showProgress, so a hide must name the container its show
	 * used.
	 */
	public static void hideProgress(Activity activity, ViewGroup container) {
		if (activity==null && container==null) return;
		if (container==null) container = (ViewGroup)activity.getWindow().getDecorView().getRootView();
		if (container==null) return;
		ViewGroup progressView = (ViewGroup) findViewWithTag(container, new Long(-10001));
		if (progressView==null) return;
		ProgressBar progressBar = (ProgressBar)progressView.findViewById(R.id.progress_bar);
		// Example: two shows leave 2; the first hide leaves 1 and the overlay stays; the second
		// reaches 0 and fades out.
		Integer n = ((int)progressBar.getTag()) - 1;


		// Extra hides clamp the count at 0 rather than letting it go negative, so the next show
		// starts again at 1.
		if (n <= 0) { // there are no more associated progresses, hide progressbar
			n = 0;
			progressBar.setTag(n);

			progressView.setVisibility(View.VISIBLE);
			final ViewGroup pv = progressView;

			pv.animate().alpha(0).setDuration(250).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// GONE on both end and cancel, so an interrupted fade still leaves the overlay
					// hidden.
					pv.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
					pv.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			});

		} else
			progressBar.setTag(n);
		Log.d("===", "hideProgress: "+progressBar.getTag());
	}
	
	/**
	 * Looks only on the activity's root view, so it does not reach an overlay placed in a
	 * container. Empty or null text hides the label.
	 */
	public static void setProgressText(Activity activity, String s) {		
		ViewGroup progressView = (ViewGroup) findViewWithTag((ViewGroup)activity.getWindow().getDecorView().getRootView(), new Long(-10001));
		if (progressView==null) return;
		TextView tv = (TextView)progressView.findViewById(R.id.progress_text);
		if (s != null && s.length() > 0) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(s);
			tv.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
		}
		else tv.setVisibility(View.GONE);
	}

	public static void showKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard with a forced show, without needing a focused view.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	public static void hideKeyboard(Activity activity) {
		// The window token comes from the focused view, so nothing happens when no view has focus.
		// Focus is cleared first.
		View view = activity.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	// hide keyboard without needing a focused view
	public static void hideKeyboardImplicit(Activity activity) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY hides the keyboard only when it was not shown explicitly.
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

	/**
	 * The colorBackground layer fills the whole area and the bgColor layer is inset by the four
	 * margins (left, top, right, bottom), so the back colour shows as borders of those widths.
	 * Example: insets 0,0,0,2 give a 2px bottom border.
	 */
	public static LayerDrawable getBorders(int bgColor, int colorBackground, int firstMargin, int secondMargin, int thirdMargin, int fourthMargin){
		Drawable[] layers = new Drawable[2];
		layers[0] = new ColorDrawable(colorBackground);
		layers[1] = new ColorDrawable(bgColor);
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setLayerInset(1, firstMargin,secondMargin,thirdMargin,fourthMargin);
		return layerDrawable;
	}
	public static Drawable generateBackgroundWithShadow(View view, int backgroundColor, int cornerRadius,
														int shadowColor, int margin, int shadowGravity) {

		// The eight values are x/y radius pairs for the four corners, all equal.
		float[] outerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};

		// Replace 0 with your desired color
		int transparentColor = 0;

		Paint backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShadowLayer(cornerRadius, 0, 0, transparentColor);

		Rect shadowPadding = new Rect();

		int shadowYOffset = 0;

		shadowPadding.left = margin;
		shadowPadding.right = margin;

		// Extra padding goes on the side where the shadow falls. Example with margin 9: BOTTOM,
		// also used for any unmatched gravity, gives top 9, bottom 18 and offset 3; TOP gives top
		// 18, bottom 9 and offset -3.
		switch (shadowGravity) {
			case Gravity.CENTER:
				shadowPadding.top = margin;
				shadowPadding.bottom = margin;
				break;
			case Gravity.TOP:
				shadowPadding.top = margin*2;
				shadowPadding.bottom = margin;
				shadowYOffset = -1* margin/3;
				break;
			default:
			case Gravity.BOTTOM:
				shadowPadding.top = margin;
				shadowPadding.bottom = margin*2;
				shadowYOffset = margin/3;
				break;
		}

		ShapeDrawable innerShapeDrawable = new ShapeDrawable();
		innerShapeDrawable.setPadding(shadowPadding);
		innerShapeDrawable.getPaint().setColor(backgroundColor);
		// Shadow blur is a third of the corner radius, offset vertically toward the chosen side.
		innerShapeDrawable.getPaint().setShadowLayer(cornerRadius / 3f, 0, shadowYOffset, shadowColor);
		// The view is switched to software rendering with this paint so that the shape's shadow
		// layer is drawn.
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, innerShapeDrawable.getPaint());

		RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
		innerShapeDrawable.setShape(rr);

		LayerDrawable drawable =  new LayerDrawable(new Drawable[]{innerShapeDrawable});
		// The inset is margin horizontally and twice margin vertically, whatever the gravity.
		drawable.setLayerInset(0, margin, margin*2, margin, margin*2);
		return drawable;
	}

}
