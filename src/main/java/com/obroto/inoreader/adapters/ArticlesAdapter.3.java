package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.inotypes.InoHighlightedSection;
import com.obroto.inoreader.swipelist.BaseSwipeAdapter;
import com.obroto.inoreader.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class ArticlesAdapter extends BaseSwipeAdapter {

    private Activity activity;

    public int viewType;
    public int titleSize;
    public int nickSize;
    public int contentSize;
    public int dateSize;
    public int maxLines;
    int displayWidth, displayHeight;
    //max preview length in characters
    int MAX_SMALL_LENTGTH_PORTRAIT, MAX_SMALL_LENTGTH_LANSCAPE;
    int MAX_SMALL_LENTGTH;

    public class PositionPair {
        public int offset, count;

        PositionPair(int o, int c) {
            offset = o;
            count = c;
        }
    }

    /**
     * Returns an age label for the article at this position, or "" when the position is past the
     * end of the list.
     */
    String getTime(int position) {
        if (position >= InoReaderApp.dataManager.mListInoArticles.size())
            return "";

        // crawlTimeMsec is turned into a string and parsed as a double before the cast to long, so
        // whatever type it holds must print as a plain number.
        double creationtime = Double.parseDouble(String.valueOf(InoReaderApp.dataManager.mListInoArticles.get(position).crawlTimeMsec));
        // ticks is the age in whole minutes. A crawl time in the future gives a negative value,
        // which falls into "now".
        long ticks = (System.currentTimeMillis() - (long) creationtime) / 60000;
        if (ticks < 2)
            return "now";
        if (ticks < 60)
            return ticks + "m";
        if (ticks >= 60 && ticks < 24 * 60)
            return ticks / 60 + "h";
        if (ticks >= 24 * 60 && ticks < 24 * 7 * 60)
            return ticks / (24 * 60) + "d";
        // 50400 minutes is 35 days (5 weeks), so week labels cover 1 to 5 weeks and anything older
        // shows month and year.
        if (ticks >= 24 * 7 * 60 && ticks < 50400)
            return Math.round(ticks / (24.0f * 7 * 60) + 0.33) + "w";
        if (ticks >= 50400) {
            Date date = new Date(Long.valueOf((long) (double) creationtime));
            // The pattern uses the default locale, so month names follow the device language.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
            String dateFormatted = formatter.format(date);
            return dateFormatted;
        }
        return "";
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not reach other users of the
     * same resource. The size is used for both width and height.
     */
    private Drawable getTintedDrawable(int resId, int color, int size) {
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(InoReaderApp.context, resId));
        DrawableCompat.setTint(icon.mutate(), color);
        icon.setBounds(0, 0, size, size);
        return icon;
    }

    /**
     * Builds the nick line, then the truncated content preview, as one spanned string. Any
     * exception is logged and the TextView keeps its previous text.
     */
    void SetSpannedText(InoFeedArticle article, TextView textView, String nick, String content, int nickStyle, int messageStyle,
                        int nickSize, int messageSize, int nickColor, int messageColor, boolean cacheMode) {
        try {

            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // In cache mode the leading space is a placeholder that the comment icon covers.
            String sComment = cacheMode ? (" " + nick) : nick;
            // The newline belongs to the nick part, so content highlight ranges stay relative to
            // the preview alone.
            if (content.length() > 0)
                sComment = sComment + "\n";

            // Sizes are scaled by density into pixels, because TextAppearanceSpan takes its size
            // in pixels.
            int ns = (int) (nickSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
            TextAppearanceSpan tSpan = new TextAppearanceSpan("sans-serif-medium", nickStyle, ns, null,  null);
            SpannableStringBuilder s = new SpannableStringBuilder(sComment);
            s.setSpan(tSpan, 0, sComment.length(), 0);
            s.setSpan(new ForegroundColorSpan(nickColor), 0, sComment.length(), 0);

            // the leading space is replaced by the comment icon, shifting highlight ranges by one
            int offset = 0;
            if (cacheMode) {
                offset = 1;
                // The icon is as tall as the nick text.
                Drawable ico = getTintedDrawable(R.drawable.channel_comment, nickColor, (int) tSpan.getTextSize());
                s.setSpan(new ImageSpan(ico, ImageSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if (article.highlightedSections.size() > 0) {
                for (InoHighlightedSection hssec : article.highlightedSections)
                    if (hssec.type == 1) {
                        s.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start + offset, hssec.range.end + offset, 0);
                    }
            }

            if (content.length() > 0) {
                // The limit is picked again on every call, so a rotation after initMaxLegth still
                // gets the right length.
                MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
                int max = content.length() > MAX_SMALL_LENTGTH ? MAX_SMALL_LENTGTH : content.length();

                String preview = content.length() > MAX_SMALL_LENTGTH ? content.substring(0, MAX_SMALL_LENTGTH) : content;

                SpannableStringBuilder p = new SpannableStringBuilder(preview);

                ns = (int) (messageSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
                tSpan = new TextAppearanceSpan("sans-serif", messageStyle, ns, null,  null);

                p.setSpan(tSpan, 0, max, 0);
                p.setSpan(new ForegroundColorSpan(messageColor), 0, max, 0);

                if (article.highlightedSections.size() > 0) {
                    for (InoHighlightedSection hssec : article.highlightedSections)
                        if (hssec.type == 2) {
                            // A section is drawn only if it ends inside the truncated preview. A
                            // section crossing the cut is dropped entirely rather than clipped.
                            if (hssec.range.end <= max)
                                p.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start, hssec.range.end, 0);
                        }
                }
                s.append(p);
            }
            textView.setText(s);
        } catch (Exception e) {
            Log.e("INOREADER", "SetSpannedText exception: " + e.toString());
        }
    }


    void SetBlogText(InoFeedArticle article, TextView textView, String nick, String author_id, String content, int nickStyle, int authorStyle, int messageStyle,
                     int nickSize, int authorSize, int messageSize, int nickColor, int authorColor, int messageColor, boolean cacheMode) {
        try {

            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            String sComment = cacheMode ? (" " + nick) : nick;
            int offset = cacheMode ? 1 : 0;

            int ns = (int) (nickSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
            TextAppearanceSpan tSpan = new TextAppearanceSpan("sans-serif-medium", nickStyle, ns, null,  null);

            SpannableStringBuilder s = new SpannableStringBuilder(sComment);

            s.setSpan(tSpan, 0, sComment.length(), 0);
            s.setSpan(new ForegroundColorSpan(nickColor), 0, sComment.length(), 0);

            if (cacheMode) {
                Drawable ico = getTintedDrawable(R.drawable.channel_comment, nickColor, (int) tSpan.getTextSize());
                s.setSpan(new ImageSpan(ico, ImageSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Microblog articles never get title highlights on the nick line.
            if(!article.articleType.equals("microblog") && article.highlightedSections.size() > 0) {
                for (InoHighlightedSection hssec : article.highlightedSections)
                    if (hssec.type == 1) {
                        s.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start + offset, hssec.range.end + offset, 0);
                    }
            }

            if (author_id.length() > 0) {
                sComment = " @" + author_id;
                SpannableStringBuilder a = new SpannableStringBuilder(sComment);

                ns = (int) (authorSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
                tSpan = new TextAppearanceSpan("sans-serif", authorStyle, ns, null,  null);

                a.setSpan(tSpan, 0, sComment.length(), 0);
                a.setSpan(new ForegroundColorSpan(authorColor), 0, sComment.length(), 0);
                s.append(a);
            }

            //expanded blog text
            if (content.length() > 0) {
                s.append(new SpannableStringBuilder("\n"));

                MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
                int max = content.length() > MAX_SMALL_LENTGTH ? MAX_SMALL_LENTGTH : content.length();

                String preview = content.length() > MAX_SMALL_LENTGTH ? content.substring(0, MAX_SMALL_LENTGTH) : content;

                SpannableStringBuilder p = new SpannableStringBuilder(preview);

                ns = (int) (messageSize * InoReaderApp.context.getResources().getDisplayMetrics().density);
                tSpan = new TextAppearanceSpan("sans-serif", messageStyle, ns, null,  null);

                p.setSpan(tSpan, 0, max, 0);
                p.setSpan(new ForegroundColorSpan(messageColor), 0, max, 0);

                //highlight cues
                if (article.highlightedSections.size() > 0) {
                    // A preview that begins with a newline moves each highlight one character to
                    // the right, so it stays over the same text.
                    boolean nl = preview.startsWith("\n");
                    int delta = nl ? 1 : 0;
                    for (InoHighlightedSection hssec : article.highlightedSections)
                        if (hssec.type == 2) {
                            if (hssec.range.end <= max)
                                p.setSpan(new BackgroundColorSpan(Colors.HIGHLIGHT_COLORS[Colors.currentTheme][hssec.color - 1]), hssec.range.start + delta, hssec.range.end + delta, 0);
                        }
                }
                s.append(p);
            }
            textView.setText(s);
        } catch (Exception e) {
            Log.e("INOREADER", "SetSpannedText exception: " + e.toString());
        }
    }

    // make sure the whole lines are annotated
    // note that what you give to this function isn't exactly what will get annotated,
    // but what will get annotation along with the paragraph
    private void addParagraphSpan(final Spannable text, final Object what, final int start0, final int end0) {
        final int textLength = text.length();
        int start = start0, end = end0;

        // start moves back to just after the previous '\n', or to 0.
        if (start != 0 && start != textLength)
            if (text.charAt(start - 1) != '\n')
                do
                    start--;
                while (start > 0 && text.charAt(start - 1) != '\n');

        // end moves forward until it is just past a '\n', or reaches the text length.
        if (end != 0 && end != textLength)
            if (text.charAt(end - 1) != '\n')
                do
                    end++;
                while (end < textLength && text.charAt(end - 1) != '\n');

        text.setSpan(what, start, end, Spanned.SPAN_PARAGRAPH);
    }


    /**
     * Sets the preview limit to three lines of the narrowest glyph. For example, a 1080 px width
     * and a 9 px "i" give 3 * 120 = 360 characters.
     */
    void initMaxLegth() {
        //init max preview length from the width of a small character
        TextView tv = new TextView(activity);
        // The glyph is measured at 12sp, so larger preview fonts fill more than three lines before
        // truncation.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        textPaint.getTextBounds("i", 0, 1, bounds);
        bounds.height();
        int w = bounds.width();
        // A zero width would divide by zero, so the fixed 1000-character limit is used instead.
        if (w > 0) {
            MAX_SMALL_LENTGTH_PORTRAIT = 3 * (displayWidth / w);
            // Landscape uses displayHeight as its line width, which holds only if displayWidth and
            // displayHeight were taken in portrait.
            MAX_SMALL_LENTGTH_LANSCAPE = 3 * (displayHeight / w);
        } else {
            MAX_SMALL_LENTGTH_PORTRAIT = 1000;
            MAX_SMALL_LENTGTH_LANSCAPE = 1000;
        }
        MAX_SMALL_LENTGTH = InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT ? MAX_SMALL_LENTGTH_PORTRAIT : MAX_SMALL_LENTGTH_LANSCAPE;
        Log.i("INOREADER", " ===== MAX_SMALL_LENTGTH = " + MAX_SMALL_LENTGTH);
    }

    //take in account the viewtype and the device type
    void initFontSizes() {
        if (InoReaderApp.settings.GetLargeFonts()) {
            if (viewType == 2)
                if (InoReaderApp.isTablet) {
                    titleSize = 22;
                    nickSize = 18;
                    contentSize = 18;
                    dateSize = 14;
                    maxLines = 3;
                } else {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 14;
                    maxLines = 3;
                }
            else {
                if (InoReaderApp.isTablet) {
                    titleSize = 20;
                    nickSize = 18;
                    contentSize = 18;
                    dateSize = 14;
                    maxLines = 3;
                } else {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 14;
                    maxLines = 3;
                }
            }
        } else { //small font or normal font
            if (viewType == 2)
                if (InoReaderApp.isTablet) {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 12;
                    maxLines = 3;
                } else {
                    titleSize = 16;
                    nickSize = 14;
                    contentSize = 14;
                    dateSize = 12;
                    maxLines = 4;
                }
            else {
                if (InoReaderApp.isTablet) {
                    titleSize = 18;
                    nickSize = 16;
                    contentSize = 16;
                    dateSize = 12;
                    maxLines = 3;
                } else {
                    titleSize = 16;
                    nickSize = 14;
                    contentSize = 14;
                    dateSize = 12;
                    maxLines = 4;
                }
            }
        }
    }

    PaintDrawable getGradient() {

        // resize runs whenever the drawable's bounds change, so the gradient always spans the full
        // height.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                int c1 = Colors.rgba(16, 14, 26, 0.5f);
                int c2 = Colors.rgba(16, 14, 26, 0.31f);
                int c3 = Colors.rgba(16, 14, 26, 0.23f);
                int c4 = Colors.rgba(16, 14, 26, 0.15f);
                int c5 = Colors.rgba(16, 14, 26, 0.12f);
                int c6 = Colors.rgba(16, 14, 26, 0.12f);
                int c7 = Colors.rgba(16, 14, 26, 0.23f);
                int c8 = Colors.rgba(16, 14, 26, 0.6f);
                int c9 = Colors.rgba(16, 14, 26, 0.8f);

                // Non-zero themes darken the top two stops more strongly.
                if (Colors.currentTheme != 0) {
                    c1 = Colors.rgba(0, 0, 0, 0.9f);
                    c2 = Colors.rgba(0, 0, 0, 0.5f);
                }

                // The nine colors must match the nine stop positions one for one, or
                // LinearGradient throws.
                return new LinearGradient(0, 0, 0, height, new int[]{c1, c2, c3, c4, c5, c6, c7, c8, c9},
                        new float[]{0f, 0.06f, 0.13f, 0.21f, 0.28f, 0.43f, 0.59f, 0.83f, 1},
                        Shader.TileMode.REPEAT);
            }
        };

        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        return p;

    }


    /**
     * Returns the first annotation's text, or else its note, marked with a colored dot. With no
     * annotations, it returns original_origin_title instead. Returns null when neither exists or
     * the JSON cannot be read.
     */
    SpannableStringBuilder annotationString(InoFeedArticle article) {
        String annotation = null;
        if (article.annotations != null && article.annotations.length() > 0) {
            try {
                // Only element 0 is read, and a non-empty "text" takes priority over "note".
                if (!article.annotations.getJSONObject(0).isNull("text") && article.annotations.getJSONObject(0).getString("text").length() > 0)
                    annotation = article.annotations.getJSONObject(0).getString("text");
                else if (!article.annotations.getJSONObject(0).isNull("note") && article.annotations.getJSONObject(0).getString("note").length() > 0)
                    annotation = article.annotations.getJSONObject(0).getString("note");
                if (annotation != null) {
                    SpannableStringBuilder annotationSpan = new SpannableStringBuilder("\u25cf " + annotation);
                    annotationSpan.setSpan(new ForegroundColorSpan(Colors.INOSTAR_COLOR[Colors.currentTheme]), 0, 1, 0);
                    return annotationSpan;
                } else return null;
            } catch (JSONException e) {
            }
        } else {
            if (article.original_origin_title != null && article.original_origin_title.length() > 0) {
                annotation = article.original_origin_title;
                SpannableStringBuilder annotationSpan = new SpannableStringBuilder(annotation);
                // In view type 2 the origin title keeps the TextView's own color.
                if (viewType != 2)
                    annotationSpan.setSpan(new ForegroundColorSpan(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]), 0, annotation.length(), 0);
                return annotationSpan;
            }
            return null;
        }
        return null;
    }

    /**
     * Bolds only the first occurrence of each term. A term that is missing gives index -1, and the
     * resulting setSpan exception is swallowed, so that term is skipped.
     */
    void SetSuggestionText(TextView textView, String sourceString, String[] terms) {
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        SpannableStringBuilder spannableText = new SpannableStringBuilder(sourceString);

        for (int i = 0; i < terms.length; i++) {
            try {
                int startTitleBlack = sourceString.indexOf(terms[i]);
                int endTitleBlack = startTitleBlack + terms[i].length();
                spannableText.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, (int) textView.getTextSize(), null,  null), startTitleBlack, endTitleBlack, 0);
            } catch (Exception e) {
            }
        }

        textView.setText(spannableText);
    }

    @Override
    public Object getItem(int position) {
        // Always returns null, so callers cannot get items from this adapter.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items move.
        return position;
    }
}
