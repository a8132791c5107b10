/*
 * Shows a small themed panel that names the next section and offers a button to load the next
 * unread section. onCreateView inflates the panel, colours it from the Colors tables indexed by
 * Colors.currentTheme, and sends button clicks to PageActivity when that is the host activity, or
 * else to a parent PageFragment. The label starts as the plain "next" text and gets the title of
 * the data manager's nextSection appended when one exists. The other lifecycle overrides only log
 * and call through to the superclass.
 */
package com.obroto.inoreader.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.Log;

// loads the next unread section, either in PageActivity or in a parent PageFragment
public class NextSectionFragment
extends Fragment
{
    /**
     * Factory with no arguments; the fragment reads no arguments bundle, so everything it shows is
     * looked up when the view is created.
     */
    public static Fragment newInstance()
    {
        return new NextSectionFragment();
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public NextSectionFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("BBB", "NextSectionFragment onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("BBB", "NextSectionFragment onCreateView");

        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.item_goto_next_section, container, false);

        view.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        TextView tv_next_section = (TextView)view.findViewById(R.id.next_section);
        // Default label; it stays as is if the lookup below throws or finds no next section.
        tv_next_section.setText(getResources().getString(R.string.text_next) + ":");
        tv_next_section.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);

        TextView btn_load_next_section = (TextView)view.findViewById(R.id.button_load_next_section);
        btn_load_next_section.setText(getResources().getString(R.string.text_load_next_section));
        btn_load_next_section.setTextColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        btn_load_next_section.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The activity check comes first: inside PageActivity the parent fragment is never
                // consulted. If neither host matches, the click does nothing.
                if(getActivity() != null &&
                        getActivity() instanceof PageActivity)
                {
                    Log.i("INOREADER", "LOAD NEXT SECTION CLICK");
                    ((PageActivity)getActivity()).loadNextUnreadSection();
                }
                else if(getParentFragment() != null &&
                        getParentFragment() instanceof PageFragment)
                {
                    Log.i("INOREADER", "LOAD NEXT SECTION CLICK");
                    ((PageFragment)getParentFragment()).loadNextUnreadSection();
                }
            }
        });

        // set name of the next section if any
        try {
            // Any exception from the lookup is swallowed; e.g. a next section titled "Tech" turns
            // the label into the next text followed by ": Tech".
            InoTagSubscription nextSection = InoReaderApp.dataManager.nextSection();
            if(nextSection != null)
                tv_next_section.setText(getResources().getString(R.string.text_next) + ": " +nextSection.title);
        }catch (Exception e)
        {

        }

        return view;
    }

    /**
     * Static helper that sets any view's background to the given drawable.
     */
    public static void setColor(View view, Drawable color)
    {
        view.setBackground(color);
    }

    @Override
    public void onDestroy()
    {
        Log.i("INOREADER", "NextSectionFragment onDestroy BEGIN ===");
        super.onDestroy();

        Log.i("INOREADER", "NextSectionFragment onDestroy END ===");
    }

    @Override
    public void onPause()
    {
        Log.i("INOREADER", "NextSectionFragment onPause");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Log.i("INOREADER", "NextSectionFragment onResume");
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i("INOREADER", "=== NextSectionFragment onConfigurationChanged");

        // Orientation changes reach setOrientation, which does nothing here.
        setOrientation(newConfig.orientation);
    }

    void setOrientation(int orientation)
    {
    }
}
