/*
 * Same wiring as the subscription editor, but with ReorderFragment and its own layout and frame;
 * onCreate also gives the board its title.
 */
package com.obroto.inoreader.activities;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.ReorderFragment;
import com.obroto.inoreader.inotypes.Colors;

/**
 * The drag-to-reorder board: a ReorderFragment in R.id.reorder_frame, for the root list or for one
 * folder (see FolderListActivity).
 */
public class ReorderActivity extends FolderListActivity {

    public ReorderActivity() {
        super(R.layout.activity_reorder, R.id.reorder_frame);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the layout and the themed action bar are in place before the title is set.
        super.onCreate(savedInstanceState);
        Spannable title = new SpannableString(getString(R.string.reorder_subscriptions_title));
        // The span covers the whole text, coloring the title in the current theme's top-bar color.
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(title);
    }

    @Override
    Fragment list(String folderId, String shownFolderId) {
        ReorderFragment fragment = new ReorderFragment();
        fragment.folder_id = folderId;
        fragment.shown_folder_id = shownFolderId;
        return fragment;
    }

    @Override
    String folderOf(Fragment list) {
        // Any other fragment gives null, so back then closes the board.
        return list instanceof ReorderFragment ? ((ReorderFragment) list).folder_id : null;
    }
}
