package com.obroto.inoreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.datamanager.DataManager;

/**
 * The article list of the user channel that dataManager points to when it is made (item_id
 * "user/-/channel/<id>"), with the channel's profile header; UsersActivity hosts it in
 * R.id.users_frame. Its arguments are taken from dataManager, as its callers set no others.
 */
public class UsersFragment extends ArticlesFragment {

    /**
     * Arguments snapshot dataManager at construction, so it must point to the channel before the
     * fragment is created.
     */
    public UsersFragment() {
        DataManager dm = InoReaderApp.dataManager;
        Bundle args = new Bundle();
        args.putString("folder_id", dm.folder_id);
        args.putString("item_id", dm.item_id);
        args.putString("item_title", dm.item_title);
        args.putString("item_url", dm.item_url);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A channel always starts from its first page; the list may still hold the stream it was
        // opened from.
        DataManager dm = InoReaderApp.dataManager;
        dm.mListInoArticles.clear();
        dm.article_idx = -1;
        dm.continuation = "";
        dm.art_req_nt = "";
        // Unlike the drawer's open(), this also rewinds dbOfset.
        dm.dbOfset = 0;
        dm.mDone = false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
