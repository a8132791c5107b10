package com.obroto.inoreader.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.UpgradeActivity;
import com.obroto.inoreader.customViews.CircularTextView;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.ConnectedUser;
import com.obroto.inoreader.inotypes.InoProfile;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.MiscUtils;
import com.obroto.inoreader.utils.UIutils;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener
{
    public Activity activity;
    View.OnClickListener     userClickListener;
    ViewGroup headerTeam = null;
    ViewGroup headerChannel = null;
    ViewGroup headerFilter = null;
    ViewGroup headerArtTags = null;
    ViewGroup headerNoInternet = null;
    public View    view;
    public InoListView list_articles;

    // Refreshes the header views above the article list (filter, team, channel and offline notices).
    void     updateHeaders(boolean animate)
    {
        boolean needShowHeaderNoInternet;

        // The offline notice shows for the root stream only (an id ending in
        // "state/com.google/root"), and only when the app is offline or the data manager reports a
        // connection problem.
        if(InoReaderApp.isOnline() && !InoReaderApp.dataManager.connectionProblem )
            needShowHeaderNoInternet = false;
        else
            needShowHeaderNoInternet = InoReaderApp.dataManager.item_id.endsWith("state/com.google/root");

        // Non-professional users also get the notice when viewing an item that has been saved for
        // offline use.
        boolean savedOfflineItem = !InoReaderApp.dataManager.isProfessionalUser() && InoReaderApp.dataManager.isSavedOfflineItem(InoReaderApp.dataManager.item_id);

        if(needShowHeaderNoInternet || savedOfflineItem)
        {
            AddNoInternetHeader();
        }
        else
        {
            RemoveNoInternetHeader();
        }

        // HEADER FILTER
        if(InoReaderApp.dataManager.item_id.startsWith("feed/") &&
                (!MiscUtils.isNullOrEmpty(InoReaderApp.dataManager.item_filter_id) && !InoReaderApp.dataManager.item_filter_id.equals("0") || ( item != null && item.lastStatus == 0 ) ) )
        {
            // The header is inflated and added to the list once, then reused. It is removed and
            // nulled in the else branch below, so it can be added again later.
            if (headerFilter == null)
            {
                headerFilter = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.art_header_filter, list_articles, false);
                list_articles.addHeaderView(headerFilter, null, false);
            }

            headerFilter.setVisibility(View.VISIBLE);

            // A lastStatus of 0 takes priority over every filter status. The header then reports
            // feed issues and links to the feed info.
            if(item != null && item.lastStatus == 0)
            {
                ((LinearLayout) headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.MAGIC_FIRE[Colors.currentTheme]);
                ((TextView) headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((TextView) headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_there_are_issues_with_this_feed) + " " + getResources().getString(R.string.text_please_check_it));

                TextView headerLinks = (TextView) headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                SpannableString edit = new SpannableString(getResources().getString(R.string.text_check_feed_info));
                edit.setSpan(new UnderlineSpan(), 0, edit.length(), 0);
                headerLinks.setText(edit);
                headerLinks.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INOREADER", "Link click: lastStatus = 0");
                        if( getActivity() instanceof MainActivity)
                        {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            MainActivity.mNavigationDrawerFragment.showInfo(item);
                        }

                    }
                });
            }
            else
            if(InoReaderApp.dataManager.item_filter_status == 0)
            {
                ((LinearLayout)headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.CONTENT_BAND_YELLOW_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_this_feed_disabled));

                TextView headerLinks = (TextView)headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                SpannableString edit = new SpannableString(getResources().getString(R.string.text_edit_or_delete_filter));
                edit.setSpan(new UnderlineSpan(), 0, edit.length(), 0);
                headerLinks.setText(edit);
                headerLinks.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Log.i("INOREADER", "Link click: status = 0");
                                // The filter editor needs the subscription object, which is looked
                                // up by the current item id. If no downloaded item matches, the
                                // click does nothing.
                                for(InoTagSubscription subsciption : InoReaderApp.dataManager.mDownloadedItems)
                                {
                                    if(subsciption.id.equals(InoReaderApp.dataManager.item_id))
                                    {
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        MainActivity.mNavigationDrawerFragment.createFilter( subsciption );
                                        break;
                                    }
                                }
                            }
                        }
                );

            }
            else
            if( InoReaderApp.dataManager.item_filter_status == 1)
            {
                ((LinearLayout)headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_this_feed_filtered));

                TextView headerLinks = (TextView)headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                SpannableString edit = new SpannableString(getResources().getString(R.string.text_edit_or_delete_filter));
                edit.setSpan(new UnderlineSpan(), 0, edit.length(), 0);
                headerLinks.setText(edit);
                headerLinks.setOnClickListener(new View.OnClickListener()
                                               {
                                                   @Override
                                                   public void onClick(View v)
                                                   {
                                                       Log.i("INOREADER", "Link click: status = 1");
                                                       for(InoTagSubscription subsciption : InoReaderApp.dataManager.mDownloadedItems)
                                                       {
                                                           if(subsciption.id.equals(InoReaderApp.dataManager.item_id))
                                                           {
                                                               MainActivity mainActivity = (MainActivity) getActivity();
                                                               MainActivity.mNavigationDrawerFragment.createFilter( subsciption );
                                                               break;
                                                           }
                                                       }
                                                   }
                                               }
                );
            }
            else
            if( InoReaderApp.dataManager.item_filter_status == 2)
            {
                ((LinearLayout)headerFilter.findViewById(R.id.ll_header_filter)).setBackgroundColor(Colors.MAGIC_RED[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                ((TextView)headerFilter.findViewById(R.id.header_title)).setText(getResources().getString(R.string.text_filtering_disabled));

                TextView headerLinks = (TextView)headerFilter.findViewById(R.id.header_links);
                headerLinks.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
                // LinkMovementMethod is needed for the ClickableSpans below to receive taps.
                headerLinks.setMovementMethod(LinkMovementMethod.getInstance());

                String text = getResources().getString(R.string.text_s_or_s);
                String upgrade = InoReaderApp.dataManager.isProfessionalUser() ? getResources().getString(R.string.menu_item_contact_support): getResources().getString(R.string.menu_item_update_now);
                String delete = getResources().getString(R.string.text_delete_this_filter);
                // The formatted text is expected to start with the upgrade or support label,
                // because its span is set from index 0 to that label's length.
                String full_text = String.format(text, upgrade, delete);

                SpannableString ss = new SpannableString(full_text);
                ClickableSpan clickUpgrade = new ClickableSpan()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INOREADER", "Link click: status = 2(Upgrade)");
                        // Professional users get the support action (triggered by clicking the
                        // drawer's contact-support row) instead of the upgrade screen.
                        if(InoReaderApp.dataManager.isProfessionalUser())
                        {
                            if (getActivity() instanceof MainActivity)
                            {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                MainActivity.mNavigationDrawerFragment.llContactSupport.performClick();
                            }
                        }
                        else {
                            Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                            startActivity(intent);
                        }
                    }
                };

                ss.setSpan(clickUpgrade, 0, upgrade.length(),0);
                ss.setSpan(new UnderlineSpan(), 0, upgrade.length(),0);
                ss.setSpan(new ForegroundColorSpan( Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]), 0, upgrade.length(),0);

                ClickableSpan clickDelete = new ClickableSpan()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INOREADER", "Link click: status = 2(Delete)");
                        for(InoTagSubscription subsciption : InoReaderApp.dataManager.mDownloadedItems)
                        {
                            if(subsciption.id.equals(InoReaderApp.dataManager.item_id))
                            {
                                MainActivity mainActivity = (MainActivity) getActivity();
                                MainActivity.mNavigationDrawerFragment.createFilter( subsciption );
                                break;
                            }
                        }
                    }
                };
                // The delete span is placed at the first occurrence of the delete label in the
                // formatted text.
                int delete_start = full_text.indexOf(delete);
                ss.setSpan(clickDelete, delete_start, delete_start + delete.length(),0);
                ss.setSpan(new UnderlineSpan(), delete_start, delete_start + delete.length(),0);
                ss.setSpan(new ForegroundColorSpan( Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]), delete_start, delete_start + delete.length(),0);
                headerLinks.setText(ss);
            }
        }
        else
        {
            if( headerFilter != null )
            {
                try
                {
                    // removeHeaderView may throw depending on the adapter state. The exception is
                    // logged, and headerFilter is kept set so a later call can retry.
                    list_articles.removeHeaderView(headerFilter);
                    headerFilter = null;
                }
                catch(Exception e)
                {
                    Log.e("INOREADER", "RemoveSearchHeader exception: " + e.toString());
                }
            }
        }

        // HEADER TEAM
        if( headerTeam != null )
        {
            ((TextView)headerTeam.findViewById(R.id.team_name)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerTeam.findViewById(R.id.team_description)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((LinearLayout)headerTeam.findViewById(R.id.ll_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // The team header stays in place but its content is hidden while searching or when no
            // team info is loaded.
            if ( InoReaderApp.dataManager.modeSearch || InoReaderApp.dataManager.teamInfo == null )
            {
                headerTeam.findViewById(R.id.ll_header_team).setVisibility(View.GONE);
            }
            else
            {
                headerTeam.findViewById(R.id.ll_header_team).setVisibility(View.VISIBLE);
                ((TextView) headerTeam.findViewById(R.id.team_name)).setText(InoReaderApp.dataManager.teamInfo.name);
                ((TextView) headerTeam.findViewById(R.id.team_description)).setText(InoReaderApp.dataManager.teamInfo.description);

                // With a description present, the name is kept to one line and the description to
                // two. Without one, the name may use two lines and the description gets none.
                if(InoReaderApp.dataManager.teamInfo.description.length() > 0 )
                {
                    ((TextView) headerTeam.findViewById(R.id.team_name)).setMaxLines(1);
                    ((TextView) headerTeam.findViewById(R.id.team_description)).setMaxLines(2);
                }
                else
                {
                    ((TextView) headerTeam.findViewById(R.id.team_name)).setMaxLines(2);
                    ((TextView) headerTeam.findViewById(R.id.team_description)).setMaxLines(0);
                }

                InoReaderApp.dataManager.imageLoader.DisplayUrl(InoReaderApp.dataManager.teamInfo.image, ((ImageView)headerTeam.findViewById(R.id.team_image)));

                // The layout math needs a measured list width, so before the first layout pass
                // (width 0) the pictures are left untouched. A later call after layout fills them
                // in.
                if(list_articles.getWidth() > 0 && InoReaderApp.dataManager.teamInfo.members.size() > 0)
                {
                    // Computes how many 36dp member pictures fit in one row after 30dp of side
                    // padding is taken off. For example, with a width of 1080px at 3px per dp,
                    // (1080 - 90) / 108 = 9 pictures per row.
                    int kol_pics_in_row = (list_articles.getWidth() - UIutils.dp2px(30))/UIutils.dp2px(36);
                    // Spreads the leftover width evenly as extra gap per picture. In the 1080px
                    // example, (990 - 9 * 108) / 9 = 2px per slot. If fewer than one picture fits,
                    // kol_pics_in_row is 0 and this division throws.
                    int margin = (list_articles.getWidth()- UIutils.dp2px(30) - UIutils.dp2px(36)*kol_pics_in_row)/kol_pics_in_row;

                    ViewGroup teamPicturesContainer = (ViewGroup) headerTeam.findViewById(R.id.team_pictures_container);
                    // animate layout changes of the member pictures when requested
                    teamPicturesContainer.setLayoutTransition( animate ? new LayoutTransition() : null);

                    for(int i = 0; i < InoReaderApp.dataManager.teamInfo.members.size(); ++i)
                    {
                        // When collapsed and there are more members than one row holds, the last
                        // slot of the first row becomes a "+N" bubble instead of a member picture,
                        // and the loop stops there.
                        if(!InoReaderApp.dataManager.teamInfo.picturesExpanded && i == (kol_pics_in_row - 1) && InoReaderApp.dataManager.teamInfo.members.size() > kol_pics_in_row )
                        {
                            // The bubble is found by its -1 tag, which member ids are assumed
                            // never to take. This lets repeated calls reuse it instead of adding a
                            // second one.
                            CircularTextView info_Layout = (CircularTextView) UIutils.findViewWithTag(teamPicturesContainer, -1l );
                            if( info_Layout == null )
                            {
                                info_Layout = new CircularTextView(activity);
                                info_Layout.setStrokeWidth(1);
                                info_Layout.setStrokeColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                info_Layout.setSolidColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
                                info_Layout.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
                                info_Layout.setTextSize(2, 11);
                                info_Layout.setLayoutParams(new ViewGroup.LayoutParams(UIutils.dp2px(30), UIutils.dp2px(30)));

                                info_Layout.setGravity(Gravity.CENTER);
                                info_Layout.setTag(-1l);

                                info_Layout.setOnClickListener( new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Expanding is one-way here. The next updateHeaders run
                                        // lays out every member and removes the bubble.
                                        InoReaderApp.dataManager.teamInfo.picturesExpanded = true;
                                        updateHeaders(true);
                                    }
                                });
                                teamPicturesContainer.addView(info_Layout,i);
                            }
                            // N counts the members hidden behind the bubble, including the one
                            // whose slot it takes. For example, with 12 members and 9 per row, the
                            // bubble sits at index 8 and reads "+4" (indexes 8 to 11).
                            info_Layout.setText("+" + (InoReaderApp.dataManager.teamInfo.members.size() - kol_pics_in_row  + 1));
                            // Positions the view by margins. Column is i % per-row times (gap +
                            // 36dp), and row is i / per-row times 36dp.
                            UIutils.setMargins( info_Layout, (i%kol_pics_in_row)*(margin+UIutils.dp2px(36)), (i/kol_pics_in_row)*UIutils.dp2px(36), 0 ,0 );

                            // Drops every child after the bubble so no member pictures from an
                            // earlier expanded state stay visible. It walks from the end so the
                            // indexes of views still to be removed do not shift.
                            for(int k = teamPicturesContainer.getChildCount() - 1; k >= i + 1; --k)
                            {
                                teamPicturesContainer.removeViewAt(k);
                            }
                            break;
                        }

                        InoProfile memb = InoReaderApp.dataManager.teamInfo.members.get(i);
                        // Member ids must be numeric strings. Each picture view is tagged with the
                        // parsed Long, so it can be found and reused on later calls. A non-numeric
                        // id throws NumberFormatException.
                        Long u = Long.parseLong(memb.id);
                        View    user_view =   UIutils.findViewWithTag( teamPicturesContainer, u );
                        // A new view is inserted only if index i is within the current child
                        // count. ViewGroup.addView rejects an index past the end.
                        if( user_view == null && i <= teamPicturesContainer.getChildCount() )
                        {
                            user_view = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.team_profile, null);

                            user_view.setTag(u);
                            user_view.setOnClickListener(userClickListener);
                            teamPicturesContainer.addView(user_view,i);
                        }
                        InoReaderApp.dataManager.imageLoader.DisplayUrl(memb.profilePicture, ((ImageView)user_view.findViewById(R.id.img_profile) ));

                        if( memb.access.equals("admin") )
                        {
                            ((ImageView)user_view.findViewById(R.id.img_admin)).setVisibility(View.VISIBLE);
                            ((ImageView)user_view.findViewById(R.id.img_admin)).setImageResource(Colors.profile_admin[Colors.currentTheme]);
                        }
                        else
                        {
                            ((ImageView)user_view.findViewById(R.id.img_admin)).setVisibility(View.GONE);
                        }

                        UIutils.setMargins( user_view, (i%kol_pics_in_row)*(margin+UIutils.dp2px(36)), (i/kol_pics_in_row)*UIutils.dp2px(36), 0 ,0 );
                    }

                    // Once expanded, every member has a picture, so a "+N" bubble left from the
                    // collapsed state is removed.
                    if(InoReaderApp.dataManager.teamInfo.picturesExpanded)
                    {
                        CircularTextView info_Layout = (CircularTextView)UIutils.findViewWithTag( teamPicturesContainer, -1l );
                        if(info_Layout != null)
                        {
                            teamPicturesContainer.removeView(info_Layout);
                        }
                    }

                }

                headerTeam.requestLayout();
            }
        }

        // HEADER CHANNEL
        if( headerChannel != null )
        {
            ((TextView)headerChannel.findViewById(R.id.user_name)).setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.user_joined)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.user_summary)).setTextColor( Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

            GradientDrawable shape =  new GradientDrawable();
            shape.setColor( Colors.SEPARATOR_COLOR[Colors.currentTheme] );
            shape.setCornerRadius( UIutils.dp2px(3) );
            ((LinearLayout)headerChannel.findViewById(R.id.ll_user_subscribed_to_you)).setBackground(shape);
            ((ImageView)headerChannel.findViewById(R.id.img_user_subscribed_to_you)).setColorFilter( Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_subscribed_to_you)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            GradientDrawable shapeConnection =  new GradientDrawable();
            shapeConnection.setColor( Colors.SEPARATOR_COLOR[Colors.currentTheme] );
            shapeConnection.setCornerRadius( UIutils.dp2px(3) );
            ((LinearLayout)headerChannel.findViewById(R.id.ll_connection)).setBackground(shapeConnection);
            ((ImageView)headerChannel.findViewById(R.id.img_connection)).setColorFilter( Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_connection)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);

            ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts_counter)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers_counter)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
            ( (LinearLayout)headerChannel.findViewById(R.id.ll_line)).setBackgroundColor(Colors.SEPARATOR_COLOR[Colors.currentTheme]);

            // As with the team header, the channel content is hidden during search or when no
            // channel profile is loaded.
            if ( InoReaderApp.dataManager.modeSearch || InoReaderApp.dataManager.channelProfile == null )
            {
                headerChannel.findViewById(R.id.ll_header_channel).setVisibility(View.GONE);
            }
            else
            {
                headerChannel.findViewById(R.id.ll_header_channel).setVisibility(View.VISIBLE);

                ((TextView)headerChannel.findViewById(R.id.user_name)).setText(InoReaderApp.dataManager.channelProfile.name);
                ((TextView)headerChannel.findViewById(R.id.user_name)).setMaxLines(2);

                SimpleDateFormat dataFormat = new SimpleDateFormat("MMM yyyy");
                // registeredOn is in seconds and Date expects milliseconds, so it is multiplied by
                // 1000 (for example, 1500000000 becomes 1500000000000).
                String date = dataFormat.format(new Date(InoReaderApp.dataManager.channelProfile.registeredOn * 1000l));
                ((TextView)headerChannel.findViewById(R.id.user_joined)).setText((getString(R.string.text_joined) + " " + date).toUpperCase());

                boolean connected = false;
                boolean subscribed_to_you = false;
                boolean you_subscribed = false;

                if(InoReaderApp.dataManager.channelProfile.summary.length() > 0)
                {
                    ((TextView) headerChannel.findViewById(R.id.user_summary)).setVisibility(View.VISIBLE);
                    ((TextView) headerChannel.findViewById(R.id.user_summary)).setText(InoReaderApp.dataManager.channelProfile.summary);
                }
                else
                {
                    ((TextView) headerChannel.findViewById(R.id.user_summary)).setVisibility(View.GONE);
                }

                // The default is true when the profile is the current user's own. An entry in
                // connectedUsers overrides it.
                you_subscribed = InoReaderApp.dataManager.userInfo.userId.equals(InoReaderApp.dataManager.channelProfile.id);

                if(InoReaderApp.dataManager.userInfo != null )
                {
                    for(ConnectedUser con_user : InoReaderApp.dataManager.userInfo.connectedUsers)
                    {
                        // Connected user ids are numeric while the profile id is a string, so the
                        // id is turned into a string before comparing.
                        if((con_user.userId + "").equals(InoReaderApp.dataManager.channelProfile.id))
                        {
                            subscribed_to_you = con_user.isSubscriber;
                            you_subscribed = con_user.isSubscribedTo;
                            break;
                        }
                    }
                }
                // The connection badge requires a mutual subscription: the channel follows the
                // user and the user follows the channel.
                connected = subscribed_to_you;

                if( subscribed_to_you )
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribed_to_you)).setVisibility(View.VISIBLE);
                    ((TextView) headerChannel.findViewById(R.id.txt_user_subscribed_to_you)).setText(getString(R.string.text_subscribed_to_you).toUpperCase());
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribed_to_you)).setVisibility(View.GONE);
                }

                if( connected && you_subscribed)
                {
                    ((LinearLayout)headerChannel.findViewById(R.id.ll_connection)).setVisibility(View.VISIBLE);
                    ((TextView)headerChannel.findViewById(R.id.txt_connection)).setText(getString(R.string.text_connection).toUpperCase());
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_connection)).setVisibility(View.GONE);
                }

                // This only ever shows the subscribe button. It is never hidden here, so hiding it
                // is left to other code.
                if(!you_subscribed && !InoReaderApp.dataManager.modeSearch )
                {
                    buttonBottomAction.setVisibility(View.VISIBLE);
                    buttonBottomAction.setText(activity.getString(R.string.text_subscribe_channel));
                }

                if(InoReaderApp.dataManager.channelProfile.broadcasts > 0)
                {
                    (headerChannel.findViewById(R.id.ll_user_broadcasts)).setVisibility(View.VISIBLE);
                    ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts_counter)).setText(InoReaderApp.dataManager.channelProfile.broadcasts + "");
                    ((TextView)headerChannel.findViewById(R.id.txt_user_broadcasts)).setText(getString(R.string.text_broadcasts));
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_user_broadcasts)).setVisibility(View.GONE);
                }

                if(InoReaderApp.dataManager.channelProfile.subscribers > 0)
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribers)).setVisibility(View.VISIBLE);
                    ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers_counter)).setText(InoReaderApp.dataManager.channelProfile.subscribers + "");
                    ((TextView)headerChannel.findViewById(R.id.txt_user_subscribers)).setText(getString(R.string.text_subscribers));
                }
                else
                {
                    (headerChannel.findViewById(R.id.ll_user_subscribers)).setVisibility(View.GONE);
                }

                // The subscribers row carries the channel id as its tag so its click handler can
                // tell which profile to open.
                headerChannel.findViewById(R.id.ll_user_subscribers).setTag(InoReaderApp.dataManager.channelProfile.id + "");

                InoReaderApp.dataManager.imageLoader.DisplayUrl(InoReaderApp.dataManager.channelProfile.profilePicture, ((ImageView)headerChannel.findViewById(R.id.user_image)));
            }
        }
        // Tag and offline headers are recolored on every call so theme changes reach them.
        if(headerArtTags != null)
            updateHeaderArtTags();

        if(headerNoInternet != null)
        {
            headerNoInternet.setBackgroundColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
            ((ImageView)headerNoInternet.findViewById(R.id.img_no_internet)).setColorFilter( Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            ((TextView)headerNoInternet.findViewById(R.id.tv_no_internet)).setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
            // The root stream offline case and the saved-offline case use different message texts.
            if( needShowHeaderNoInternet )
            {
                ((TextView)headerNoInternet.findViewById(R.id.tv_no_internet)).setText( getString(R.string.text_1079) + " " + getString(R.string.text_1080) );
            }
            else
            {
                ((TextView)headerNoInternet.findViewById(R.id.tv_no_internet)).setText( getString(R.string.text_1091) + " " + getString(R.string.text_1092) + " " + getString(R.string.text_1093) );
            }
        }

    }
    Button  buttonBottomAction;
    InoTagSubscription item;

    public void onThemeChanged() { setTheme(); }
    @Override
    public void onActionBarTap()
    {
        // Tapping the action bar scrolls back to the top of the article list.
        list_articles.smoothScrollToPosition(0);
    }
}
