package com.obroto.inoreader.userlanding;

import android.os.Bundle;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.login.SignInActivity;

/**
 * Sign-in asked for by a signed-out user who wants to subscribe to a feed: the feed
 * (extra item_xml_url) is subscribed once the user has signed in or registered.
 */
public class UserSignInActivity extends SignInActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate, so the feed to subscribe is already set while the sign-in
        // screen is created; without the extra, any earlier value stays.
        String xmlUrl = getIntent().getStringExtra("item_xml_url");
        if (xmlUrl != null) InoReaderApp.dataManager.anonimSubscriptonUrl = xmlUrl;
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra("item_name");
        if (name != null) setTitle(name);
    }
}
