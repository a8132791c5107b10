package com.obroto.inoreader.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.fragments.UsersFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContext;

/**
 * A user's channel: its profile and broadcast articles, in a UsersFragment in R.id.users_frame.
 * The article list opens it after pushing the stream it showed onto dataManager.mStack and
 * pointing dataManager at "user/-/channel/<id>"; a channel opened from here replaces the
 * fragment the same way. Back (or the close / back arrow) pops mStack: to the previous channel
 * while one is left, otherwise back to the list that opened it, which reloads its stream.
 */
public class UsersActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The channel lives in dataManager, not in saved state: a recreated screen starts over.
        if (!onCreateFresh(savedInstanceState, R.layout.activity_users)) return;

        // Reached only on a fresh start; a recreated screen has already returned.
        getSupportFragmentManager().beginTransaction().replace(R.id.users_frame, new UsersFragment()).commit();
    }

    /** Returns to the stream on top of mStack. */
    @Override
    protected void goBack() {
        DataManager dm = InoReaderApp.dataManager;
        // With nothing stacked there is no stream to return to.
        if (dm.mStack.isEmpty()) {
            finish();
            return;
        }
        // Index 0 holds the most recently pushed stream.
        InoContext ctx = dm.mStack.remove(0);
        dm.folder_id = ctx.folder_id;
        dm.item_id = ctx.item_id;
        dm.item_title = ctx.item_title;
        dm.item_url = ctx.item_url;
        dm.item_channel = ctx.item_channel;
        // The paging state is cleared so that whichever screen shows the restored stream loads it
        // from its start.
        dm.channelProfile = null;
        dm.mListInoArticles.clear();
        dm.article_idx = -1;
        dm.continuation = "";
        dm.art_req_nt = "";
        dm.dbOfset = 0;
        dm.mDone = false;

        if (dm.mStack.isEmpty()) {
            // Back to the list that opened the first channel: it loads its own stream again.
            dm.reloadArticles = true;
            finish();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.users_frame, new UsersFragment())
                    .commitAllowingStateLoss();
        }
    }

    // The article list takes its keyboard shortcuts before the screen does.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.users_frame);
        // The event stops here only when the fragment reports it handled it.
        if (fragment instanceof KeyListener && ((KeyListener) fragment).keyDispatched(event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
