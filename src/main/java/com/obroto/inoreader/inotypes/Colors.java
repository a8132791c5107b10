/*
 * Keeps one table of look-and-feel values per theme, plus small helpers that turn colors into
 * drawables, state lists and view backgrounds. Each table puts its slots in the same order: light,
 * dark, then AMOLED, as the trailing comments mark them. Because of that order, the shared static
 * currentTheme can pick a slot. changeTheme is the only method here that writes currentTheme, and
 * it sets it to 0, 1 or 2. Integer tables hold packed ARGB ints built by rgba, or drawable
 * resource ids. String tables hold CSS colors or asset file names. The selector and shape helpers
 * wrap colors in new drawables that they either return or install as a view's background.
 */
package com.obroto.inoreader.inotypes;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.utils.UIutils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Everything here is static, so nothing needs an instance. The static initialiser reads colors
 * through InoReaderApp.context to build the soc_ and related string tables. That context must
 * therefore be set before this class is first touched, or class initialisation fails.
 */
@SuppressWarnings("all")
public class Colors {

	/**
	 * Shared theme slot that the tables below are indexed by. It starts at 0, the light slot,
	 * until changeTheme assigns something else.
	 */
	public static int currentTheme = 0;
	/**
	 * These three are single values, not per-theme tables, so they stay the same whatever
	 * currentTheme holds. rgba(0, 153, 235, 1f) packs to 0xFF0099EB because alpha 1f becomes 255.
	 */
	public static int PURCHASE_MAIN_COLOR = Colors.rgba(0, 153, 235,1f);
	public static int LOGOUT_COLOR = Colors.rgba(254, 46, 46, 1f);
	public static int SWIPE_SHARE_BG_COLOR = Colors.rgba(40, 53, 133,1f);

	/**
	 * Three theme slots, matching the three values changeTheme can assign to currentTheme.
	 */
	final static int themesCount = 3;

	/**
	 * All three slots name the same platform style, so changing currentTheme never changes the
	 * base Android theme read from this table.
	 */
	public static Integer[] android_themes = new Integer[]{
		android.R.style.Theme_DeviceDefault_Light_DarkActionBar, android.R.style.Theme_DeviceDefault_Light_DarkActionBar, android.R.style.Theme_DeviceDefault_Light_DarkActionBar
	};

	/**
	 * Plain integer codes, not colors or resource ids; the light slot holds a different code from
	 * the dark and AMOLED slots.
	 */
	public static Integer[] dialog_theme = new Integer[]{5,4,4};

	/**
	 * Black at alpha 0.125f, which rgba truncates to 31 (0.125 × 255 = 31.875), giving 0x1F000000
	 * for every slot.
	 */
	public static Integer[] STATUSBAR_COLOR = new Integer[]{
		rgba(0,0,0,0.125f),
			rgba(0,0,0,0.125f),
			rgba(0,0,0,0.125f)
	};

	/**
	 * Holds system UI visibility flags, not colors. The light slot carries
	 * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so the status bar draws dark icons over the light top bar.
	 * The 0 in the other two slots requests no flag.
	 */
	public static Integer[] STATUSBAR_TEXT_COLOR = new Integer[]{
		View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
			0, 0
	};
	/**
	 * Each slot equals the matching CONTENT_BACKGROUND_COLOR slot, so the top bar and the page
	 * share one color in every theme.
	 */
	public static Integer[] TOPBAR_COLOR = new Integer[]{
		rgba(255, 255, 255,1f), //White theme
			rgba(16, 14, 26,1f), //Dark theme
			rgba(0,0,0,1f),
	};

	/**
	 * The dark slots use white at 0.7f alpha, which rgba stores as 178 (178.5 truncated), so the
	 * background tints the text.
	 */
	public static Integer[] TOPBAR_TEXT_COLOR = new Integer[]{
		rgba(16, 14, 26,1f), //White theme
			rgba(255, 255, 255,0.7f), //Dark theme
			rgba(255, 255, 255,0.7f), //Amoled theme
	};

	/**
	 * Alpha is passed as the int 1 here; it widens to 1f and still yields 255, the same as the 1f
	 * used elsewhere.
	 */
	public static Integer[] CONTENT_BACKGROUND_COLOR = new Integer[]{
		rgba(255, 255, 255,1), //White theme
			rgba(16, 14, 26,1), //Dark theme
			rgba(0,0,0,1)
	};

	/**
	 * Each slot matches TOPBAR_TEXT_COLOR and the CSS string in colorContentFont, so native text
	 * and article HTML agree only while all three are kept in step.
	 */
	public static Integer[] CONTENT_MAIN_TEXT = new Integer[]{
		rgba(16, 14, 26,1f), //White theme
			rgba(255, 255, 255,0.7f), //Dark theme
			rgba(255, 255, 255,0.7f)
	};

	public static Integer[] CONTENT_PRIMARY_TEXT = new Integer[]{
		rgba(82, 82, 82,1f), //White theme
			rgba(190, 190, 190,1f), //Dark theme
			rgba(190, 190, 190,1f)
	};

	/**
	 * These are the same values as the enclosureTitleColor CSS strings: 135,134,140 in the light
	 * slot and 162,162,162 in the other two.
	 */
	public static Integer[] CONTENT_SECONDARY_TEXT = new Integer[]{
		rgba(135, 134, 140,1f), //White theme
			rgba(162, 162, 162,1f), //Dark theme
			rgba(162, 162, 162,1f)
	};

	/**
	 * The AMOLED slot is opaque black, the same as that theme's content background.
	 */
	public static Integer[] CONTENT_SELECT_COLOR = new Integer[]{
		rgba(237, 237, 239,1f), //White theme
			rgba(28, 26, 37,1f), //Dark theme
			rgba(0, 0, 0,1f) //Amoled theme
	};
	/**
	 * The accent blue is identical in all three slots; SWITCH_BALL_ON_COLOR and colorContentActive
	 * hold the same 66,92,252.
	 */
	public static Integer[] CONTENT_ACTIVE_COLOR = new Integer[]{
		rgba(66, 92, 252,1f), //White theme
			rgba(66, 92, 252,1f), //Dark theme
			rgba(66, 92, 252,1f)
	};
	/**
	 * A darker shade of the accent, also identical in every slot.
	 */
	public static Integer[] CONTENT_ACTIVE_D_COLOR = new Integer[]{
		rgba(43, 57, 142,1f), //White theme
			rgba(43, 57, 142,1f), //Dark theme
			rgba(43, 57, 142,1f)
	};
	public static Integer[] CONTENT_ACTIVE_GREEN_COLOR = new Integer[]{
		rgba(41,184, 78,1f), //White theme
			rgba(41,184, 78,1f), //Dark theme
			rgba(41,184, 78,1f)
	};
	public static Integer[] CONTENT_ACTIVE_ORANGE_COLOR = new Integer[]{
		rgba(250, 156, 0,1f), //White theme
			rgba(250, 156, 0,1f), //Dark theme
			rgba(250, 156, 0,1f)
	};
	public static Integer[] CONTENT_GREEN_COLOR = new Integer[]{
		rgba(80, 192, 173,1f), //White theme
			rgba(49, 135, 120,1f), //Dark theme
			rgba(49, 135, 120,1f)
	};
	public static Integer[] CONTENT_BAND_YELLOW_COLOR = new Integer[]{
		rgba(251, 239, 198,1f), //White theme
			rgba(86, 82, 73,1f), //Dark theme
			rgba(86, 82, 73,1f)
	};
	/**
	 * The light slot reuses the accent blue, while the dark and AMOLED slots use a muted blue.
	 */
	public static Integer[] HIGHLIHGTER_BORDER_COLOR = new Integer[]{
		rgba(66, 92, 252,1f), //White theme
			rgba(112, 139, 187,1f), //Dark theme
			rgba(112, 139, 187,1f)
	};
	public static Integer[] NAVTAB_BACKGROUND_COLOR = new Integer[]{
		rgba(255, 255, 255,1f), //White theme
			rgba(40, 38, 49,1f), //Dark theme
			rgba(26, 26, 26,1f)
	};
	public static Integer[] NAVTAB_ACTIVE_COLOR = new Integer[]{
		rgba(16, 14, 26,1f), //White theme
			rgba(255, 255, 255,1f), //Dark theme
			rgba(255, 255, 255,1f)
	};
	/**
	 * Each slot is the NAVTAB_ACTIVE_COLOR slot at half alpha; 0.5f × 255 truncates to 127.
	 */
	public static Integer[] NAVTAB_INACTIVE_COLOR = new Integer[]{
		rgba(16, 14, 26,0.5f), //White theme
			rgba(255, 255, 255,0.5f), //Dark theme
			rgba(255, 255, 255,0.5f)
	};
	/**
	 * 0.1f becomes alpha 25, and the AMOLED slot's 0.15f becomes 38, giving a stronger line over
	 * pure black.
	 */
	public static Integer[] SEPARATOR_COLOR = new Integer[]{
		rgba(16, 14, 26,0.1f), //White theme
			rgba(255, 255, 255,0.1f), //Dark theme
			rgba(255, 255, 255,0.15f)
	};
	public static Integer[] INPUT_BACKGROUND_COLOR = new Integer[]{
		rgba(255, 255, 255,1f), //White theme
			rgba(53, 51, 64,1f), //Dark theme
			rgba(51, 49, 60,1f)
	};
	public static Integer[] SUBSECTION_TITLE_BACKGROUND_COLOR = new Integer[]{
		rgba(246, 246, 247,1f), //White theme
			rgba(40, 38, 49,1f), //Dark theme
			rgba(26, 26, 26,1f)
	};
	/**
	 * Slot for slot, this table holds the same values as CONTENT_SELECT_COLOR.
	 */
	public static Integer[] SUBSECTION_BACKGROUND_COLOR = new Integer[]{
		rgba(237, 237, 239,1f), //White theme
			rgba(28, 26, 37,1f), //Dark theme
			rgba(0,0,0,1f)
	};
	/**
	 * This table matches CONTENT_BACKGROUND_COLOR in every slot.
	 */
	public static Integer[] TOPTAB_BACKGROUND_COLOR = new Integer[]{
		rgba(255, 255, 255,1f), //White theme
			rgba(16, 14, 26,1f), //Dark theme
			rgba(0, 0, 0,1f)
	};
	public static Integer[] TABLE_MORE_BUTTON_COLOR = new Integer[]{
		rgba(190, 190, 190,1f), //White theme
			rgba(40, 40, 40,1f), //Dark theme
			rgba(40, 40, 40,1f)
	};
	public static Integer[] TABLE_MORE_ACTIVE_COLOR = new Integer[]{
		rgba(39, 40, 76,1f), //White theme
			rgba(39, 40, 76,1f), //Dark theme
			rgba(39, 40, 76,1f)
	};
	public static Integer[] ACTIVE_ITEM_COLOR = new Integer[]{
		rgba(228, 230, 245,1f), //White theme
			rgba(43, 46, 71,1f), //Dark theme
			rgba(44, 45, 54,1f)
	};
	/**
	 * 0.8f gives alpha 204 in the light slot, and 0.7f gives 178 (178.5 truncated) in the other
	 * two.
	 */
	public static Integer[] DIALOG_DIM_COLOR = new Integer[]{
		rgba(39, 40, 75,0.8f), //White theme
			rgba(0,0,0,0.7f), //Dark theme
			rgba(0,0,0,0.7f)
	};
	/**
	 * The light slot is opaque, the dark slot is at alpha 178 (0.7f) and the AMOLED slot at 229
	 * (0.9f × 255 = 229.5, truncated).
	 */
	public static Integer[] CARD_DIM_COLOR = new Integer[]{
		rgba(247, 247, 250,1f), //White theme
			rgba(40, 38, 49,0.7f), //Dark theme
			rgba(26, 26, 26,0.9f)
	};
	public static Integer[] TEXT_COLOR_POPUP = new Integer[]{ //Текст во всплывающих окнах
		rgba(255,255,255,1f),
			rgba(255,255,255,1f),
			rgba(255,255,255,1f)
	};
	public static Integer[] SWITCH_BACKGROUND_COLOR_POPUP = new Integer[]{
		rgba(100,100,100,1f),
			rgba(77,77,77,1f),
			rgba(77,77,77,1f)
	};
	public static Integer[] SUBTITLES_COLOR_POPUP = new Integer[]{
		rgba(190,190,190,1f),
			rgba(140,140,140,1f),
			rgba(140,140,140,1f)
	};
	public static Integer[] BUTTON_SAVETO_BG = new Integer[]{
		rgba(30, 78, 148,1f),
			rgba(30, 78, 148,1f),
			rgba(30, 78, 148,1f)
	};
	public static Integer[] ARTICLE_READ_BACKGROUND_COLOR = new Integer[]{
		rgba(246, 246, 247,1f), //White theme
			rgba(32, 30, 41,1f), //Dark theme
			rgba(29, 29, 32,1f)
	};
	public static Integer[] SCELETON_COLOR = new Integer[]{
		rgba(223, 226, 236,1f), //White theme
			rgba(71, 74, 111,1f), //Dark theme
			rgba(63, 62, 71,1f)
	};
	public static Integer[] PULL_BG_COLOR = new Integer[]{
		rgba(236, 237, 244,1f), //White theme
			rgba(0,0,0,1f), //Dark theme
			rgba(31,31,31,1f) //Amoled theme
	};
	public static Integer[] SWITCH_OFF_COLOR = new Integer[]{
		rgba(39, 40, 75,1f), //White theme
			rgba(39, 40, 75,1f), //Dark theme
			rgba(39, 40, 75,1f) //AMOLED theme
	};
	/**
	 * The light slot is translucent at alpha 51 (0.2f), while the dark and AMOLED slots are
	 * opaque.
	 */
	public static Integer[] SWITCH_LINE_OFF_COLOR = new Integer[]{
		rgba(39, 40, 75,0.2f), //White theme
			rgba(53, 53, 77,1f), //Dark theme
			rgba(53, 53, 77,1f) //AMOLED theme
	};
	/**
	 * 0.2f gives alpha 51 in the light slot, and 0.6f gives 153 in the other two.
	 */
	public static Integer[] SWITCH_LINE_ON_COLOR = new Integer[]{
		rgba(66, 92, 252,0.2f), //White theme
			rgba(66, 92, 252,0.6f), //Dark theme
			rgba(66, 92, 252,0.6f) //AMOLED theme
	};
	public static Integer[] SWITCH_BALL_OFF_COLOR = new Integer[]{
		rgba(39, 40, 75,1f), //White theme
			rgba(69, 70, 110,1f), //Dark theme
			rgba(69, 70, 110,1f) //AMOLED theme
	};
	public static Integer[] SWITCH_BALL_ON_COLOR = new Integer[]{
		rgba(66, 92, 252,1f), //White theme
			rgba(66, 92, 252,1f), //Dark theme
			rgba(66, 92, 252,1f) //AMOLED theme
	};
	public static Integer[] SWITCH_AUTOADVANCE_COLOR = new Integer[]{
		rgba(0,0,0,0.2f), //White theme
			rgba(255,255,255,0.3f), //Dark theme
			rgba(255,255,255,0.3f)
	};
	/**
	 * The AMOLED slot reuses the dark color at 0.6f, which is alpha 153.
	 */
	public static Integer[] ANNOTATION_COLOR = new Integer[]{ //Цвет заметок
		rgba(255, 242, 179,1f), //White theme
			rgba(61, 53, 0,1f), //Dark theme
			rgba(61, 53, 0,0.6f)
	};
	public static Integer[] BUTTON_TEXT_COLOR = new Integer[]{ //Цвет текста на кнопках
		rgba(255, 255, 255,1f), //White theme
			rgba(255, 255, 255,1f), //Dark theme
			rgba(255, 255, 255,1f)
	};
	/**
	 * The light slot is white at alpha 127; the other two are black at alpha 51.
	 */
	public static Integer[] PILL_BG_COLOR = new Integer[]{ //Цвет кнопок в виде пилюли
		rgba(255, 255, 255,0.5f), //White theme
			rgba(0,0,0,0.2f), //Dark theme
			rgba(0,0,0,0.2f)
	};
	public static Integer[] INOSTAR_COLOR = new Integer[]{ //Цвет звезды для темы
		rgba(244, 204, 67,1f), //White theme
			rgba(244, 204, 67,1f), //Dark theme
			rgba(244, 204, 67,1f)
	};
	public static Integer[] TOAST_COLOR_GREEN = new Integer[]{ //Цвета зеленого тоста для темы
		rgba(45, 190, 96,1f), //White theme
			rgba(45, 190, 96,1f), //Dark theme
			rgba(45, 190, 96,1f)
	};
	public static Integer[] TOAST_COLOR_RED = new Integer[]{ //Цвета красного тоста для темы
		rgba(207, 66, 66,1f), //White theme
			rgba(207, 66, 66,1f), //Dark theme
			rgba(207, 66, 66,1f)
	};
	public static Integer[] DIALOG_CLOSE = new Integer[]{ //Цвета X в диалогах для темы
		rgba(151,151,151,1f), //White theme
			rgba(142,142,142,1f), //Dark theme
			rgba(142,142,142,1f)
	};
	public static Integer[] TOAST_COLOR_BUTTON = new Integer[]{ //Цвета зеленой кнопки в тосте для темы
		rgba(76,191,93,1f), //White theme
			rgba(50,128,62,1f), //Dark theme
			rgba(50,128,62,1f)
	};
	public static Integer[] TOAST_COLOR_TEXTBG = new Integer[]{ //Цвета границ текстового поля в тосте
		rgba(145,145,145,1f), //White theme
			rgba(77,77,77,1f), //Dark theme
			rgba(77,77,77,1f)
	};
	public static Integer[] SELECTOR_COLOR = new Integer[]{ //Цвет нажатия
		rgba(221,221,228,1f),
			rgba(60, 58, 69,1f),
			rgba(57,57,57,1f)
	};
	public static Integer[] RULE_CONTENT_BG = new Integer[]{ //Цвет фона модалок правил
		rgba(240,241,245,1f), //White theme
			rgba(23,23,38,1f), //Dark theme
			rgba(27,27,31,1f)
	};
	public static Integer[] CONTENT_EDIT_BG = new Integer[]{
		rgba(237,237,239,1f), //White theme
			rgba(35,35,59,1f), //Dark theme
			rgba(34,33,38,1f) //Amoled theme
	};
	public static Integer[] CONTENT_TROUBLE = new Integer[]{ //Цвет фона предупреждений
		rgba(255,233,233,1f), //White theme
			rgba(66,46,50,1f), //Dark theme
			rgba(66,46,50,1f) //Amoled theme
	};
	/**
	 * The dark and AMOLED slots share one green; only the light slot differs.
	 */
	public static Integer[] OFFLINE_ITEM_COLOR = new Integer[]{ //Offline items
		rgba(66,213,104,1f),
			rgba(66,186,108,1f),
			rgba(66,186,108,1f)
	};
	public static Integer[] OFFLINE_ITEM_COLOR_NOT_PROFESSIONAL = new Integer[]{ //Not-professional themes
		rgba(234,113,102,1f),
			rgba(234,113,102,1f),
			rgba(234,113,102,1f)
	};
	/**
	 * 0.25f × 255 = 63.75, stored as alpha 63 in every slot.
	 */
	public static Integer[] RIPPLE_COLOR = new Integer[]{ //Цвет ripple
		rgba(128, 128, 128,0.25f),
			rgba(128, 128, 128,0.25f),
			rgba(128, 128, 128,0.25f)
	};

	public static Integer[] HUD_BG_COLOR = new Integer[]{ //Цвет фона HUD
		rgba(0, 0, 0,1f),
			rgba(0, 0, 0,1f),
			rgba(0, 0, 0,1f)
	};

	//Цвета для сортировки по магии
	public static Integer[] MAGIC_GREY = new Integer[]{
		rgba(112, 110, 118,1f), //White theme
			rgba(136,135,141,1f), //Dark theme
			rgba(136,135,141,1f), //Amoled theme
	};
	public static Integer[] MAGIC_ORANGE = new Integer[]{
		rgba(255,149,20,1f), //White theme
			rgba(235, 128, 0,1f), //Dark theme
			rgba(235, 128, 0,1f), //Amoled theme
	};
	/**
	 * Holds the same values as MAGIC_FIRE in every slot, so the two draw identically.
	 */
	public static Integer[] MAGIC_RED = new Integer[]{
		rgba(255,96,96,1f), //White theme
			rgba(213,94,94,1f), //Dark theme
			rgba(213,94,94,1f), //Amoled theme
	};
	public static Integer[] MAGIC_FIRE = new Integer[]{
		rgba(255,96,96,1f), //White theme
			rgba(213,94,94,1f), //Dark theme
			rgba(213,94,94,1f), //Amoled theme
	};


	/**
	 * These are asset file names, not colors; the dark and AMOLED slots share the same _dark file.
	 */
	public static String[] iconHot = new String[]{
		"hot.png",
			"hot_dark.png",
			"hot_dark.png",
	};
	public static String[] iconTrendingGrey = new String[]{
		"trending_gray.png",
			"trending_gray_dark.png",
			"trending_gray_dark.png",
	};
	public static String[] iconTrendingOrange = new String[]{
		"trending_orange.png",
			"trending_orange_dark.png",
			"trending_orange_dark.png",
	};
	public static String[] iconTrendingRed = new String[]{
		"trending_red.png",
			"trending_red_dark.png",
			"trending_red_dark.png",
	};
	/**
	 * Unlike the icon tables above, each slot here, AMOLED included, names its own file.
	 */
	public static String[] html_summary_art = new String[]{
		"ud_summary_in_article_light.png",
			"ud_summary_in_article_dark.png",
			"ud_summary_in_article_amoled.png"
	};
	public static String[] html_summary_delete = new String[]{
		"ud_delete_summary_light.png",
			"ud_delete_summary_dark.png",
			"ud_delete_summary_amoled.png"
	};
	public static String[] html_summary_info = new String[]{
		"ud_info_summary_light.png",
			"ud_info_summary_dark.png",
			"ud_info_summary_amoled.png"
	};
	/**
	 * Used with placeholderForeColor. The foreground slot is darker than this background in the
	 * light theme and lighter in the dark and AMOLED themes.
	 */
	public static Integer[] placeholderBackColor = new Integer[]{
		rgba(241, 241, 248,1f), //White theme
			rgba(40,38,49,1f), //Dark theme
			rgba(37, 37, 37,1f)
	};
	public static Integer[] placeholderForeColor = new Integer[]{
		rgba(215, 216, 223,1f), //White theme
			rgba(75, 72, 89,1f), //Dark theme
			rgba(69, 68, 73,1f)
	};
	/**
	 * A two-level table read as HIGHLIGHT_COLORS[theme][swatch], with ten swatches per theme in
	 * one fixed order. A swatch index picked under one theme therefore maps to the matching hue
	 * under another. The dark and AMOLED rows are identical. The light row's first swatch equals
	 * ANNOTATION_COLOR's light slot.
	 */
	public static Integer[][] HIGHLIGHT_COLORS = new Integer[][]{
		{//Light theme
			rgba(255, 242, 179,1f),
				rgba(255, 235, 102,1f),
				rgba(172, 240, 115,1f),
				rgba(128, 226, 255,1f),
				rgba(255, 130, 225,1f),
				rgba(255, 135, 135,1f),
				rgba(255, 205, 128,1f),
				rgba(199, 158, 255,1f),
				rgba(140, 198, 255,1f),
				rgba(139, 240, 229,1f),
		},
		{//Dark theme
			rgba(87, 84, 75,1f),
				rgba(102, 88, 0,1f),
				rgba(55, 117, 0,1f),
				rgba(0, 92, 120,1f),
				rgba(117, 0, 90,1f),
				rgba(117, 0, 0,1f),
				rgba(105, 64, 0,1f),
				rgba(99, 34, 189,1f),
				rgba(0, 74, 148,1f),
				rgba(0, 105, 92,1f)
		},
		{//AMOLED theme
			rgba(87, 84, 75,1f),
				rgba(102, 88, 0,1f),
				rgba(55, 117, 0,1f),
				rgba(0, 92, 120,1f),
				rgba(117, 0, 90,1f),
				rgba(117, 0, 0,1f),
				rgba(105, 64, 0,1f),
				rgba(99, 34, 189,1f),
				rgba(0, 74, 148,1f),
				rgba(0, 105, 92,1f)
		}
	};

	//Цвета для HTML разметки статей
	public static String[] colorContentActive = new String[]{
		"rgba(66, 92, 252, 1)",
			"rgba(66, 92, 252, 1)",
			"rgba(66, 92, 252, 1)"
	};
	/**
	 * These CSS strings for article HTML keep alpha as a 0–1 fraction, so 0.7 here is exact. The
	 * matching int table, CONTENT_MAIN_TEXT, stores the same alpha as 178/255 after truncation.
	 */
	public static String[] colorContentFont = new String[]{
		"rgba(16, 14, 26, 1)",
			"rgba(255, 255, 255, 0.7)",
			"rgba(255, 255, 255, 0.7)"
	};
	public static String[] colorContentTitle = new String[]{
		"rgba(16, 14, 26, 1)",
			"rgba(255, 255, 255, 0.7)",
			"rgba(255, 255, 255, 0.7)"
	};
	public static String[] colorContentAutor = new String[]{
		"rgba(16, 14, 26, 0.5)",
			"rgba(255, 255, 255, 0.6)",
			"rgba(255, 255, 255, 0.6)"
	};
	public static String[] enclosureTitleColor = new String[]{
		"rgba(135, 134, 140, 1)",  //White theme
			"rgba(162, 162, 162, 1)", //Dark theme
			"rgba(162, 162, 162, 1)" //Amoled theme
	};
	/**
	 * Hex CSS colors with no alpha. The light slot is the accent 66,92,252 written as #425CFC.
	 */
	public static String[] linkColor = new String[]{
		"#425CFC",  //White theme
			"#6b7fff", //Dark theme
			"#6b7fff" //Amoled theme
	};
	public static String[] html_summary_border = new String[]{
		"rgba(16, 14, 26, 0.5)", //White theme
			"rgba(255, 255, 255, 0.4)", //Dark theme
			"rgba(255, 255, 255, 0.4)" //Amoled theme
	};
	public static String[] html_summary_title = new String[]{
		"rgba(16, 14, 26, 1)", //White theme
			"rgba(255, 255, 255, 0.8)", //Dark theme
			"rgba(255, 255, 255, 0.8)" //Amoled theme
	};
	public static String[] html_summary_body = new String[]{
		"rgba(16, 14, 26, 0.98)", //White theme
			"rgba(255, 255, 255, 0.78)", //Dark theme
			"rgba(255, 255, 255, 0.78)" //Amoled theme
	};
	public static String[] html_img_caption_wrapper = new String[]{
		"rgba(16, 14, 26, 1)", //White theme
			"rgba(255, 255, 255, 1)", //Dark theme
			"rgba(255, 255, 255, 1)" //Amoled theme
	};
	/**
	 * Same values per slot as SUBSECTION_TITLE_BACKGROUND_COLOR, written as CSS.
	 */
	public static String[] html_img_caption_wrapper_bg = new String[]{
		"rgba(246, 246, 247, 1)", //White theme
			"rgba(40, 38, 49, 1)", //Dark theme
			"rgba(26, 26, 26, 1)" //Amoled theme
	};
	/**
	 * Holds the same values as html_img_caption_wrapper_bg for every slot.
	 */
	public static String[] html_img_caption_wrapper_after = new String[]{
		"rgba(246, 246, 247, 1)", //White theme
			"rgba(40, 38, 49, 1)", //Dark theme
			"rgba(26, 26, 26, 1)" //Amoled theme
	};


	/**
	 * From here the tables hold drawable resource ids, picked per theme slot in the same way as
	 * the colors.
	 */
	public static Integer[] customtabs_icon = new Integer[]{
		R.drawable.ic_close_black_24dp,
			R.drawable.ic_close_white_24dp,
			R.drawable.ic_close_white_24dp
	};
	public static Integer[] empty_news_subscriptions = new Integer[]{
		R.drawable.start_by_exploring_light,
			R.drawable.start_by_exploring_dark,
			R.drawable.start_by_exploring_amoled
	};
	public static Integer[] empty_news_feed = new Integer[]{
		R.drawable.ud_empty_news_feed,
			R.drawable.ud_empty_news_feed_dark,
			R.drawable.ud_empty_news_feed_amoled
	};
	public static Integer[] empty_star = new Integer[]{
		R.drawable.ud_empty_star,
			R.drawable.ud_empty_star_dark,
			R.drawable.ud_empty_star_amoled
	};
	public static Integer[] empty_tag = new Integer[]{
		R.drawable.ud_empty_tag,
			R.drawable.ud_empty_tag_dark,
			R.drawable.ud_empty_tag_amoled
	};
	public static Integer[] empty_search = new Integer[]{
		R.drawable.ud_empty_search,
			R.drawable.ud_empty_search_dark,
			R.drawable.ud_empty_search_amoled
	};
	public static Integer[] global_search_empty = new Integer[]{
		R.drawable.ud_global_search_empty,
			R.drawable.ud_global_search_empty_dark,
			R.drawable.ud_global_search_empty_amoled
	};
	public static Integer[] empty_saved_web_page = new Integer[]{
		R.drawable.ud_empty_saved_web_pages,
			R.drawable.ud_empty_saved_web_pages_dark,
			R.drawable.ud_empty_saved_web_pages_amoled
	};
	public static Integer[] empty_recent_read = new Integer[]{
		R.drawable.ud_empty_recent_read,
			R.drawable.ud_empty_recent_read_dark,
			R.drawable.ud_empty_recent_read_amoled
	};
	public static Integer[] subscriptions_overlimit = new Integer[]{
		R.drawable.ud_limit_subscriptions,
			R.drawable.ud_limit_subscriptions_dark,
			R.drawable.ud_limit_subscriptions_amoled
	};
	public static Integer[] rules_upgrade = new Integer[]{
		R.drawable.rule_pro_modal_light,
			R.drawable.rule_pro_modal_dark,
			R.drawable.rule_pro_modal_amoled
	};
	public static Integer[] rules_overlimit = new Integer[]{
		R.drawable.rule_limit_modal_light,
			R.drawable.rule_limit_modal_dark,
			R.drawable.rule_limit_modal_amoled
	};
	public static Integer[] filters_upgrade = new Integer[]{
		R.drawable.filter_pro_modal_light,
			R.drawable.filter_pro_modal_dark,
			R.drawable.filter_pro_modal_amoled
	};
	public static Integer[] filters_overlimit = new Integer[]{
		R.drawable.filter_limit_modal_light,
			R.drawable.filter_limit_modal_dark,
			R.drawable.filter_limit_modal_amoled
	};
	public static Integer[] duplicate_upgrade = new Integer[]{
		R.drawable.duplicate_articles_upgrade_light,
			R.drawable.duplicate_articles_upgrade_dark,
			R.drawable.duplicate_articles_upgrade_amoled
	};
	public static Integer[] duplicate_overlimit = new Integer[]{
		R.drawable.duplicate_filters_limit_modal_light,
			R.drawable.duplicate_filters_limit_modal_dark,
			R.drawable.duplicate_filters_limit_modal_amoled
	};
	public static Integer[] boost_upgrade = new Integer[]{
		R.drawable.boosted_feeds_upgrade_light,
			R.drawable.boosted_feeds_upgrade_dark,
			R.drawable.boosted_feeds_upgrade_amoled
	};
	public static Integer[] boost_overlimit = new Integer[]{
		R.drawable.boosted_feeds_limit_modal_light,
			R.drawable.boosted_feeds_limit_modal_dark,
			R.drawable.boosted_feeds_limit_modal_amoled
	};
	public static Integer[] newsletter_overlimit = new Integer[]{
		R.drawable.newsletters_limit_modal_light,
			R.drawable.newsletters_limit_modal_dark,
			R.drawable.newsletters_limit_modal_amoled
	};
	public static Integer[] tts_upgrade = new Integer[]{
		R.drawable.text_to_speech_pro_modal_light,
			R.drawable.text_to_speech_pro_modal_dark,
			R.drawable.text_to_speech_pro_modal_amoled
	};
	public static Integer[] unread_duration_upgrade = new Integer[]{
		R.drawable.unread_duration_light,
			R.drawable.unread_duration_dark,
			R.drawable.unread_duration_amoled
	};
	public static Integer[] annotations_upgrade = new Integer[]{
		R.drawable.annotations,
			R.drawable.annotations_dark,
			R.drawable.annotations_amoled
	};
	public static Integer[] summarize_upgrade = new Integer[]{
		R.drawable.ai_pro_modal_light,
			R.drawable.ai_pro_modal_dark,
			R.drawable.ai_pro_modal_amoled
	};
	public static Integer[] summarize_overlimit = new Integer[]{
		R.drawable.ai_limit_modal_light,
			R.drawable.ai_limit_modal_dark,
			R.drawable.ai_limit_modal_amoled
	};
	public static Integer[] tags_empty = new Integer[]{
		R.drawable.tags_list_empty_screen, 	
			R.drawable.tags_list_empty_screen_dark,
			R.drawable.tags_list_empty_screen_amoled
	};
	public static Integer[] rules_empty = new Integer[]{
		R.drawable.rules_list_empty_screen, 	
			R.drawable.rules_list_empty_screen_dark,
			R.drawable.rules_list_empty_screen_amoled
	};
	public static Integer[] conditions_empty = new Integer[]{
		R.drawable.rule_conditions_empty_screen, 	
			R.drawable.rule_conditions_empty_screen_dark,
			R.drawable.rule_conditions_empty_screen_amoled
	};
	public static Integer[] actions_empty = new Integer[]{
		R.drawable.rule_conditions_actions_empty_screen, 	
			R.drawable.rule_conditions_actions_empty_screen_dark,
			R.drawable.rule_conditions_actions_empty_screen_amoled
	};
	public static Integer[] highlighters_empty = new Integer[]{
		R.drawable.highlighters_list_empty_screen_light, 	
			R.drawable.highlighters_list_empty_screen_dark,
			R.drawable.highlighters_list_empty_screen_amoled
	};
	public static Integer[] sort_by_magic = new Integer[]{
		R.drawable.sort_by_magic_light, 	
			R.drawable.sort_by_magic_dark,
			R.drawable.sort_by_magic_amoled
	};
	public static Integer[] image_uppgrade_bg = new Integer[]{
		R.drawable.upgrade_bgr_light, 	
			R.drawable.upgrade_bgr_dark,
			R.drawable.upgrade_bgr_amoled
	};
	public static Integer[] image_welcome_upgarded = new Integer[]{
		R.drawable.welcome_upgarded_light, 	
			R.drawable.welcome_upgarded_dark,
			R.drawable.welcome_upgarded_amoled
	};
	/**
	 * This table and the following drawable tables with four entries have one slot more than
	 * themesCount. Only their first three slots line up with the light, dark and AMOLED order.
	 */
	public static Integer[] icon_press = new Integer[]{
			R.drawable.white_press, 	//Здесь под каждую тему свои иконки для нажатия
			R.drawable.dark_press,
			R.drawable.black_press,
			R.drawable.aqua_press
	};
	/**
	 * The AMOLED slot reuses the dark drawable.
	 */
	public static Integer[] profile_admin = new Integer[]{ 
		R.drawable.superuser_light, 	
			R.drawable.superuser_dark,
			R.drawable.superuser_dark
	};
	public static Integer[] profile_add = new Integer[]{
		R.drawable.change_profile_pic_light, 	
			R.drawable.change_profile_pic_dark,
			R.drawable.change_profile_pic_amoled
	};			 		 
	public static Integer[] notifications_modal = new Integer[]{
		R.drawable.notifications_modal_light, 	
			R.drawable.notifications_modal_dark,
			R.drawable.notifications_modal_amoled
	};	
	public static Integer[] theme_button = new Integer[]{
			R.drawable.white_button,
			R.drawable.dark_button,
			R.drawable.black_button,
			R.drawable.aqua_button
	};
	public static Integer[] list_group = new Integer[]{
			R.drawable.group_light,
			R.drawable.group_dark,
			R.drawable.group_black,
			R.drawable.group_aqua
	};
	public static Integer[] reorder_view_drag_foreground = new Integer[]{
			R.drawable.reorder_view_drag_foreground_light,
			R.drawable.reorder_view_drag_foreground_dark,
			R.drawable.reorder_view_drag_foreground_black,
			R.drawable.reorder_view_drag_foreground_aqua
	};
	
	public static Integer[] reorder_view_selector = new Integer[]{
			R.drawable.reorder_view_selector_light,
			R.drawable.reorder_view_selector_dark,
			R.drawable.reorder_view_selector_black,
			R.drawable.reorder_view_selector_aqua
	};
	
	public static Integer[] edit_text_bg = new Integer[]{
			R.drawable.edit_text_bg_light,
			R.drawable.edit_text_bg_dark,
			R.drawable.edit_text_bg_black,
			R.drawable.edit_text_bg_aqua
	};
	public static Integer[] imageCustomSubscription = new Integer[]{
		R.drawable.ud_custom_subscription_light, 	
			R.drawable.ud_custom_subscription_dark,
			R.drawable.ud_custom_subscription_amoled
	};
	public static Integer[] imageProSubscription = new Integer[]{
		R.drawable.ud_pro_subscription_light, 	
			R.drawable.ud_pro_subscription_dark,
			R.drawable.ud_pro_subscription_amoled
	};
	public static Integer[] imageSupporterSubscription = new Integer[]{
		R.drawable.ud_supporter_subscription_light, 	
			R.drawable.ud_supporter_subscription_dark,
			R.drawable.ud_supporter_subscription_amoled
	};
	public static Integer[] imageTeamSubscription = new Integer[]{
		R.drawable.ud_team_subscription_light, 	
			R.drawable.ud_team_subscription_dark,
			R.drawable.ud_team_subscription_amoled
	};
	public static Integer[] imageStudentSubscription = new Integer[]{
		R.drawable.ud_student_subscription_light, 	
			R.drawable.ud_student_subscription_dark,
			R.drawable.ud_student_subscription_amoled
	};
	public static Integer[] imageSubscriptionActivatedCheck = new Integer[]{
		R.drawable.ud_subscription_activated_check_light, 	
			R.drawable.ud_subscription_activated_check_dark,
			R.drawable.ud_subscription_activated_check_amoled
	};
	public static Integer[] imageSubscriptionEndedX = new Integer[]{
		R.drawable.ud_subscription_ended_x_light, 	
			R.drawable.ud_subscription_ended_x_dark,
			R.drawable.ud_subscription_ended_x_amoled
	};
	public static Integer[] imageLanguagePro = new Integer[]{
		R.drawable.langugae_search_pro_modal_light, 	
			R.drawable.langugae_search_pro_modal_dark,
			R.drawable.langugae_search_pro_modal_amoled
	};
	public static Integer[] imageEmptyBluesky = new Integer[]{
		R.drawable.ud_bluesky_feed_empty_state_light, 	
			R.drawable.ud_bluesky_feed_empty_state_dark,
			R.drawable.ud_bluesky_feed_empty_state_amoled
	};
	public static Integer[] imageEmptyFacebookPages = new Integer[]{
		R.drawable.ud_facebook_pages_empty_state_light, 	
			R.drawable.ud_facebook_pages_empty_state_dark,
			R.drawable.ud_facebook_pages_empty_state_amoled
	};
	public static Integer[] imageEmptyTwitter = new Integer[]{
		R.drawable.ud_twitter_empty_state_light, 	
			R.drawable.ud_twitter_empty_state_dark,
			R.drawable.ud_twitter_empty_state_amoled
	};
	public static Integer[] imageEmptyTelegram = new Integer[]{
		R.drawable.ud_telegram_empty_state_light, 	
			R.drawable.ud_telegram_empty_state_dark,
			R.drawable.ud_telegram_empty_state_amoled
	};
	public static Integer[] imageDiscoverShield = new Integer[]{
		R.drawable.ud_discover_social_feeds_shield_light, 	
			R.drawable.ud_discover_social_feeds_shield_dark,
			R.drawable.ud_discover_social_feeds_shield_amoled
	};
	public static Integer[] imageCupPro = new Integer[]{
		R.drawable.cup_pro_modal_light, 	
			R.drawable.cup_pro_modal_dark,
			R.drawable.cup_pro_modal_amoled
	};
	public static Integer[] imageTranslatePro = new Integer[]{
		R.drawable.translate_saved_pro_modal_light, 	
			R.drawable.translate_saved_pro_modal_dark,
			R.drawable.translate_saved_pro_modal_amoled
	};
	public static Integer[] imageConfirmEmail = new Integer[]{
		R.drawable.confirm_email_modal_light, 	
			R.drawable.confirm_email_modal_dark,
			R.drawable.confirm_email_modal_amoled
	};
	public static Integer[] imageOfflinePro = new Integer[]{
		R.drawable.offline_pro_modal_light, 	
			R.drawable.offline_pro_modal_dark,
			R.drawable.offline_pro_modal_amoled
	};
	/**
	 * The light slot shows images fully opaque, and the next two dim them to 0.85f. This table has
	 * four entries.
	 */
	public static Float[] picture_opacity = new Float[]{  //Прозрачность просматриваемой картинки
		1f,
			.85f,
			.85f,
			1f
	};
	//цвет кнопок в форуме
	public static String[] soc_button = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_button_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_button_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_button_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_button_aqua)))
	};
	//цвет границ кнопок в форуме
	public static String[] soc_border = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_border_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_border_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_border_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_border_aqua)))
	};
	//цвет текста тела
	public static String[] soc_comment_body = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_comment_body_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_comment_body_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_comment_body_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_comment_body_aqua)))
	};
	//цвет имени пользователя в форуме
	public static String[] soc_real_name = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_real_name_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_real_name_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_real_name_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_real_name_aqua)))
	};
	//цвет имени того, на кого ответили
	public static String[] soc_reply_name = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_reply_name_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_reply_name_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_reply_name_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_reply_name_aqua)))
	};
	//цвет фона дочернего фрейма и цвет поля ввода
	public static String[] soc_child_backg = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_child_backg_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_child_backg_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_child_backg_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_child_backg_aqua)))
	};
	//цвет даты
	public static String[] soc_date = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_date_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_date_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_date_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_date_aqua)))
	};
	//фон кнопок для пилюли комментарий
	public static String[] comment_button_backg = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_add_comment_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_add_comment_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_add_comment_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_add_comment_aqua)))
	};
	//цвет квадрата под комментарием
	public static String[] fake_reply_inside = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_fake_inside_light))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_fake_inside_dark))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_fake_inside_black))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.soc_fake_inside_aqua)))
	};
	//цвета подсветки и фона
	public static String[] button_high = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.light_highlight))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.dark_highlight))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.black_highlight))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.aqua_highlight))),
	};
	/**
	 * Like the soc_ and related string tables above, each entry is resolved from app resources
	 * while the class initialises. getColor returns a packed ARGB int, 0xFFFFFF & drops the alpha
	 * byte, and %06X prints the remaining 24 bits as six upper-case hex digits. A resource color
	 * 0xFF425CFC would become "#425CFC". These strings are built once and do not follow later
	 * resource or configuration changes.
	 */
	public static String[] backg_inside = new String[]{
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.light_background))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.dark_background))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.black_background))),
			String.format("#%06X", (0xFFFFFF & InoReaderApp.context.getResources().getColor(R.color.aqua_background))),
	};
	/**
	 * Chooses the slot stored in currentTheme. theme is first clamped so that negatives and
	 * anything above 1 both become 1, which means only 0 asks for the light slot. On Android 10
	 * (Q) and later, with dark true, the system night mode decides and theme is ignored.
	 * Otherwise, theme 0 gives slot 0 and theme 1 gives slot 1, or slot 2 when isMorning is true.
	 */
	public static void changeTheme(int theme, boolean isMorning, boolean dark) {
		if (theme < 0) {
			theme = 1;
		}
		if (theme > 1) {
			theme = 1;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dark) {
			// Works on a copy of the app's current configuration; only its uiMode night bits are
			// read.
			Configuration configuration = new Configuration(InoReaderApp.context.getResources().getConfiguration());
				// The mask keeps only the night-mode bits, so other uiMode flags such as the UI
				// type cannot change which case matches.
				int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (nightMode) {
				// Night mode gives slot 1, or slot 2 when isMorning is true, mirroring the
				// non-system branch below.
				case Configuration.UI_MODE_NIGHT_YES:
					currentTheme = isMorning ? 2 : 1;
					break;
				case Configuration.UI_MODE_NIGHT_NO:
					currentTheme = 0;
					break;
				// An undefined night mode changes nothing, so currentTheme keeps its previous
				// slot, which is 0 if it was never set.
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
				default:
					break;
			}
		} else {
		// Reached below Q or when dark is false, where theme is already 0 or 1. For example,
		// changeTheme(-3, true, false) clamps -3 to 1 and sets currentTheme to 2.
		if (theme == 0) {
			currentTheme = 0;
		}	else 	{
				currentTheme = isMorning ? 2 : 1;
			}
		}
	}

	/**
	 * Builds a ripple in pressedColor with no content layer, so nothing draws until the view is
	 * touched. The mask from getRippleMask limits the ripple to a rounded rectangle with 3-pixel
	 * corners. normalColor only fills that mask, and RippleDrawable uses its mask for clipping
	 * rather than drawing it.
	 */
	public static Drawable getAdaptiveRippleDrawable(int normalColor, int pressedColor) {
		return new RippleDrawable(ColorStateList.valueOf(pressedColor), null, getRippleMask(normalColor));
	}
	private static Drawable getRippleMask(int color) {
    	// RoundRectShape takes eight radii, one x and y pair per corner, starting at the top left
    	// and going clockwise. Filling all eight with 3.0f gives four equal 3-pixel corners.
    	float[] outerRadii = new float[8];
    	Arrays.fill(outerRadii, 3.0f);
	
    	// Null inset and inner radii make a solid rounded shape rather than a frame with a hole.
    	RoundRectShape r = new RoundRectShape(outerRadii, null, null);
    	ShapeDrawable shapeDrawable = new ShapeDrawable(r);
    	shapeDrawable.getPaint().setColor(color);

       	return shapeDrawable;
	}

	/**
	 * Shows pressedColor while the view is pressed, focused or activated, and normalColor
	 * otherwise. StateListDrawable uses the first state set that matches. The empty catch-all set
	 * must therefore be added last; added earlier, it would match every state and hide
	 * pressedColor. The three specific states share one color, so their order among themselves
	 * does not change the result.
	 */
	public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor) {
    	StateListDrawable stateListDrawable = new StateListDrawable();
    	stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
    	stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
    	stateListDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressedColor));
    	stateListDrawable.addState(new int[]{}, new ColorDrawable(normalColor));

    	return stateListDrawable;
	}

	/**
	 * Packs components into an ARGB int through Color.argb. Alpha is a 0–1 fraction scaled by 255
	 * and truncated, not rounded: 1f gives 255, 0.5f gives 127 and 0.25f gives 63. r, g and b are
	 * passed through unchanged, so they are expected to lie in 0–255 already.
	 */
	public static Integer rgba(int r, int g, int b, float a) {
		return Color.argb((int) (a*255), r, g, b);
	}

	/**
	 * Keeps the red, green and blue of color and replaces its alpha with ratio, discarding the old
	 * alpha. withAlpha(0x80FF0000, 1f) gives 0xFFFF0000, and withAlpha(0xFF425CFC, 0.5f) gives
	 * 0x7F425CFC.
	 */
	public static Integer withAlpha(int color, float ratio)   {
		return Colors.rgba(Color.red(color),
				Color.green(color),
				Color.blue(color),
				ratio);
	}
	/**
	 * Installs d as the view's whole background, replacing whatever was there.
	 */
	public static void setColor(View v, Drawable d) {
		v.setBackground(d);
	}
	/**
	 * While pressed the view shows color; in every other state the background is fully transparent
	 * (0x00000000), so only the view's own content shows. The 400 ms exit fade lets the press
	 * color fade out when the finger lifts. No enter fade is set, so the color appears at once.
	 */
	public static void setColorSelector(View v, int color) {
		StateListDrawable selector = new StateListDrawable();
		selector.setExitFadeDuration(400);
		selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
		selector.addState(new int[]{}, new ColorDrawable(0x00000000));
		v.setBackground(selector);
	}
	/**
	 * Same as the two-argument form, except that the resting background is colorN instead of
	 * transparent and pressing fades in over 200 ms.
	 */
	public static void setColorSelector(View v, int colorA, int colorN) {
		StateListDrawable selector = new StateListDrawable();
		selector.setExitFadeDuration(400);
		selector.setEnterFadeDuration(200);
		selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colorA));
		selector.addState(new int[]{}, new ColorDrawable(colorN));
		v.setBackground(selector);
	}
	/**
	 * anim is the enter fade in milliseconds, and the exit fade is twice that: anim 150 gives 150
	 * ms in and 300 ms out. With anim at 0 or below, no durations are set, so state changes swap
	 * colors without a fade.
	 */
	public static void setColorSelector(View v, int colorA, int colorN, int anim) {
		StateListDrawable selector = new StateListDrawable();
		if (anim > 0) {
		selector.setExitFadeDuration(anim*2);
		selector.setEnterFadeDuration(anim);
		}
		selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(colorA));
		selector.addState(new int[]{}, new ColorDrawable(colorN));
		v.setBackground(selector);
	}
	/**
	 * ColorStateList picks the first row whose states all match. Pressed and selected both give
	 * colorA. The -state_selected row matches any state set without selected and gives colorN.
	 * Since every state set is either selected or not, the three rows cover all cases and no
	 * fallback row is needed. A view that is pressed but not selected still gets colorA, because
	 * the pressed row comes first.
	 */
	public static void setTextColorSelector(TextView v, int colorA, int colorN) {
		ColorStateList list = new ColorStateList(new int[][]{
			new int[]{ android.R.attr.state_pressed },
			new int[]{ android.R.attr.state_selected },
			new int[]{ -android.R.attr.state_selected },
		}, new int[]{
				colorA, colorA, colorN
		});
		v.setTextColor(list);
	}
	/**
	 * radius goes straight to setCornerRadius, which takes pixels, so callers holding dp values
	 * must convert them first. Each call builds a new GradientDrawable, so two views styled this
	 * way never share one background object.
	 */
	public static void setShape(View v, int color, int radius) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(radius);
		v.setBackground(shape);
	}
	/**
	 * Recolors the vertical scrollbar thumb through reflection on View's non-public scroll cache.
	 * It reads the mScrollCache field, then that object's scrollBar field, then calls its
	 * setVerticalThumbDrawable with a new rounded shape. Any exception on the way, such as a
	 * missing field or method or a null cache object, is caught and ignored, and the thumb keeps
	 * its previous look.
	 */
	public static void setScrollBarColor(View v, int color) {
		try {
			//Replace the vertical scrollbar thumb through the hidden scroll cache
			Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
			scrollCacheField.setAccessible(true);
			Object scrollCache = scrollCacheField.get(v);
			// getClass follows the cache object's runtime class. getDeclaredField searches only
			// that class itself, not its superclasses.
			Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
			scrollBarField.setAccessible(true);
			Object scrollBar = scrollBarField.get(scrollCache);
			Method verticalScrollBarDrawable = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
			verticalScrollBarDrawable.setAccessible(true);
			GradientDrawable shape = new GradientDrawable();
			shape.setColor(color);
			// Thumb with an 8dp corner radius and a 4dp width. A height of -1 gives the shape no
			// intrinsic height, so the scrollbar's own bounds decide it.
			shape.setCornerRadius(UIutils.dp2px(8f));
			shape.setSize(UIutils.dp2px(4f), -1);
			verticalScrollBarDrawable.invoke(scrollBar, shape);
		} catch (Exception e) {	}
	}
	/**
	 * Returns the same drawable that setColorSelector(View, int) installs: color while pressed,
	 * transparent otherwise, with a 400 ms exit fade. This lets callers place it themselves
	 * instead of setting it as a background.
	 */
	public static Drawable makeSelector(int color) {
		StateListDrawable selector = new StateListDrawable();
		selector.setExitFadeDuration(400);
		selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
		selector.addState(new int[]{}, new ColorDrawable(0x00000000));
		return selector;
	}
	/**
	 * As above, but with color2 as the resting background instead of transparent.
	 */
	public static Drawable makeSelector(int color, int color2) {
		StateListDrawable selector = new StateListDrawable();
		selector.setExitFadeDuration(400);
		selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
		selector.addState(new int[]{}, new ColorDrawable(color2));
		return selector;
	}
	/**
	 * Scores how dark a color is, from 0 for white to 1 for black, as one minus the weighted luma
	 * 0.299R + 0.587G + 0.114B divided by 255. Alpha is ignored. For 0xFF425CFC: 19.734 + 54.004 +
	 * 28.728 = 102.466, and /255 ≈ 0.402, so the result is about 0.598.
	 */
	public static double dartIntensity(int color) {
		return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color))/255;
	}
	/**
	 * Reads the top byte back as a 0–1 fraction. The shift is arithmetic, so for an opaque color
	 * such as 0xFF000000 it yields -1, and masking with 0xFF turns that back into 255, giving 1.0.
	 * It inverts rgba only up to truncation: rgba(..., 0.5f) stores 127, which reads back as about
	 * 0.498.
	 */
	public static float getAlpha(int color) {
		return ((color >> 24)&0xFF)/255f;
	}
}
