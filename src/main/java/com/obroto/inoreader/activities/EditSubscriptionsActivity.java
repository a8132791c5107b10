package com.obroto.inoreader.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.fragments.EditSubscriptionsFragment;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.InoContextWrapper;

/**
 * The subscription editor: an EditSubscriptionsFragment in R.id.edit_subscriptions_frame, for the
 * root list (extra "folder_id" empty or absent) or for one folder (extra "folder_id"); extra
 * "shown_folder_id" is the root row the list scrolls to. A folder tapped in the list replaces the
 * fragment in the same frame. Back (or the back arrow) leaves a folder for the root list, scrolled
 * to that folder; at the root it closes the screen (the close icon).
 */
public class EditSubscriptionsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(InoReaderApp.settings.GetLanguage().length() > 0 ?
                InoContextWrapper.wrap(base, InoReaderApp.settings.GetLanguage()) : base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = InoReaderApp.settings.getLocale();
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // The list is built from dataManager, not from saved state: a recreated screen starts over.
        super.onCreate(null);
        setContentView(R.layout.activity_edit_subscriptions);
        if (savedInstanceState != null) {
            try {
                InoReaderApp.restartActivityStack(this);
            } catch (Exception ignored) {
            }
            return;
        }
        getWindow().setStatusBarColor(Colors.STATUSBAR_COLOR[Colors.currentTheme]);
        getWindow().getDecorView().setSystemUiVisibility(Colors.STATUSBAR_TEXT_COLOR[Colors.currentTheme]);
        getWindow().getDecorView().setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Colors.TOPBAR_COLOR[Colors.currentTheme]));
        actionBar.setElevation(0);

        EditSubscriptionsFragment fragment = new EditSubscriptionsFragment();
        String folderId = getIntent().getStringExtra("folder_id");
        String shownFolderId = getIntent().getStringExtra("shown_folder_id");
        fragment.folder_id = folderId != null ? folderId : "";
        fragment.shown_folder_id = shownFolderId != null ? shownFolderId : "";
        getSupportFragmentManager().beginTransaction().replace(R.id.edit_subscriptions_frame, fragment).commit();
    }

    /** From a folder back to the root list, which scrolls to that folder; from the root, closes. */
    void goBack() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.edit_subscriptions_frame);
        if (current instanceof EditSubscriptionsFragment) {
            String folderId = ((EditSubscriptionsFragment) current).folder_id;
            if (folderId != null && !folderId.isEmpty()) {
                EditSubscriptionsFragment root = new EditSubscriptionsFragment();
                root.shown_folder_id = folderId;
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.edit_subscriptions_frame, root)
                        .commitAllowingStateLoss();
                return;
            }
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }
}
