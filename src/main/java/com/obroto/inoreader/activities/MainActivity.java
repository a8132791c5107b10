package com.obroto.inoreader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.datamanager.DataManager;
import com.obroto.inoreader.fragments.LoadingFragment;
import com.obroto.inoreader.fragments.NavigationDrawerFragment;
import com.obroto.inoreader.login.SignInActivity;

import java.io.File;

/**
 * The signed-in user's home: the drawer beside the content frame; signs the user out.
 */
public class MainActivity extends AppCompatActivity {
    public static NavigationDrawerFragment mNavigationDrawerFragment;
    public DrawerLayout mDrawerLayout;
    public FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        fragmentManager = getSupportFragmentManager();
        mNavigationDrawerFragment = new NavigationDrawerFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.navigation_drawer, mNavigationDrawerFragment)
                .replace(R.id.main_content_frame, new LoadingFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (InoReaderApp.exit_application || !InoReaderApp.dataManager.isLogged()) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(InoReaderApp.dataManager.userEmail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        if (item.getItemId() == R.id.action_sign_out) {
            doSignOut(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Signs the current account out and returns to sign-in; false when the server no longer
     * accepts the session, true when the user asked for it.
     */
    public void doSignOut(boolean byUser) {
        new File(getFilesDir(), "userKey").delete();
        InoReaderApp.dataManager = new DataManager();
        InoReaderApp.expiredAuth = false;
        Intent intent = new Intent(this, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
