/*
 * Supplies the settings tabs to a view pager and keeps track of the tab fragments that currently
 * exist, so callers can reach a live tab by its position.
 */
package com.obroto.inoreader.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obroto.inoreader.fragments.TabAbout;
import com.obroto.inoreader.fragments.TabInterface;
import com.obroto.inoreader.fragments.TabMisc;
import com.obroto.inoreader.fragments.TabNotifications;
import com.obroto.inoreader.fragments.TabPro;
import com.obroto.inoreader.fragments.TabProfile;

public class TabsSettingsAdapter extends FragmentPagerAdapter {

    /**
     * Filled in instantiateItem and cleared in destroyItem; getRegisteredFragment returns null for
     * any page not instantiated at the moment.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    int fragmentCount;

    public TabsSettingsAdapter(FragmentManager fm, int count) {
        super(fm);
        // getItem has cases only for positions 0 to 5 and returns null for any other, so the count
        // passed here lines up with those six tabs.
        this.fragmentCount = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TabProfile();
            case 1:
                return new TabInterface();
            case 2:
                return new TabNotifications();
            case 3:
                return new TabMisc();
            case 4:
                return new TabPro();
            case 5:
                return new TabAbout();
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the manager already holds instead of calling
        // getItem, so registering here covers both new and restored fragments.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public int getCount() {
        return fragmentCount;
    }
}
