/*
 * Builds the rows of a list of signed-in accounts. Row 0 is built on each call from the app-wide
 * data manager's current user info and key, and later rows come from the users vector shifted by
 * one. Each row is inflated fresh and themed through Colors.currentTheme, and shows a name, an
 * email and either a loaded picture or a tinted placeholder icon. Only row 0 gets the check mark
 * and a right-edge swipe: opening that swipe closes the row and calls the activity's
 * doSignOut(true). Its swipe start and stop callbacks cast the activity to MainActivity to lock
 * and unlock the drawer, block its touch interception and pause the drawer list's refresh layout.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.components.RoundedImageView;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoLoggedUser;
import com.obroto.inoreader.swipelist.SimpleSwipeListener;
import com.obroto.inoreader.swipelist.SwipeLayout;
import com.obroto.inoreader.utils.Log;

import java.util.Vector;

public class AdapterLoggedUsers extends BaseAdapter
{

	private Vector<InoLoggedUser> users;
	private Activity activity;
	/**
	 * Static and reassigned by every constructor, so all instances share the inflater from the
	 * most recently built adapter.
	 */
	private static LayoutInflater inflater = null;

	public AdapterLoggedUsers(Activity inActivity, Vector<InoLoggedUser> inData)
	{
		activity = inActivity;
		users = inData;
		inflater = (LayoutInflater) inActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// first row is the currently signed-in user, followed by the other logged users
	@Override
	public int getCount() 
	{ 
		// For example, two other logged users give three rows, with the current user at position
		// 0.
		return users.size() + 1; 
	}

	@Override
	public Object getItem(int inPosition) 
	{ 
		// Returns the position itself rather than a user object, so callers must map positions to
		// users themselves.
		return inPosition; 
	}
	@Override
	public long getItemId(int inPosition) 
	{ 
		return inPosition; 
	}
	
	 @Override
	 public boolean isEnabled(int inPosition) 
	 {
		 // Every row is selectable, including the current user's row.
		 return true;
	 }

	@Override
	public View getView(final int inPosition, View inConvertView, ViewGroup inParent) 
	{
		  View vi = null;

		try
		{
			 vi = inflater.inflate(R.layout.item_list_logged_user, null);
				InoLoggedUser user = null;
				
				if(inPosition == 0)
				{
					// Built fresh from the data manager on every call, so row 0 always shows the
					// user info held at render time rather than an entry from users.
					user = new InoLoggedUser(InoReaderApp.dataManager.userInfo.userId, 
											 InoReaderApp.dataManager.userInfo.userName, 
											 InoReaderApp.dataManager.userInfo.userEmail,
											 InoReaderApp.dataManager.userInfo.profilePicture, 
											 InoReaderApp.dataManager.userKey);
				}
				else
				{
					// Offset by one because row 0 is not stored in users: position 1 reads
					// users.get(0), and the last position reads the last element.
					user = users.get(inPosition - 1);
				}

				RelativeLayout r = (RelativeLayout)vi.findViewById(R.id.rl_logged_user);
				r.setBackgroundColor(Colors.SUBSECTION_BACKGROUND_COLOR[Colors.currentTheme]);
				
				TextView userName = (TextView)vi.findViewById(R.id.user_name);
				userName.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				userName.setText(user.userName);

				TextView userEmail = (TextView)vi.findViewById(R.id.user_email);
				userEmail.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				userEmail.setText(user.userEmail);

				RoundedImageView image = (RoundedImageView)vi.findViewById(R.id.user_image);

				// A null or empty URL falls back to the person icon tinted with the theme's main
				// text color.
				if((user.userPictureUrl != null) && !user.userPictureUrl.isEmpty())
				{
					InoReaderApp.dataManager.imageLoader.DisplayUrl(user.userPictureUrl, image);
				}
				else
				{
					image.setImageResource(R.drawable.ic_person_black_24dp);
					image.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
				}

				ImageView userCheck = (ImageView)vi.findViewById(R.id.user_check);
			
			SwipeLayout swipeLayout = null;
				
				if(inPosition == 0)
				{
					userCheck.setVisibility(View.VISIBLE);

					// Drag edges and listeners are cleared before configuring, so this row ends up
					// with exactly the right-edge drag and the one listener added below.
					swipeLayout =  (SwipeLayout)vi.findViewById(R.id.list_item_swipe);
					swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
					swipeLayout.clearDragEdge();
					swipeLayout.removeAllSwipeListener();				
					swipeLayout.addDrag(SwipeLayout.DragEdge.Right, vi.findViewById(R.id.right_wrapper));

					swipeLayout.rightPassiveColor = Colors.TABLE_MORE_BUTTON_COLOR[Colors.currentTheme];
					swipeLayout.rightActiveColor = Colors.LOGOUT_COLOR;

					// The right wrapper starts in the passive color; the active color is only
					// stored on the layout here.
					swipeLayout.findViewById(R.id.right_wrapper).setBackgroundColor(swipeLayout.rightPassiveColor);

					ImageView  rightImg = (ImageView)swipeLayout.findViewById(R.id.right_img);
					rightImg.setColorFilter(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);

					swipeLayout.addSwipeListener(new SimpleSwipeListener() 
					{
						  @Override
						  public void onOpen(SwipeLayout inLayout, String side) 
						  {
							  Log.i("INOREADER", "=== SWIPE OPENED: " + side);

							  // The row is closed as soon as it opens, so the swipe acts like a
							  // button press; only the "RightSwipeView" side leads to sign-out,
							  // while null and "LeftSwipeView" do nothing.
							  inLayout.close();

							  if(null == side)
							  {
								  // do nothing
							  }
							  else if(side.equals("LeftSwipeView"))
							  {
								  
							  }
							  else if(side.equals("RightSwipeView"))
							  {
								  try
								  {
									  // The cast and sign-out sit inside a try, so a failure here
									  // is silently dropped and the row simply stays closed.
									  MainActivity mainActivity = (MainActivity)activity;
									  mainActivity.doSignOut(true);
								  }
								  catch(Exception e)
								  {
									  
								  }
							  }
						  }	
						  
						  @Override
						  public void onStartOpen(SwipeLayout inLayout) 
						  {
							  Log.i("INOREADER", "=== SWIPE onStartOpen: ");
							  
							  MainActivity mainActivity = (MainActivity)activity;
							  // Disabled when the swipe starts and enabled again in onActionStop.
							  mainActivity.mNavigationDrawerFragment.mListRefreshLayout.setEnabled(false);
						  } 

						  @Override
						  public void onStartClose(SwipeLayout inLayout) 
						  {
							  Log.i("INOREADER", "=== SWIPE onStartClose: ");
						  } 

						  @Override
						  public void onClose(SwipeLayout inLayout) 
						  {
							  Log.i("INOREADER", "=== SWIPE onClose: ");
						  }

						  @Override
						  public void onActionStart(SwipeLayout inLayout) 
						  {
							  Log.i("INOREADER", "=== SWIPE onActionStart: ");
							  
							  // lock the drawer open while the row is being swiped
							  MainActivity mainActivity = (MainActivity)activity;
							  mainActivity.mDrawerLayout.setDrawerLockMode(2);
							  
							  mainActivity = (MainActivity)activity;
							  // Asks the DrawerLayout not to intercept touch events while the row
							  // is being dragged; onActionStop reverses this.
							  mainActivity.mDrawerLayout.requestDisallowInterceptTouchEvent(true);
						  }

						  @Override
						  public void onActionStop(SwipeLayout inLayout) 
						  {
							  Log.i("INOREADER", "=== SWIPE onActionStop: ");

							  // unlock the drawer again
							  MainActivity mainActivity = (MainActivity)activity;
							  mainActivity.mDrawerLayout.setDrawerLockMode(0);
							  
							  mainActivity = (MainActivity)activity;
							  mainActivity.mDrawerLayout.requestDisallowInterceptTouchEvent(false);
							  
							  mainActivity = (MainActivity)activity;
							  mainActivity.mNavigationDrawerFragment.mListRefreshLayout.setEnabled(true);
						  }
					  });

					// Each row starts closed, and only row 0 has swiping turned on.
					swipeLayout.close(true, false);
					swipeLayout.setSwipeEnabled(true);
				}
				else
				{
					userCheck.setVisibility(View.GONE);

					swipeLayout =  (SwipeLayout)vi.findViewById(R.id.list_item_swipe);
					
					// Other rows look up the same swipe layout, but only close it and disable
					// swiping when it is present.
					if(null != swipeLayout)
					{
						swipeLayout.close(true, false);
						swipeLayout.setSwipeEnabled(false);
					}
				}
				
			return vi;
			
		} 
		catch (Exception e) 
		{
			// Any exception during binding returns null instead of a row.
			return null;
		}
	}
}
