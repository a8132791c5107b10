package com.obroto.inoreader.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;

/**
 * What the subscription editor and the reorder board share: a frame holding the list of the root
 * (extra "folder_id" empty or absent) or of one folder (extra "folder_id"); extra
 * "shown_folder_id" is the root row the list scrolls to. A folder tapped in the list replaces the
 * fragment in the same frame. Back (or the back arrow) leaves a folder for the root list, scrolled
 * to that folder; at the root it closes the screen (the close icon).
 */
abstract class FolderListActivity extends ThemedActivity {
    /**
     * Given by the subclass: the layout to inflate and the frame that holds the list.
     */
    private final int layout, frame;

    FolderListActivity(int layout, int frame) {
        this.layout = layout;
        this.frame = frame;
    }

    /** The list of the folder (of the root when folderId is empty), scrolled to shownFolderId. */
    abstract Fragment list(String folderId, String shownFolderId);

    /** The folder whose list this fragment is, "" for the root; null when it is no such list. */
    abstract String folderOf(Fragment list);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is built from dataManager, not from saved state: a recreated screen starts over.
        if (!onCreateFresh(savedInstanceState, layout)) return;
        themeActionBar(false);   // its list sets the up button

        String folderId = getIntent().getStringExtra("folder_id");
        String shownFolderId = getIntent().getStringExtra("shown_folder_id");
        getSupportFragmentManager().beginTransaction()
                .replace(frame, list(folderId != null ? folderId : "", shownFolderId != null ? shownFolderId : "")).commit();
    }

    /** From a folder back to the root list, which scrolls to that folder; from the root, closes. */
    @Override
    protected void goBack() {
        // Null when the frame holds no list of this screen; that also closes.
        String folderId = folderOf(getSupportFragmentManager().findFragmentById(frame));
        // Only a folder list goes back to the root; "" is the root itself.
        if (folderId != null && !folderId.isEmpty()) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(frame, list("", folderId))
                    .commitAllowingStateLoss();
            return;
        }
        finish();
    }
}
