/*
 * Checks two pieces of the app's core against the test server: NetRequests hands back the HTTP
 * status through a one-element int array and marks the session expired on a 401, and AppDatabase
 * replaces parameters on a second set and returns the stored user info only while the userId
 * parameter names the same user.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obroto.inoreader.datamanager.AppDatabase;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The network layer's status and 401 rules and the db helper's params and user info. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest extends ServerTestBase {

    @Test
    public void statusIsHandedBackAndA401ExpiresTheSession() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("Email", "demo@example.com"));
        params.add(new NameValuePair("Passwd", "demo1234"));
        int[] status = new int[1];
        // No key is sent for the sign-in request itself; the email and password go as form
        // parameters.
        String answer = new NetRequests().sendUrlRetStatus(null, "https://www.app.example/accounts/ClientLogin", params, status);
        assertEquals(200, status[0]);
        assertFalse(InoReaderApp.expiredAuth);

        // The answer is lines of text; the regex keeps what follows "Auth=" on its line, with (?s)
        // letting .* run across lines. For "SID=x\nAuth=abc\n" it gives "abc".
        InoReaderApp.dataManager.userKey = answer.replaceAll("(?s).*Auth=([^\n]*).*", "$1");
        // With that key the user-info request succeeds and names the signed-in account.
        assertEquals("demo@example.com", new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "user-info").optString("userEmail"));
        assertFalse(InoReaderApp.expiredAuth);

        // A key the server refuses gets a 401 back, which sets expiredAuth.
        InoReaderApp.dataManager.userKey = "not-a-key";
        new NetRequests().getJSONFromUrl(InoReaderApp.server_address + "user-info", null, status);
        assertEquals(401, status[0]);
        assertTrue(InoReaderApp.expiredAuth);
    }

    @Test
    public void noAnswerGivesNullAndNoStatus() {
        // Port 1 on the loopback address gives no answer, so the request fails before any status
        // exists.
        InoReaderApp.server_address = "http://127.0.0.1:1/reader/api/0/";
        int[] status = new int[1];
        // No answer means a null result, a status left at 0 and no expired session.
        assertNull(new NetRequests().sendUrlRetStatus(null, InoReaderApp.server_address + "user-info", status));
        assertEquals(0, status[0]);
        assertFalse(InoReaderApp.expiredAuth);
    }

    @Test
    public void paramsAreReplacedAndUserInfoFollowsTheSignedInUser() {
        AppDatabase db = InoReaderApp.db;
        // A fresh database has neither a userId parameter nor stored user info.
        assertNull(db.getParamValue("userId"));
        assertNull(db.getUserInfo());
        db.setParamValue("root_preference", "a");
        // Setting the same parameter twice keeps only the second value.
        db.setParamValue("root_preference", "b");
        assertEquals("b", db.getParamValue("root_preference"));

        UserInfo info = new UserInfo();
        info.userId = "7";
        info.accountType = "Pro";
        info.signupTimeSec = 42;
        info.isMultiLoginEnabled = true;
        info.connectedAccounts.add("bluesky");
        // The user info is stored and the userId parameter then set to the same id, and each
        // stored field comes back.
        db.setUserInfo(info);
        db.setParamValue("userId", "7");
        UserInfo stored = db.getUserInfo();
        assertEquals("Pro", stored.accountType);
        assertEquals(42, stored.signupTimeSec);
        assertTrue(stored.isMultiLoginEnabled);
        assertEquals("bluesky", stored.connectedAccounts.get(0));
        // Once userId names another user, getUserInfo gives null although the earlier info was
        // stored.
        db.setParamValue("userId", "8");
        assertNull(db.getUserInfo());
    }
}
