/*
 * Checks the popups the main screen raises about the account's plan. They cover an ended plan's
 * notice and its promotion, each shown once, and a limit popup when a Free account has more feeds
 * than allowed. Each test finds its popup through shown(), by a view id that popup holds. Each
 * path ends by following the upgrade button into SettingsTest.upgradeLeavesTheAccountFree.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.dialogs.PlanDialog;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

/** The plan, promotion and limit popups of the main screen; none lets a Free account pass. */
@RunWith(RobolectricTestRunner.class)
public class PlanPopupsTest extends ServerTestBase {

    /** The shown dialog that holds a view with this id. */
    static Dialog shown(int id) throws Exception {
        // Waits until some showing dialog contains the id, then returns the first such dialog in
        // shown order.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(id) != null));
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(id) != null).findFirst().get();
    }

    @Test
    public void aPlanThatEndedIsToldOnceAndOffersTheUpgradeAndThePromotion() throws Exception {
        Field once = PlanDialog.class.getDeclaredField("isShown");   // a static that an earlier test's plan popup may have left set
        once.setAccessible(true);
        // A null target sets the static field.
        once.set(null, false);
        server.setPlan("demo@example.com", "Pro");
        // Going from Pro to Free gives the account a plan that has ended, which sign-in then
        // reports.
        server.setPlan("demo@example.com", "Free");
        MainActivity main = signIn("demo@example.com", "demo1234");
        shown(R.id.button_later).findViewById(R.id.button_action).performClick();
        SettingsTest.upgradeLeavesTheAccountFree(main);
        // After the ended-plan notice, the user info's plan_end must read empty before the
        // promotion is checked.
        waitFor(() -> SettingsTest.userInfo().optString("plan_end").isEmpty());
        shown(R.id.but_promo).findViewById(R.id.but_promo).performClick();
        SettingsTest.upgradeLeavesTheAccountFree(main);

        // The count of dialogs shown so far is the baseline for the reload below.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity.mNavigationDrawerFragment.loadItems();   // shown once: neither comes again
        waitFor(() -> !InoReaderApp.dataManager.mMainLoading);
        // An equal count after the reload means neither popup appeared again.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void overTheFeedLimitTheLimitPopupOffersTheUpgrade() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.userInfo != null);
        // Feeds added on a paid plan stay when the account is back on Free.
        server.setPlan("demo@example.com", "Pro");
        // 146 added feeds plus the 5 seeded ones give the 151 that the subtitle must state.
        for (int i = 0; i < 146; i++)
            new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + "subscription/quickadd",
                    Collections.singletonList(new NameValuePair("quickadd", "https://feed" + i + ".example.org/rss")));
        server.setPlan("demo@example.com", "Free");
        // Reloading the drawer after the drop to Free is what raises the limit popup.
        MainActivity.mNavigationDrawerFragment.loadItems();
        Dialog limit = shown(R.id.tv_not_now);
        assertTrue(((TextView) limit.findViewById(R.id.tv_action_subtitle)).getText().toString().contains("has 151 feeds"));
        limit.findViewById(R.id.button_action).performClick();
        SettingsTest.upgradeLeavesTheAccountFree(main);
    }
}
