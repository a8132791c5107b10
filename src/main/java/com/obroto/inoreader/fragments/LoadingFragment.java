/*
 * Shows a themed placeholder screen whose action bar has an empty title and a tinted menu-toggle
 * icon. onCreateView inflates the layout, applies the current theme's background through setTheme
 * and asks for a menu rebuild. That rebuild lands in onCreateOptionsMenu, where the action bar and
 * each menu icon are tinted from the Colors tables indexed by Colors.currentTheme. onResume
 * repeats the action bar styling, may record a screen view and enables the navigation drawer. A
 * theme change arrives through onThemeChanged, which reruns setTheme so the background and the
 * menu are both recoloured.
 */
package com.obroto.inoreader.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.Log;

public class LoadingFragment
extends Fragment
implements AppActionListener
{

    /**
     * Loading container found in onCreateView; it is only assigned, never read in this class.
     */
    private RelativeLayout rlLoading;

    /**
     * Root view assigned in onCreateView; setTheme reads it, so setTheme and onThemeChanged must
     * not run before the view exists.
     */
    public View view;

    public Context mContext = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(null);
        Log.i("INOREADER", "LoadingFragment onCreateView");

        view = inflater.inflate(R.layout.fragment_loading, container, false);

        mContext = getActivity();

        // Without this the fragment's onCreateOptionsMenu is never called, and the action bar
        // would keep the previous screen's colours and menu.
        setHasOptionsMenu(true);

        // Forces the activity to rebuild its menu now, which calls onCreateOptionsMenu below.
        getActivity().invalidateOptionsMenu();
        
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        rlLoading = (RelativeLayout)view.findViewById(R.id.ll_loading);

        setTheme();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig.orientation);
    }

    void setOrientation(int orientation)
    {
        Log.i("INOREADER", "setOrientation: " + orientation);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i("INOREADER", "LoadingFragment onCreateOptionsMenu");

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Bar colour and up indicator both come from the same theme index, so they always match
        // the content background.
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // set color for "hamburger"
        try {
            // getDrawable may hand back a shared instance; mutate() gives this copy its own state
            // so the tint does not spread to other users of the resource. If anything here throws,
            // the default indicator stays.
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_hamburger);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch(Exception e)
        {}

        inflater.inflate(R.menu.menu_fragment_loading, menu);

        // Tints every inflated item that has an icon; items without an icon are skipped.
        for(int i=0; i< menu.size(); i++)
        {
            MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if(drawable != null)
            {
                drawable.mutate();
                drawable.setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
                menuItem.setIcon(drawable);
            }
        }

        // Empty title so the bar shows only the indicator and the menu items.
        actionBar.setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public static void setColor(View view, Drawable color)
    {
        view.setBackground(color);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i("INOREADER", "LoadingFragment onResume");

        // A screen view is only recorded when the analytics setting is enabled.
        if(InoReaderApp.settings.GetEnableGoogleAnalytics())
        {
            ((InoReaderApp) getActivity().getApplication()).trackView(getActivity(), "Landing Screen");
        }

        // Lets the user open the navigation drawer from this screen; relies on MainActivity's
        // static drawer fragment being set.
        MainActivity.mNavigationDrawerFragment.setDrawerState(true);

        // Same styling as in onCreateOptionsMenu, applied again on every resume whether or not the
        // menu is rebuilt.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // set color for "hamburger"
        try {
            Drawable upArrow = getResources().getDrawable(R.drawable.ud_hamburger);
            upArrow.mutate().setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme], PorterDuff.Mode.SRC_IN);
            actionBar.setHomeAsUpIndicator(upArrow);
        } catch(Exception e)
        {}

        actionBar.setTitle("");
    }

    /**
     * Reapplies the background colour and triggers onCreateOptionsMenu so the icon tints follow
     * the current theme index.
     */
    void setTheme()
    {
        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onThemeChanged()
    {
        setTheme();
    }

    @Override
    public void onActionBarTap()
    {

    }
}
