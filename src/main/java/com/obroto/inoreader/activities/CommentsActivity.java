/*
 * Shows the comments of the article at `InoReaderApp.dataManager.article_idx` as a flat list in
 * which each top-level comment is followed by its replies. `onCreate` themes the window, registers
 * a local broadcast receiver for reload requests, builds `commentList` from the cached article
 * through `loadComments`, and binds it to a pull-to-refresh list with an anonymous `BaseAdapter`.
 * A pull or a reload broadcast calls `getInoComments`, which runs `GetInoCommentsTask` on the
 * thread pool. Its `onPostExecute` replaces the article's comments in the shared data manager,
 * rebuilds `commentList`, refreshes the adapter and can scroll to and blink one comment. Row icons
 * send like or flag requests, open `WriteCommentDialog` for replies, or, on long press, offer a
 * copy popup.
 */
package com.obroto.inoreader.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.dialogs.WriteCommentDialog;
import com.obroto.inoreader.httpreq.JsonInoComments;
import com.obroto.inoreader.httpreq.MessageToServer;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoArticleComment;
import com.obroto.inoreader.inotypes.InoCommentResult;
import com.obroto.inoreader.inotypes.InoContextWrapper;
import com.obroto.inoreader.listviews.ZoomListView;
import com.obroto.inoreader.swipetoloadlayout.OnRefreshListener;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.swipetoloadlayout.layouts.SwipeRefreshHeaderView;
import com.obroto.inoreader.utils.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CommentsActivity extends AppCompatActivity {

    RelativeLayout rootView;
    private SwipeToLoadLayout swipeToLoadLayout;
    ZoomListView listComments;
    BaseAdapter adapterComments;

    /**
     * Index of the article whose comments are shown, read once in `onCreate`. `loadComments`,
     * `getParentName` and `arrangeComments` use it, while `onPostExecute` reads
     * `dataManager.article_idx` directly each time.
     */
    int idx;
    /**
     * Rows in display order: a top-level comment, then its sorted replies, then the next top-level
     * comment. The adapter reads it by position, and the copy popup reads it by the row's tag.
     */
    ArrayList<InoArticleComment> commentList = new ArrayList<>();
    Activity mActivity;
    private BroadcastReceiver bReceiver;
    private LocalBroadcastManager bManager;
    GetInoCommentsTask gict = null;
    /**
     * Comment id taken from a reload broadcast's `HIGHLIGHT_COMMENT` extra; -1 means none. It is
     * reset to -1 only once a matching comment is found after a reload.
     */
    int highlightComment = -1;
    /**
     * List position to blink on its next bind. `getView` sets it back to -1 as soon as it uses it,
     * so one highlight blinks at most once.
     */
    int highlightIndex = -1;

    @Override
    protected void attachBaseContext(Context base) {
        // When the settings hold a language (non-empty), the base context is wrapped with it so
        // resources resolve in that language; otherwise the system context is used unchanged.
        super.attachBaseContext(InoReaderApp.settings.GetLanguage().length() > 0 ? InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()) : base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The resource locale is overridden before `setContentView` so that strings inflated from
        // the layout already use the chosen locale.
        Configuration cfg = new Configuration(getResources().getConfiguration());
        cfg.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(cfg, getResources().getDisplayMetrics());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        // A non-null bundle means the system is recreating this activity. Instead of rebuilding
        // from saved state, it raises the app-wide restart flag and closes, returning before the
        // receiver and views are set up.
        if(savedInstanceState!=null) {
            InoReaderApp.restart_application = true;
            finish();
            return;
        }
        Window window = this.getWindow();
        // Below API 35 the bar colors are set directly. From API 35, where edge-to-edge drawing is
        // enforced, the layout is drawn behind the bars and the content view is padded by the
        // window insets instead.
        if(Build.VERSION.SDK_INT < 35) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            // The light-status-bar bit is cleared first, so the theme's `STATUSBAR_TEXT_COLOR`
            // entry alone decides the status bar icon style when it is ORed back in.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags | Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
            window.setNavigationBarColor(Color.BLACK);
        } else {
            getWindow().setStatusBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            getWindow().setNavigationBarColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // For theme index 0, both light-bar flags are added so the system draws dark icons on
            // the status and navigation bars.
            if(Colors.currentTheme == 0) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((view, windowInsets) -> {
                // Left and right padding always follow the insets. Top and bottom drop to 0 while
                // `SYSTEM_UI_FLAG_FULLSCREEN` is set. The insets are returned unconsumed, so child
                // views still receive them.
                view.setPadding(windowInsets.getSystemWindowInsetLeft(), (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? 0 : windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), (getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 ? windowInsets.getSystemWindowInsetBottom() : 0);
                return windowInsets;
            });
        }
        window.getDecorView().setBackgroundColor(Colors.TOPBAR_COLOR[Colors.currentTheme]);

        rootView = findViewById(R.id.rl_comments_wrapper);

        // On `COMMENTS_RELOAD` it stores the optional highlight id, parsed as an int from a string
        // extra, and then fetches the comments from the server again.
        bReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("INOREADER", "CommentsActivity Broadcast receive: " + intent.getAction());
                if (intent.getAction().equals("com.obroto.inoreader.COMMENTS_RELOAD")) {
                    if(intent.getStringExtra("HIGHLIGHT_COMMENT") != null) highlightComment = Integer.parseInt(intent.getStringExtra("HIGHLIGHT_COMMENT"));
                    getInoComments();
                }

            }
        };
        // The receiver is registered in-process only and is unregistered in `onDestroy`.
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obroto.inoreader.COMMENTS_RELOAD");
        bManager.registerReceiver(bReceiver, intentFilter);

        mActivity = this;
        idx = InoReaderApp.dataManager.article_idx;

        // Runs before the subtitle is set so the count shown there comes from the cached comments.
        // The subtitle is written only here, so a later reload does not change it.
        loadComments();

        RelativeLayout rl = findViewById(R.id.rl_comments_wrapper);
        rl.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        ImageView ico = findViewById(R.id.close_ico);
        ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        LinearLayout ll = findViewById(R.id.ll_separator);
        ll.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
        ll = findViewById(R.id.ll_separator_edtit);
        ll.setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

        TextView tt = findViewById(R.id.title_main_text);
        tt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tt.setText(getResources().getString(R.string.social_comment_discussion));
        tt = findViewById(R.id.title_sub_text);
        tt.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        tt.setText(commentList.size() + " " + getResources().getString(R.string.social_comments_count).toUpperCase());

        if(InoReaderApp.isTablet) {
            tt = findViewById(R.id.title_main_text);
            tt.setTextSize(16);
            tt = findViewById(R.id.title_sub_text);
            tt.setTextSize(11);
        }

        ImageView sendImg = findViewById(R.id.comment_send_ico);
        final EditText edtext = findViewById(R.id.txt_to_send);
        edtext.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // Returns true only for the Done action, marking it consumed; every other action returns
        // false and gets the default handling.
        edtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                }
                return handled;
            }
        });


        ico = findViewById(R.id.comment_ico);
        ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        TextView tv = findViewById(R.id.comment_hint_txt);
        tv.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        tv.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // Opens the comment dialog for a new top-level comment. The third argument is 0 where the
        // reply button passes the replied-to comment's id, and no privacy value or teams are
        // passed.
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WriteCommentDialog().show(mActivity, InoReaderApp.dataManager.article_idx, 0, false, 0, null);
            }
        });
        
        // Pulling the list calls `getInoComments`; the task's `onPostExecute` turns the refreshing
        // indicator off again.
        swipeToLoadLayout = (SwipeToLoadLayout) findViewById(R.id.content_list);
        swipeToLoadLayout.setRefreshEnabled(true);
        swipeToLoadLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                getInoComments();
            }

            @Override
            public void onPrepare() {

            }
        });

        (((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textSwipeToRefresh) = getString(R.string.pull_to_refresh_pull_label);
        (((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textReleaseToRefresh) = getString(R.string.pull_to_refresh_pull_label);
        (((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textRefreshing) = getString(R.string.pull_to_refresh_refreshing_label);
        (((SwipeRefreshHeaderView)swipeToLoadLayout.headerView()).textComplete) = "";

        listComments = findViewById(R.id.swipe_target);

        adapterComments = new BaseAdapter() {
            @Override
            public int getCount() {
                // An empty list still reports one row so that the single "no comments" placeholder
                // from `getView` is shown.
                if(commentList.size() > 0) return commentList.size();
                else return 1;
            }

            @Override
            public Object getItem(int position) {
                // Rows are never looked up through `getItem` or `getItemId`; `getView` and the
                // click handlers read `commentList` directly.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int pos, View convertView, ViewGroup parent) {
                final int position = pos;

                LayoutInflater infInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The placeholder is inflated fresh each time and given the list's height as its
                // minimum, so it fills the visible area.
                if(commentList.size() < 1) {
                    RelativeLayout ll = (RelativeLayout) infInflater.inflate(R.layout.item_no_items, null, false);
                    ((ImageView) ll.findViewById(R.id.item_ico)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((ImageView) ll.findViewById(R.id.item_ico)).setImageDrawable(getResources().getDrawable(R.drawable.ud_first_to_comment));
                    ((TextView) ll.findViewById(R.id.item_txt)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    ((TextView) ll.findViewById(R.id.item_txt)).setText(getString(R.string.social_comment_no_comments));
                    ll.setMinimumHeight(parent.getHeight());
                    return ll;
                } else {
                    LinearLayout ll;
                    // A recycled view is reused only if it is a comment row. The placeholder
                    // layout has no `txt_content`, and reusing it would fail the `LinearLayout`
                    // cast.
                    if (convertView == null || convertView.findViewById(R.id.txt_content) == null) {
                        ll = (LinearLayout) infInflater.inflate(R.layout.item_list_comment, null, false);
                    } else {
                        ll = (LinearLayout) convertView;
                    }

                    final InoArticleComment inoComment = commentList.get(position);

                    ll.findViewById(R.id.ll_comment_line).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                    // The separator line above a row is hidden for the first row only.
                    ll.findViewById(R.id.ll_comment_line).setVisibility(position > 0 ? View.VISIBLE : View.GONE);

                    RoundedImageView comment_icon = ll.findViewById(R.id.user_icon);
                    // Recycled rows may still hold another user's avatar, so rows without a
                    // picture URL are explicitly reset to the tinted default icon.
                    if((inoComment.commentPic != null) && (!inoComment.commentPic.isEmpty())) {
                        InoReaderApp.dataManager.imageLoader.DisplayUrl(inoComment.commentPic, comment_icon);
                    } else {
                        comment_icon.setImageResource(R.drawable.ic_person_black_24dp);
                        comment_icon.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    }

                    TextView user_name = ll.findViewById(R.id.txt_user);
                    user_name.setText(inoComment.commentRealName);
                    user_name.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    ImageView reply_icon = ll.findViewById(R.id.replied_icon);
                    reply_icon.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    TextView subtext = ll.findViewById(R.id.txt_subtext);
                    subtext.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // A non-zero parent id marks a reply. It shows the reply icon and the parent's
                    // name, which `getParentName` fills in, before the age, for example "<parent
                    // name> • 5m • ".
                    if(inoComment.commentParentId != 0) {
                        reply_icon.setVisibility(View.VISIBLE);
                        subtext.setText(inoComment.parentName + " \u2022 " + getTime(inoComment.commentDate) + " \u2022 ");
                    } else {
                        reply_icon.setVisibility(View.GONE);
                        subtext.setText(getTime(inoComment.commentDate) + " \u2022 ");
                    }
                    ImageView scope_ico = ll.findViewById(R.id.scope_icon);
                    scope_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // Privacy 1 selects the connections icon and 2 the team icon; any other value
                    // shows the public icon.
                    switch (inoComment.commentPrivacy) {
                        case 1: scope_ico.setImageResource(R.drawable.ud_comment_scope_connections_9x9); break;
                        case 2: scope_ico.setImageResource(R.drawable.ud_comment_scope_team_9x9); break;
                        default: scope_ico.setImageResource(R.drawable.ud_comment_scope_public_9x9); break;
                    }
                    TextView txt_img = ll.findViewById(R.id.txt_img_separate);
                    txt_img.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

                    ImageView brod_ico = ll.findViewById(R.id.broadcasted_icon);
                    brod_ico.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // The broadcast icon and the text separator before it are shown only when
                    // `isBroadcast` is 1.
                    if(inoComment.isBroadcast == 1) {
                        txt_img.setVisibility(View.VISIBLE);
                        brod_ico.setVisibility(View.VISIBLE);
                    } else {
                        txt_img.setVisibility(View.GONE);
                        brod_ico.setVisibility(View.GONE);
                    }
                    TextView likes = ll.findViewById(R.id.txt_like_count);
                    likes.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    likes.setText(String.valueOf(inoComment.commentLikes));
                    // The like count is hidden when it is zero or below.
                    likes.setVisibility(inoComment.commentLikes > 0 ? View.VISIBLE : View.GONE);

                    ImageView like = ll.findViewById(R.id.like_icon);
                    // A liked comment's icon is tinted with the separator color. A click only
                    // sends a like or unlike request; the row's `isLikedByUser` and count are not
                    // changed here.
                    like.setColorFilter(inoComment.isLikedByUser == 1 ? Colors.SEPARATOR_COLOR[Colors.currentTheme] : Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("AAA", "Like click: " + position);
                            likeComment(inoComment.isLikedByUser, inoComment.commentId);
                        }
                    });
                    final ImageView flag = ll.findViewById(R.id.flag_icon);
                    // The flag icon is hidden on the user's own comments and on comments from
                    // users that `isUserConnected` accepts. The stored user id is parsed with
                    // `Integer.parseInt` on every bind.
                    if (inoComment.commentUserId == Integer.parseInt(InoReaderApp.dataManager.userInfo.userId)) {
                        flag.setVisibility(View.GONE);
                    }
                    else if(isUserConnected(inoComment.commentUserId)) {
                        flag.setVisibility(View.GONE);
                    } else {
                        flag.setVisibility(View.VISIBLE);
                    }

                    // An already flagged comment gets a dimmed, disabled flag icon. The else
                    // branch re-enables the icon because the row view may be reused from a flagged
                    // comment.
                    if (inoComment.commentFlag == 1) {
                        flag.setColorFilter(Colors.SEPARATOR_COLOR[Colors.currentTheme]);
                        flag.setEnabled(false);
                    } else {
                        flag.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                        flag.setEnabled(true);
                    }
                    flag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("AAA", "Flag click: " + position);
                            flagComment(inoComment.commentId);
                        }
                    });
                    ImageView replyImg = ll.findViewById(R.id.reply_icon);
                    replyImg.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    replyImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.i("AAA", "Reply click: " + position);
                            // A reply passes the comment's id as its parent and inherits the
                            // comment's privacy value and broadcast teams.
                            new WriteCommentDialog().show(mActivity, InoReaderApp.dataManager.article_idx, inoComment.commentId, false, inoComment.commentPrivacy, inoComment.broadcastTeams);
                        }
                    });
                    TextView txtview = ll.findViewById(R.id.txt_content);
                    txtview.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                    // The body is stored as HTML and rendered with `Html.fromHtml`; no movement
                    // method is set, so links in it are not clickable.
                    txtview.setText(Html.fromHtml(inoComment.commentBody));
                    // The position is stored on the row so the copy popup can later find the
                    // comment in `commentList`.
                    ll.setTag(position);
                    ll.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            initiatePopupWindow(v);
                            // Returning false leaves the long press unconsumed, so other
                            // long-click handling can still run after the popup opens.
                            return false;
                        }
                    });

                    ((LinearLayout) ll.findViewById(R.id.ll_left_padding)).setVisibility(commentList.get(position).commentParentId == 0 ? View.GONE : View.VISIBLE);

                    // Only the row whose position matches `highlightIndex` blinks. The index is
                    // cleared first so that later rebinds of the same position do not blink again.
                    if (position == highlightIndex) {
                        Log.i("AAA", "HIGHLIGHTING COMMENT INDEX: " + position);
                        highlightIndex = -1;
                        ll.setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);
                        final LinearLayout view = ll;
                        // Blink the highlighted row: off, on, off at 250ms steps
                        listComments.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setBackgroundColor(Color.TRANSPARENT);

                                listComments.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.setBackgroundColor(Colors.CONTENT_SELECT_COLOR[Colors.currentTheme]);

                                        listComments.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                view.setBackgroundColor(Color.TRANSPARENT);
                                            }
                                        }, 250);
                                    }
                                }, 250);
                            }
                        }, 250);
                    }
                    return ll;
                }
            }
        };
        // The list first shows the comments that `loadComments` built from cached data; the server
        // fetch runs only on a pull or a reload broadcast.
        listComments.setAdapter(adapterComments);

        rl = findViewById(R.id.rl_title);
        // Tapping the title bar closes the activity.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView sendComment = findViewById(R.id.comment_send_ico);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both null checks matter because `onCreate` can finish and return before the receiver is
        // created and registered.
        if (bManager != null && bReceiver != null) {
            bManager.unregisterReceiver(bReceiver);
        }
        super.onDestroy();
    }

    /**
     * Adds each ancestor's left offset, recursing until the parent is the root view, which gives
     * the view's x relative to the root. `getRelativeTop` does the same for y. Both are used to
     * place the copy popup.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView()) return myView.getLeft();
        else return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView()) return myView.getTop();
        else return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Shows a 100×40 dp popup, converted with the display density (density 2.0 gives 200×80 px).
     * Its left edge sits at the row's horizontal center, and it is placed 16 dp above the row's
     * top.
     */
    private void initiatePopupWindow(View v) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_comment, (ViewGroup) findViewById(R.id.ll_popup));
            popupView.setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
            float scaleFactor = getResources().getDisplayMetrics().density;
            final PopupWindow pw = new PopupWindow(popupView, (int)(100 * scaleFactor), (int)(40 * scaleFactor), true);
            pw.showAtLocation(v.getRootView(), Gravity.NO_GRAVITY, getRelativeLeft(v) + v.getWidth() / 2, getRelativeTop(v) - (int)(16 * scaleFactor));
            TextView tv = popupView.findViewById(R.id.txt_copy);
            tv.setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is read when Copy is tapped and holds the position from the row's
                    // last bind.
                    final InoArticleComment comm = commentList.get((int)v.getTag());
                    Log.i("ZZZ", "Copy: " + comm.commentBody);
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies `commentBody` as stored, the same string the row passes through
                    // `Html.fromHtml`, so any markup is copied along with the text.
                    ClipData clip = ClipData.newPlainText("simple text", comm.commentBody);
                    clipboard.setPrimaryClip(clip);
                    pw.dismiss();

                }
            });
        } catch (Exception e) {
            // Any exception while building or showing the popup is only printed; no popup appears.
            e.printStackTrace();
        }

    }

    /**
     * Replaces one `URLSpan` with a `ClickableSpan` over the same range and flags. A click on it
     * only logs the URL; no link is opened.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                Log.i("ZZZ", "LINK CLICK: " + span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML, swaps every `URLSpan` through `makeLinkClickable`, and sets
     * `LinkMovementMethod`, without which a `TextView` does not pass taps to clickable spans.
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Hides the soft keyboard using the focused view's window token. Nothing happens when no view
     * has focus, and exceptions are only logged.
     */
    void hideKeyboard() {
        Log.i("INOREADER","hideKeyboard===");
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch(Exception e) {
            Log.e("INOREADER","hideKeyboard exception: " + e.toString());
        }
    }

    /**
     * `getParentName` must run before `arrangeComments`, while replies are still in the article's
     * flat list; afterwards replies live only in `childComments`. Flattening then gives, for
     * top-level A with replies B and C and top-level D, the order [A, B, C, D].
     */
    void loadComments() {
        getParentName();
        arrangeComments();

        commentList.clear();
        // When `idx` is out of range, `commentList` stays empty and the adapter shows the
        // placeholder.
        if((idx>=0) && (idx<InoReaderApp.dataManager.mListInoArticles.size())) {
            for(int j=0; j<InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.size(); j++) {
                if(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j).childComments.size() > 0) {
                    commentList.add(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j));
                    for (int i=0; i< InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j).childComments.size(); i++) {
                        commentList.add(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j).childComments.get(i));
                    }
                } else {
                    commentList.add(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j));
                }
            }
        }
    }
    /**
     * For every pair of comments in the article's list, a comment whose parent id equals another's
     * id gets that comment's real name as `parentName`. This takes n² checks, and replies whose
     * parent is not in the list keep their previous `parentName`.
     */
    public void getParentName() {
        if((idx>=0) && (idx<InoReaderApp.dataManager.mListInoArticles.size())) {
            for(int j=0; j<InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.size(); j++) {
                for (int i = 0; i < InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.size(); i++) {
                    if(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(i).commentParentId > 0) {
                        if(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(i).commentParentId == InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j).commentId) {
                            InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(i).parentName = InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.get(j).commentRealName;
                        }
                    }
                }
            }
        }
    }
    /**
     * Regroups the article's comments in place in the shared data manager. Each comment with a
     * root id is added to `childComments` of the comment with that id, then removed from the top
     * level. Deeper replies therefore sit one level under their root, and a reply whose root id
     * matches no comment is dropped from display.
     */
    public void arrangeComments() {

        if((idx>=0) && (idx<InoReaderApp.dataManager.mListInoArticles.size())) {

            for(InoArticleComment childComment : InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments) {
                if(childComment.commentRootId > 0) {
                    for (InoArticleComment tmpComment : InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments) {
                        if(tmpComment.commentId == childComment.commentRootId) {
                            tmpComment.childComments.add(childComment);
                        }
                    }
                }
            }

            // An explicit iterator is used because removing inside a for-each loop over the same
            // list would throw `ConcurrentModificationException`.
            for(Iterator<InoArticleComment> itr = InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments.iterator(); itr.hasNext(); ) {
                 InoArticleComment childComment = itr.next();
                 if(childComment.commentRootId > 0) {
                    itr.remove();
                }
            }

            // Replies and top-level comments are sorted separately using `InoArticleComment`'s own
            // natural ordering.
            for(InoArticleComment parentComment: InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments) {
                Collections.sort(parentComment.childComments);
            }

            Collections.sort(InoReaderApp.dataManager.mListInoArticles.get(idx).inoComments);
        }

    }
    /**
     * Takes a timestamp in seconds and returns its age from the elapsed whole minutes. Under 2
     * minutes (including future times) gives "now", under 60 gives "Nm", under 1440 gives whole
     * hours ("90" → "1h"), and under 10080 gives days. Anything from 5 weeks on gives "MMM yyyy"
     * in the default locale.
     */
    public String getTime(double timeStamp) {
        long now = System.currentTimeMillis();
        double dbl = 1000L * timeStamp;
        String timeofpost = String.valueOf(dbl);
        now = now - (long)Double.parseDouble(timeofpost);
        now = now / (1000L * 60);
        if (now < 2) {
            return "now";
        }
        if ((now) < 60) {
            return  (now) + "m";
        }
        if (now >= 60 && now < (60 * 24)) {
            return (now / 60) + "h";
        }
        if (now >= (60 * 24) && now < (60 * 24 * 7)) {
            return (now / (60 * 24)) +"d";
        }
        if (now >= (60 * 24 * 7) && now < (60 * 24 * 7 * 5)) {
            // Weeks are rounded after adding 0.33. For example, 8 days is 11520 min → 1.14 + 0.33
            // → "1w", and 12 days is 17280 min → 1.71 + 0.33 → "2w".
            long thisFar = Math.round(now / (float) (60 * 24 * 7) + 0.33);
            return  thisFar + "w";
        }
        if(now >= (60 * 24 * 7 * 5)) {
            Date date = new Date((long) timeStamp * 1000);
            SimpleDateFormat destFormat = new SimpleDateFormat("MMM yyyy");
            return destFormat.format(date);
        }
        return "";
    }
    /**
     * Returns true for the user's own id. Otherwise it scans `connectedUsers`, and the last entry
     * with a matching id decides through its `realConnection`; with no match the result is false.
     */
    boolean isUserConnected(int userid) {
        boolean connected = false;
        if(userid == Integer.valueOf(InoReaderApp.dataManager.userInfo.userId)) {
            connected = true;
        } else {
            for (int i = 0; i < InoReaderApp.dataManager.userInfo.connectedUsers.size(); i++) {
                if (userid == InoReaderApp.dataManager.userInfo.connectedUsers.get(i).userId) {
                    connected = (InoReaderApp.dataManager.userInfo.connectedUsers.get(i).realConnection);
                }
            }
        }
        return connected;
    }

    /**
     * Logs an analytics event, then sends "unlike" when `isLikedByUser` is 1 and "like" otherwise,
     * together with the comment id. The server's answer is handled inside `MessageToServer`, not
     * here.
     */
    public void likeComment(int isLikedByUser, int commentId) {

        final String id = String.valueOf(commentId);
        String action;
        InoReaderApp.trackEvent(mActivity, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.button_press, "Like(Comment)", (long) 1);

        if(isLikedByUser == 1 ) {
            action = "unlike";
        } else {
            action = "like";
        }
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new NameValuePair("id", id));
        nameValuePairList.add(new NameValuePair("action", action));
        MessageToServer.likeComment(nameValuePairList);
    }

    /**
     * Logs an analytics event and sends the comment id to the flag request; the icon's state is
     * not changed locally.
     */
    public void flagComment(int commentId) {

        final String id = String.valueOf(commentId);
        InoReaderApp.trackEvent(mActivity, InoReaderApp.dataManager.category_event_phone, InoReaderApp.dataManager.button_press, "Flag(Comment)", (long) 1);
        List<NameValuePair> nameValuePairList = new ArrayList<>();
        nameValuePairList.add(new NameValuePair("id", id));
        MessageToServer.flagComment(nameValuePairList);
        return;
    }

    /**
     * Only the upper bound of `article_idx` is checked before reading the article. Any exception
     * is swallowed, in which case no task starts. `gict` keeps only the most recently started
     * task.
     */
    public void getInoComments() {
        try {
            if(InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
                String url = InoReaderApp.server_address + "comments/get" + "?AppId=" + "YOUR_APP_ID" + "&AppKey=" + "YOUR_APP_KEY";
                long artid = InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).id;

                List<NameValuePair> nameValuePairList = new ArrayList<>();
                // The server receives the article id as the single "i" parameter.
                nameValuePairList.add(new NameValuePair("i", ""+artid));

                gict = new GetInoCommentsTask(url, nameValuePairList);
                gict.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } catch (Exception e) {
        }
    }
    /**
     * The string arguments to `execute` are ignored; the URL and parameters come from the
     * constructor.
     */
    class GetInoCommentsTask extends AsyncTask<String, int[], InoCommentResult> {
        String mUrl;
        List<NameValuePair> mPairs;

        GetInoCommentsTask(String url, List<NameValuePair> pairs) {
            mUrl = url;
            mPairs = pairs;
        }

        @Override
        protected InoCommentResult doInBackground(String... message) {
            // The fetch runs off the main thread. A cancelled task's result is emptied and marked
            // failed; `AsyncTask` then delivers it to `onCancelled`, not `onPostExecute`.
            InoCommentResult inoComment = new JsonInoComments().GetComments(mUrl, mPairs);
            if (isCancelled()) {
                inoComment.success = false;
                inoComment.artComments.clear();
            }
            return inoComment;
        }

        @Override
        protected void onPostExecute(InoCommentResult results) {
            // The refresh indicator and the shared `mArticlesLoading` flag are cleared whether the
            // fetch succeeded or not.
            if (swipeToLoadLayout.isRefreshing()) {
                swipeToLoadLayout.setRefreshing(false);
            }
            InoReaderApp.dataManager.mArticlesLoading = false;
            if(results.success) {
                if((InoReaderApp.dataManager.article_idx>=0) && (InoReaderApp.dataManager.article_idx<InoReaderApp.dataManager.mListInoArticles.size())) {
                    // On success, the article's comments are replaced with the server list in flat
                    // form, and `commentsCount` is recounted without deleted ones. For example,
                    // five results with one `isDeleted` = 1 give five stored comments and a count
                    // of 4.
                    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoComments.clear();
                    InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).commentsCount = 0;

                    for (int i = 0; i < results.artComments.size(); i++) {
                        InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).inoComments.add(results.artComments.get(i));
                        if(results.artComments.get(i).isDeleted != 1) {
                            InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).commentsCount++;
                        }
                    }

                    // Rebuilds the parent names, the grouping and `commentList` from the new flat
                    // list before the adapter is notified.
                    loadComments();
                    adapterComments.notifyDataSetChanged();
                    // If the requested comment is not in the new list, `highlightComment` stays
                    // set and is tried again on the next reload.
                    if (highlightComment > 0) {
                        for (int j = 0; j < commentList.size(); j++) {
                            if (highlightComment == commentList.get(j).commentId) {
                                highlightComment = -1;
                                final int listIdx = j;

                                // The 100 ms delay gives the list time to lay out the new data. A
                                // visible row is rebound with `notifyDataSetChanged`; otherwise
                                // `setSelection` scrolls to it, and its bind triggers the blink.
                                listComments.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        highlightIndex = listIdx;
                                        if (listIdx >= listComments.getFirstVisiblePosition() && listIdx <= listComments.getLastVisiblePosition()) {
                                            adapterComments.notifyDataSetChanged();
                                        } else {
                                            listComments.setSelection(listIdx);
                                        }
                                    }
                                }, 100);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
