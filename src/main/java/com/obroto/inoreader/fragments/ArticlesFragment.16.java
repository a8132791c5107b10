package com.obroto.inoreader.fragments;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoFeedArticleResult;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;
import java.util.ArrayList;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener
{
    public Activity activity;
    public ArticlesAdapter adapter_articles;
    public InoListView list_articles;
    public View view;

    TextView tvTopTitle;
    LinearLayout topView;
    HorizontalScrollView hsvTopView;
    LinearLayout llTopViewContainer;
    LinearLayout lineTopView;

    private SwipeToLoadLayout swipeToLoadLayout;

    GetArticlesFromDbTask giafdb = null;
    GetInoArticlesTask giat = null;
    boolean isTrending = false;
    int currentTrending = 0;
    ViewGroup headerArtTags = null;
    Flow flowArtTags = null;
    TextView[] scopeButtons = new TextView[2];
    LinearLayout topLine;
    int scope_idx = 0;
    int prev_scope_idx = 0;
    TextView textTitle;
    LinearLayout viewSelectedButton;
    RelativeLayout rlSelectedButton;
    String currentTitle = "";
    ArrayList<InoTagSubscription> artTags = new ArrayList<>();
    int visibleTagsButtonsCount = 0;

    @Override
    public boolean keyDownProcessed(int keyCode, KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean keyUpProcessed(int keyCode, KeyEvent event)
    {
        return false;
    }
    // ------------------------------------------------------------------------------------------------------

    void showDialogSizes()
    {
        final Activity act = getActivity();

        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText boxTitleSize = new EditText(act);
        boxTitleSize.setText(String.valueOf(adapter_articles.titleSize));
        boxTitleSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxTitleSize);

        final EditText boxContentSize = new EditText(act);
        boxContentSize.setText(String.valueOf(adapter_articles.contentSize));
        boxContentSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxContentSize);

        final EditText boxDateSize = new EditText(act);
        boxDateSize.setText(String.valueOf(adapter_articles.dateSize));
        boxDateSize.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxDateSize);

        final EditText boxMaxLines = new EditText(act);
        boxMaxLines.setText(String.valueOf(adapter_articles.maxLines));
        boxMaxLines.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(boxMaxLines);

        AlertDialog.Builder builder = new AlertDialog.Builder(act, Colors.dialog_theme[Colors.currentTheme]);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Any box left empty makes parseInt throw here; the input type limits entry to
                // digits but not to non-empty text.
                int titleSize = Integer.parseInt(boxTitleSize.getText().toString());
                int contentSize = Integer.parseInt(boxContentSize.getText().toString());
                int dateSize = Integer.parseInt(boxDateSize.getText().toString());
                int maxLines = Integer.parseInt(boxMaxLines.getText().toString());

                Log.i("INOREADER", "Sizes: [" + titleSize + "][" + contentSize + "][" + dateSize + "][" + maxLines +
                        "]");

                adapter_articles.titleSize = titleSize;
                adapter_articles.contentSize = contentSize;
                adapter_articles.dateSize = dateSize;
                adapter_articles.maxLines = maxLines;
                adapter_articles.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    // ------------------------------------------------------------------------------------------------------

    void cancelArticlesDownload()
    {
        RemoveLoadingItem();
        if (giafdb != null)
        {
            giafdb.cancel(true);
            // Calling onPostExecute by hand with an empty result lets the task's own completion
            // code run its cleanup even though cancel() stops the normal callback; the field is
            // then cleared so a later download is not seen as running.
            giafdb.onPostExecute(new ArrayList<>());
            giafdb = null;
        }
        if (giat != null)
        {
            giat.cancel(true);
            // Same pattern for the network task: a failed result is fed in so its end-of-load
            // handling runs once.
            InoFeedArticleResult inofar = new InoFeedArticleResult();
            inofar.success = false;
            giat.onPostExecute(inofar);
            giat = null;
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void styleScopeButtons(boolean anim)
    {
        if (anim)
        {
            // The selector spans one of the scope buttons: width is the container width split
            // evenly, less 2dp on each side, so with a 300px container and two buttons each slot
            // is 150px.
            int btnWidth = rlSelectedButton.getWidth() / scopeButtons.length;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(btnWidth - UIutils.dp2px(4), UIutils.dp2px(28));
            lp.setMargins(prev_scope_idx * btnWidth + UIutils.dp2px(2), UIutils.dp2px(2), UIutils.dp2px(0), UIutils.dp2px(0));

            final RelativeLayout.LayoutParams params = lp;
            final int oldLeftMargin = prev_scope_idx * btnWidth + UIutils.dp2px(2);
            final int newLeftMargin = scope_idx * btnWidth + UIutils.dp2px(2);

            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // Left margin moves linearly in interpolated time from the old slot to the new
                    // one; the same params object is reused and reapplied on every frame.
                    params.leftMargin = (int) (oldLeftMargin + (newLeftMargin - oldLeftMargin) * interpolatedTime);
                    viewSelectedButton.setLayoutParams(params);
                }
            };
            a.setDuration(250);
            a.setInterpolator(new DecelerateInterpolator(1.0f));
            viewSelectedButton.startAnimation(a);
        }
        else
        {
            // Without animation the width is read after 250ms, presumably after layout, since
            // getWidth() is 0 before the container is measured. The null check covers the view
            // being torn down in that window.
            InoReaderApp.mainHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (rlSelectedButton != null)
                    {
                        int btnWidth = rlSelectedButton.getWidth() / scopeButtons.length;
                        RelativeLayout.LayoutParams lp =
                                new RelativeLayout.LayoutParams(btnWidth - UIutils.dp2px(4), UIutils.dp2px(28));
                        lp.setMargins(scope_idx * btnWidth + UIutils.dp2px(2), UIutils.dp2px(2), UIutils.dp2px(0),
                                UIutils.dp2px(0));
                        viewSelectedButton.setLayoutParams(lp);
                    }
                }
            }, 250);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void setBarTitle(boolean forced)
    {
        int pos = UIutils.listViewScrollOffset(list_articles);
        int listTop = pos + list_articles.getPaddingTop();
        if (isTrending)
        {
            // In trending mode the top strip scrolls with the list until it is 28dp up, then stays
            // pinned at -28dp, leaving only the lower part in view.
            if (listTop < UIutils.dp2px(28))
            {
                topView.setY(-listTop);
            }
            else
            {
                topView.setY(-UIutils.dp2px(28));
            }
        }

        String newTitle;
        // Below 24dp of scroll the bar shows a blank title (a single space, not empty) and the
        // list's own title stays in view; past that the stream title moves into the action bar.
        if (listTop < UIutils.dp2px(24))
        {
            topLine.setVisibility(View.INVISIBLE);
            newTitle = " ";
        }
        else
        {
            newTitle = InoReaderApp.dataManager.item_title;
            topLine.setVisibility(isTrending ? View.INVISIBLE : View.VISIBLE);
        }

        // Skips reanimating when the title has not changed, unless the caller forces it.
        if (currentTitle.equals(newTitle) && !forced)
        {
            return;
        }

        TextView titleView = textTitle;
        if (isTrending)
        {
            titleView = tvTopTitle;
        }

        currentTitle = newTitle;
        // The in-list title always shows the stream title; only the action bar switches between it
        // and the blank.
        titleView.setText(InoReaderApp.dataManager.item_title);

        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        SpannableString tt = new SpannableString(newTitle);
        tt.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, tt.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tt.setSpan(new TextAppearanceSpan("sans-serif", Typeface.BOLD, UIutils.dp2px(16), null, null), 0, newTitle.length(), 0);

        final TextView tt2 = titleView;
        final View toolbarTitle = getToolbarTitle();
        if (toolbarTitle != null)
        {
            // " " here means the list title is in view: the bar title fades in and the in-list
            // title fades out; otherwise the reverse, with the bar title set at the end of its
            // fade-out.
            if (!currentTitle.equals(" "))
            {
                ab.setTitle(tt);

                AlphaAnimation a = new AlphaAnimation(0, 1);
                a.setDuration(250);
                toolbarTitle.startAnimation(a);
                AlphaAnimation b = new AlphaAnimation(1, 0);
                b.setDuration(250);
                b.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        tt2.setAlpha(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                titleView.startAnimation(b);
            }
            else
            {
                AlphaAnimation a = new AlphaAnimation(1, 0);
                a.setDuration(250);
                a.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        ab.setTitle(currentTitle);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                toolbarTitle.startAnimation(a);

                AlphaAnimation b = new AlphaAnimation(0, 1);
                b.setDuration(250);
                b.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        tt2.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                titleView.startAnimation(b);
            }
        }
        else
        {
            ab.setTitle(tt);
        }


    }

    // ------------------------------------------------------------------------------------------------------

    private View getToolbarTitle()
    {
        // The toolbar's title TextView has no id to look up, so the first TextView child is taken;
        // null means no title view exists yet and the title is set without animation.
        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        int tc = tb.getChildCount();
        for (int i = 0; i < tc; i ++) {
            View child = tb.getChildAt(i);
            if (child instanceof TextView) {
                return child;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------

    void setupTopView()
    {
        topView = (LinearLayout) view.findViewById(R.id.ll_top_view);
        tvTopTitle = (TextView) view.findViewById(R.id.tv_top_title);
        hsvTopView = (HorizontalScrollView) view.findViewById(R.id.hsv_top_view);
        llTopViewContainer = (LinearLayout) view.findViewById(R.id.ll_top_view_container);
        lineTopView = view.findViewById(R.id.line_top_view);

        topView.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        tvTopTitle.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        lineTopView.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        llTopViewContainer.removeAllViews();
        // Trending is recognised by the stream id suffix; only then are the three subtopic tabs
        // built and the list padded to leave room for the top strip.
        isTrending = InoReaderApp.dataManager.item_id.endsWith("state/com.google/trending");
        if (isTrending)
        {
            tvTopTitle.setText(activity.getString(R.string.text_1037));

            String[] items = new String[3];
            items[0] = activity.getString(R.string.text_1038);
            items[1] = activity.getString(R.string.text_1039);
            items[2] = activity.getString(R.string.text_1040);

            for (int i = 0; i < items.length; i++)
            {
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(activity)
                        .inflate(R.layout.item_subtopic, null);
                rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                ((TextView)rl.findViewById(R.id.text_subtopic)).setText(items[i]);
                ((TextView)rl.findViewById(R.id.text_subtopic)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                if (currentTrending == i)
                {
                    rl.findViewById(R.id.line_subtopic).setVisibility(View.VISIBLE);
                    rl.findViewById(R.id.line_subtopic).setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                }
                else
                {
                    rl.findViewById(R.id.line_subtopic).setVisibility(View.INVISIBLE);
                }
                // The tab index is kept as the view tag so the click handler can pick the
                // subtopic; a tap rebuilds the tabs to move the underline and reloads articles.
                rl.setTag(i);
                rl.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        currentTrending = (int) v.getTag();
                        setupTopView();
                        refreshArticles();
                    }
                });
                llTopViewContainer.addView(rl);
            }

            // In search mode the strip is hidden and all the trending padding and margins are
            // zeroed, so the list starts at the top.
            if (InoReaderApp.dataManager.modeSearch)
            {
                topView.setVisibility(View.GONE);
                swipeToLoadLayout.setPadding(0, 0, 0, 0);
                list_articles.setPadding(0, 0, 0, 0);
                UIutils.setMargins(list_articles, 0, 0, 0, 0);
                swipeToLoadLayout.headerView().setPadding(0, 0, 0, 0);
            }
            else
            {
                topView.setVisibility(View.VISIBLE);
                swipeToLoadLayout.setPadding(0, UIutils.dp2px(70), 0, 0);
                list_articles.setPadding(0, UIutils.dp2px(28), 0, 0);
                UIutils.setMargins(list_articles, 0, -UIutils.dp2px(20), 0, 0);
                swipeToLoadLayout.headerView().setPadding(0, UIutils.dp2px(20), 0, 0);
            }
        }
        else
        {
            topView.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void updateHeaderArtTags()
    {
        if (headerArtTags == null)
        {
            return;
        }

        // Every chip is rebuilt from scratch: the container is emptied, the Flow helper's
        // references are cleared and the helper is re-added, since the Flow lives inside the same
        // ConstraintLayout that removeAllViews just cleared.
        ConstraintLayout cl = headerArtTags.findViewById(R.id.cl_tags_container);
        cl.removeAllViews();
        flowArtTags.setReferencedIds(new int[0]);
        cl.addView(flowArtTags);

        // Clear selected tags button
        boolean flagSelected = false;
        for (InoTagSubscription ts : artTags)
        {
            if (ts.selected)
            {
                flagSelected = true;
                break;
            }
        }
        if (flagSelected)
        {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.header_tags_clear, null);
            LinearLayout button = v.findViewById(R.id.ll_clear_selected_tags);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(UIutils.dp2px(16));
            gd.setStroke(UIutils.dp2px(1), Colors.SEPARATOR_COLOR[Colors.currentTheme]);
            button.setBackground(gd);
            ImageView icon = button.findViewById(R.id.img_clear_selected_tags);
            icon.setColorFilter(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            TextView text = button.findViewById(R.id.tv_clear_selected_tags);
            text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            v.setTag(1000000);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    butTagTap(v);
                }
            });

            // Flow refers to children by id, so each inflated chip needs its own generated id
            // before it is added to both the layout and the Flow.
            v.setId(View.generateViewId());
            cl.addView(v);
            flowArtTags.addView(v);
        }

        // The loop runs to visibleTagsButtonsCount but skips indices past artTags, so a count
        // larger than the list only shows what exists.
        for (int i = 0; i < visibleTagsButtonsCount; i++)
        {
            if (i < artTags.size())
            {
                InoTagSubscription ts = artTags.get(i);
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.header_tags_but, null);
                LinearLayout button = v.findViewById(R.id.ll_tags_button);

                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(UIutils.dp2px(16));

                TextView t1 = (TextView) button.findViewById(R.id.tv_title);
                t1.setText(ts.title);

                if (ts.selected)
                {
                    t1.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

                    gd.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                }
                else
                {
                    t1.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    gd.setColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    gd.setStroke(UIutils.dp2px(1), Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                }
                button.setBackground(gd);

                v.setTag(i);
                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        butTagTap(v);
                    }
                });

                v.setId(View.generateViewId());
                cl.addView(v);
                flowArtTags.addView(v);
            }
        }

        // The whole tag header is hidden when there are no tags, including the clear button.
        headerArtTags.setVisibility(artTags.size() == 0 ? View.GONE : View.VISIBLE);

        TextView t1 = (TextView) headerArtTags.findViewById(R.id.tv_show_more_less);
        // The show more/less control only appears with more than 10 tags. Its label gives the next
        // step size: with 23 tags and 10 visible it offers min(10, 13) = 10 more, with 20 visible
        // it offers 3.
        if (artTags.size() <= 10)
        {
            t1.setVisibility(View.GONE);
        }
        else
        {
            t1.setVisibility(View.VISIBLE);
            if (visibleTagsButtonsCount < artTags.size())
            {
                t1.setText(String.format(getString(R.string.text_1064),
                        String.valueOf(Math.min(10, artTags.size() - visibleTagsButtonsCount))));
            }
            else
            {
                t1.setText(getString(R.string.text_1065));
            }
            t1.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            t1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    butTagsShowTap();
                }
            });
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void reloadArtTags()
    {
        // Tag chips are only built for the all-tags stream; other streams leave artTags untouched.
        if (InoReaderApp.dataManager.item_id.equals("state/com.google/tags"))
        {
            // First clear the list
            artTags.clear();

            // Now fill it from the source
            for (InoTagSubscription ts : InoReaderApp.dataManager.mDownloadedItems)
            {
                if (ts.type.equals("tag"))
                {
                    artTags.add(ts);
                }
            }

            // Zero means "not set yet": show the first 10 (or fewer if fewer tags). Otherwise keep
            // the user's expanded count but clamp it to the new size, so a shrunken list cannot
            // leave the count past the end.
            if (visibleTagsButtonsCount == 0)
            {
                visibleTagsButtonsCount = Math.min(10, artTags.size());
            }
            else
            {
                visibleTagsButtonsCount = Math.min(visibleTagsButtonsCount, artTags.size());
            }

            updateHeaderArtTags();
            adapter_articles.notifyDataSetChanged();
        }
    }

    // ------------------------------------------------------------------------------------------------------

    void butTagsShowTap()
    {
        if (visibleTagsButtonsCount < artTags.size())
        {
            // Expands by at most 10 and never past the list size, so 13 of 23 visible becomes 23.
            visibleTagsButtonsCount = Math.min(visibleTagsButtonsCount + 10, artTags.size());
        }
        else
        {
            // Collapsing never goes below 10. From 25 visible of 25 it drops to 15, then 10; a
            // further tap expands again since 10 < 25.
            visibleTagsButtonsCount = Math.max(10, visibleTagsButtonsCount - 10);
        }

        updateHeaderArtTags();
        adapter_articles.notifyDataSetChanged();
    }

    // ------------------------------------------------------------------------------------------------------

    void butTagTap(View v)
    {
        // Tag 1000000 marks the "clear selected" chip; tag chips carry their index in artTags, so
        // this value must stay above any possible tag count or a real chip would be read as the
        // clear button.
        if ((int) v.getTag() == 1000000)
        {
            for (InoTagSubscription ts : artTags)
            {
                ts.selected = false;
            }

            adapter_articles.notifyDataSetChanged();

            // Resetting done flag, continuation, request token and db offset makes the next
            // GetArticles start from the top instead of paging on from the old filter.
            InoReaderApp.dataManager.mDone = false;
            InoReaderApp.dataManager.continuation = "";
            InoReaderApp.dataManager.art_req_nt = "";
            InoReaderApp.dataManager.dbOfset = 0;

            GetArticles(true);
        }
        else if ((int) v.getTag() < artTags.size())
        {
            // Toggles only the tapped tag. The bound check above drops taps on a chip whose index
            // went past the list after a reload shrank artTags.
            artTags.get((int) v.getTag()).selected ^= true;

            updateHeaderArtTags();
            adapter_articles.notifyDataSetChanged();

            InoReaderApp.dataManager.mDone = false;
            InoReaderApp.dataManager.continuation = "";
            InoReaderApp.dataManager.art_req_nt = "";
            InoReaderApp.dataManager.dbOfset = 0;

            GetArticles(true);
        }
    }

    // ------------------------------------------------------------------------------------------------------

    String addDownloadParams()
    {
        String artTagParams = "";

        if (InoReaderApp.dataManager.item_id.equals("state/com.google/tags"))
        {
            for (InoTagSubscription ts : artTags)
            {
                if (ts.selected)
                {
                    // Each selected tag adds one "&s=" parameter with its id URL-encoded; with no
                    // selection, or outside the tags stream, the result is empty and no filter is
                    // sent.
                    artTagParams += "&s=" + InoReaderApp.dataManager.urlEncode(ts.id);
                }
            }
        }

        return artTagParams;
    }

    // ------------------------------------------------------------------------------------------------------
}
