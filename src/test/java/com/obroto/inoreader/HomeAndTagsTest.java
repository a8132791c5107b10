/*
 * Drives the signed-in demo account through the home list and the tag list as a user would.
 * ServerTestBase's signIn and waitFor make each step wait until the shared
 * InoReaderApp.dataManager holds the replacement server's answer. The tag test depends on its
 * order: it opens the tag list from the drawer, reads a tag's properties, then creates, pins,
 * renames and deletes one tag. Each step finds the tag again by title, because the list is
 * refilled after each server round trip.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.fragments.TagListFragment;
import com.obroto.inoreader.inotypes.InoHomeItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Home and tags, from the drawer of MainActivity as BootstrapActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndTagsTest extends ServerTestBase {

    /**
     * Returns the first tag whose title matches exactly, or null; the waits below depend on that
     * null to see a tag appear, or disappear after a rename or delete.
     */
    private static InoTagSubscription tag(String title) {
        for (InoTagSubscription t : InoReaderApp.dataManager.mListInoTags) if (t.title.equals(title)) return t;
        return null;
    }

    @Test
    public void homeShowsTheFeedsWithTheirLatestArticles() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        // Waits for more than one entry, because on an empty list the loop below would pass
        // without checking anything.
        waitFor(() -> InoReaderApp.dataManager.mHomeItems.size() > 1);
        for (InoHomeItem item : InoReaderApp.dataManager.mHomeItems) {
            assertFalse(item.feed.title.isEmpty());
            assertFalse(item.inoArticles.isEmpty());
        }
        // A non-zero adapter count shows the home entries reached the on-screen list, not only the
        // data manager.
        assertTrue(((ListView) main.findViewById(R.id.list_home)).getAdapter().getCount() > 0);
    }

    @Test
    public void tagsAreListedCreatedRenamedPinnedAndDeleted() throws Exception {
        MainActivity main = signIn("demo@example.com", "demo1234");
        // Waiting for the Tech row means the drawer is filled before flat position 2 is clicked;
        // the cast to TagListFragment further down requires that click to open the tag list.
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.stream().anyMatch(item -> item.title.equals("Tech")));
        ((ExpandableListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        waitFor(() -> tag("Read later") != null);
        // Read later is seeded on the server with three articles.
        assertEquals(3, tag("Read later").article_count);
        // Throws ClassCastException if the content frame holds any other fragment.
        TagListFragment tags = (TagListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);

        // moreClick takes the tag's current index in mListInoTags, looked up fresh for this call.
        tags.moreClick(InoReaderApp.dataManager.mListInoTags.indexOf(tag("Read later")));
        main.findViewById(R.id.tv_tag_properties).performClick();
        Dialog properties = ShadowDialog.getLatestDialog();
        TextView lastArticle = properties.findViewById(R.id.text_last_article_value);
        // The value starts empty or "N/A" and only counts as loaded once it is neither.
        waitFor(() -> lastArticle.getText().length() > 0 && !lastArticle.getText().toString().equals("N/A"));
        properties.dismiss();

        main.findViewById(R.id.but_add_new).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // Save stays disabled while the name field is empty.
        assertFalse(edit.findViewById(R.id.text_save_tag).isEnabled());
        ((EditText) edit.findViewById(R.id.edit_tag_name)).setText("Ideas");
        edit.findViewById(R.id.text_save_tag).performClick();
        waitFor(() -> tag("Ideas") != null);

        int idx = InoReaderApp.dataManager.mListInoTags.indexOf(tag("Ideas"));
        // The pinned value is captured before the toggle, so the wait passes whether the pin sets
        // or clears it.
        int pinned = tag("Ideas").pinned;
        tags.pinClick(idx);
        waitFor(() -> tag("Ideas") != null && tag("Ideas").pinned != pinned);

        // The index is looked up again instead of reusing idx, so a reorder after the pin reload
        // cannot point at another tag.
        tags.moreClick(InoReaderApp.dataManager.mListInoTags.indexOf(tag("Ideas")));
        main.findViewById(R.id.tv_rename_tag).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Plans");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Requiring the old title to be gone as well shows the tag was renamed rather than copied.
        waitFor(() -> tag("Plans") != null && tag("Ideas") == null);

        tags.moreClick(InoReaderApp.dataManager.mListInoTags.indexOf(tag("Plans")));
        main.findViewById(R.id.tv_delete_tag).performClick();
        // Confirms the delete dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> tag("Plans") == null);
    }
}
