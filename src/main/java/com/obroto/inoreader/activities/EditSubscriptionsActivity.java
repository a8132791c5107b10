/*
 * Hands FolderListActivity its layout and frame, and builds the fragment that the base class
 * places there, both when the screen opens and when back leaves a folder; folderOf lets goBack
 * tell a folder list from the root.
 */
package com.obroto.inoreader.activities;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.EditSubscriptionsFragment;

/**
 * The subscription editor: an EditSubscriptionsFragment in R.id.edit_subscriptions_frame, for the
 * root list or for one folder (see FolderListActivity).
 */
public class EditSubscriptionsActivity extends FolderListActivity {

    public EditSubscriptionsActivity() {
        super(R.layout.activity_edit_subscriptions, R.id.edit_subscriptions_frame);
    }

    @Override
    Fragment list(String folderId, String shownFolderId) {
        EditSubscriptionsFragment fragment = new EditSubscriptionsFragment();
        fragment.folder_id = folderId;
        fragment.shown_folder_id = shownFolderId;
        return fragment;
    }

    @Override
    String folderOf(Fragment list) {
        // Any other fragment gives null, so goBack closes the screen instead of returning to the
        // root.
        return list instanceof EditSubscriptionsFragment ? ((EditSubscriptionsFragment) list).folder_id : null;
    }
}
