/*
 * Exercises the subscriptions editor that the main activity's menu opens: the phone list, and
 * under the xlarge qualifier the tablet board. Each test signs in, opens the editor with
 * openEditor, drags, deletes or opens rows through real touch events and clicks, and then checks
 * that three places agree. These are the row tags the list shows, the ordering preference the
 * server returns, and the folders and feeds in the data manager that the drawer lists. sortids
 * joins the sort ids of titled items in a given order, so a server ordering equal to it means the
 * move was saved.
 */
package com.obroto.inoreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obroto.inoreader.activities.EditSubscriptionsActivity;
import com.obroto.inoreader.activities.MainActivity;
import com.obroto.inoreader.activities.ReorderActivity;
import com.obroto.inoreader.dragdroplist.DragItemAdapter;
import com.obroto.inoreader.httpreq.JsonInoItem;
import com.obroto.inoreader.httpreq.NameValuePair;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.inotypes.InoTagSubscriptionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Editing and reordering subscriptions, through the screen MainActivity's menu opens (the board on tablets). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsEditTest extends ServerTestBase {

    /**
     * Stores the signed-in main activity in the shared main field and waits until more than nine
     * items are loaded, so the editor has its rows. It then selects the edit menu item and returns
     * the activity of the requested type, which it gets through next.
     */
    private static <T extends Activity> T openEditor(Class<T> type) throws Exception {
        main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.size() > 9);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_subscriptions));
        return next(main, type);
    }

    /** The list the screen shows now. */
    private static RecyclerView list(View v) {
        // The search is depth first. It returns the view itself if it is a RecyclerView, otherwise
        // the first RecyclerView found among its children in child order, or null if there is
        // none. The loop condition ends at once for a view that is not a group.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView rv = list(((ViewGroup) v).getChildAt(i));
            if (rv != null) return rv;
        }
        return null;
    }

    private static RecyclerView list(Activity a) {
        return list(a.getWindow().getDecorView());
    }

    /** The titles the list shows, top to bottom. */
    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A row that is not laid out has no view holder and adds an empty string, so the
            // returned list always has as many entries as the adapter has items. Each title is
            // read from the row view's tag.
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            out.add(h == null ? "" : (String) h.itemView.getTag());
        }
        return out;
    }

    private static List<String> titles(List<InoTagSubscription> items) {
        List<String> out = new ArrayList<String>();
        // Keeps only folders and items whose id starts with feed/, in the data manager's order;
        // every other entry is dropped.
        for (InoTagSubscription s : items) if (s.type.equals("folder") || s.id.startsWith("feed/")) out.add(s.title);
        return out;
    }

    /** The drawer's folders and feeds, top to bottom. */
    private static List<String> drawer() {
        return titles(InoReaderApp.dataManager.mMainInoItems);
    }

    /** A finger on the row's grab view (held for a long press on the board) moved rows down (up if negative) and lifted. */
    private static void drag(RecyclerView rv, int from, int rows, boolean longPress) throws Exception {
        DragItemAdapter.ViewHolder h = (DragItemAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(from);
        int[] at = new int[2], rvAt = new int[2];
        h.mGrabView.getLocationInWindow(at);
        rv.getLocationInWindow(rvAt);
        // Works in the list's own coordinates: the grab view's window position minus the list's
        // window position, plus half the grab view's size, puts the finger at the grab view's
        // centre.
        float x = at[0] - rvAt[0] + h.mGrabView.getWidth() / 2f, y = at[1] - rvAt[1] + h.mGrabView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Every event of the gesture carries the same down time t.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // On the board a drag only starts after a long press, so the main looper is advanced one
        // second while the finger stays down, before any move.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moves in steps of a tenth of a row height. For rows = -1 that is 12 steps, or 1.2 row
        // heights up, which carries the row clearly past its neighbour. For rows = 0 there are
        // still 2 steps, but signum(0) makes them zero distance.
        for (int i = 1; i <= 10 * Math.abs(rows) + 2; i++) {   // a little past the last row
            y += Math.signum(rows) * h.itemView.getHeight() / 10f;
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            // Advancing the main looper 20 ms after each move lets the work posted between moves
            // run, as it would during a real drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The final second after the finger lifts lets the drop's posted work run before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The ordering the server keeps for the root or the folder with this title. */
    private static String serverOrdering(String folder) {
        // Fetches the subscription list from the server and returns the preference of the first
        // item titled folder. If nothing matches, as with the empty string used for the root, it
        // returns the root ordering.
        InoTagSubscriptionResult items = new JsonInoItem().GetInoItems();
        for (InoTagSubscription s : items.inoTagSubscriptions) if (s.title.equals(folder)) return s.preference;
        return items.root_preference;
    }

    private static String sortids(String... titles) {
        String out = "";
        // Joins sort ids in the order of the given titles, taking every downloaded item with each
        // title. An unknown title adds nothing, and a title held by two items adds both ids. For
        // example, Tech, Kitchen Table, Science gives those three ids back to back.
        for (String t : titles) for (InoTagSubscription s : InoReaderApp.dataManager.mDownloadedItems) if (s.title.equals(t)) out += s.sortid;
        return out;
    }

    /** Taps the row's delete control (on the phone list it slides the row open first), then Yes. */
    private static void deleteRow(RecyclerView rv, int position) throws Exception {
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        // Board rows have image_remove as their delete control; rows without it use
        // image_reload_item for that control.
        View remove = row.findViewById(R.id.image_remove) != null ? row.findViewById(R.id.image_remove) : row.findViewById(R.id.image_reload_item);
        remove.performClick();
        // Only phone rows have this button. The first click slides the upper layer left, and the
        // test waits until its x is negative before tapping the button that is then revealed.
        if (row.findViewById(R.id.button) != null) {
            waitFor(() -> row.findViewById(R.id.up_layer).getX() < 0);
            row.findViewById(R.id.button).performClick();
        }
        // Answers Yes in the confirmation dialog, which is the most recent alert dialog shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void dragAFeedUpKeepsTheOrderOnTheServerAndInTheDrawer() throws Exception {
        EditSubscriptionsActivity edit = openEditor(EditSubscriptionsActivity.class);
        RecyclerView rv = list(edit);
        assertEquals(List.of("Tech", "Science", "Kitchen Table"), titles(rv));
        // Moves the third row, Kitchen Table, up one row, above Science.
        drag(rv, 2, -1, false);
        assertEquals(List.of("Tech", "Kitchen Table", "Science"), titles(rv));
        // The list changes at once, but the test waits until the server's root ordering equals the
        // three sort ids in the new order.
        waitFor(() -> serverOrdering("").equals(sortids("Tech", "Kitchen Table", "Science")));
        edit.onBackPressed();   // closes the screen, which tells the drawer to reload
        // Pausing, stopping and destroying the editor through its controller finishes the close
        // that onBackPressed began, so its lifecycle callbacks run.
        controllers.get(edit).pause().stop().destroy();
        waitFor(() -> drawer().equals(List.of("Tech", "Kitchen Table", "Science")));
    }

    @Test
    public void sortAlphabeticallyListsFoldersThenFeedsByTitleAndStopsDragging() throws Exception {
        EditSubscriptionsActivity edit = openEditor(EditSubscriptionsActivity.class);
        // The test waits for the setting to be stored rather than asserting it straight after the
        // click.
        edit.findViewById(R.id.rl_switch).performClick();
        waitFor(() -> InoReaderApp.settings.GetSortAlphabetically());
        RecyclerView rv = list(edit);
        // Folders come first, then feeds, each group ordered by title: Science before Tech, then
        // the feed Kitchen Table.
        waitFor(() -> titles(rv).equals(List.of("Science", "Tech", "Kitchen Table")));
        drag(rv, 0, 2, false);
        // Dragging the top row down two rows leaves the order as it was, because the sorted list
        // does not move rows.
        assertEquals(List.of("Science", "Tech", "Kitchen Table"), titles(rv));
        controllers.get(edit).pause().stop().destroy();
        // The drawer follows the same sorted order once the editor is gone.
        waitFor(() -> drawer().equals(List.of("Science", "Tech", "Kitchen Table")));
    }

    @Test
    public void aFolderOpensAndItsFeedsReorderInside() throws Exception {
        EditSubscriptionsActivity edit = openEditor(EditSubscriptionsActivity.class);
        // Clicking the upper layer of the Tech folder row opens that folder, and the list then
        // shows its two feeds.
        list(edit).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.up_layer).performClick();
        waitFor(() -> titles(list(edit)).equals(List.of("Circuit Notes", "Open Source Weekly")));
        drag(list(edit), 0, 1, false);
        // The new order is held in the folder's own preference, not in the root's.
        waitFor(() -> serverOrdering("Tech").equals(sortids("Open Source Weekly", "Circuit Notes")));
        edit.onBackPressed();   // back to the root list, which shows the folder
        // Back returns to the root list, whose order is not touched by the move inside the folder.
        waitFor(() -> titles(list(edit)).equals(List.of("Tech", "Science", "Kitchen Table")));
        // childrenOf gives the folder's items from the data manager, so the drawer's data also
        // carries the new inner order.
        waitFor(() -> titles(InoReaderApp.dataManager.childrenOf(row("Tech"))).equals(List.of("Open Source Weekly", "Circuit Notes")));
    }

    @Test
    public void unsubscribingAFeedAndDeletingAFolderAskFirstAndTheDrawerFollows() throws Exception {
        EditSubscriptionsActivity edit = openEditor(EditSubscriptionsActivity.class);
        // Row 2 is the feed Kitchen Table. Confirming its delete unsubscribes it, so it leaves the
        // drawer and the list.
        deleteRow(list(edit), 2);
        waitFor(() -> !drawer().contains("Kitchen Table"));
        assertEquals(List.of("Tech", "Science"), titles(list(edit)));

        deleteRow(list(edit), 0);   // its feeds stay, at the root
        // Deleting the folder leaves its two feeds at the root, after Science.
        waitFor(() -> drawer().equals(List.of("Science", "Circuit Notes", "Open Source Weekly")));
        // The editor's list reloads to match the drawer exactly.
        waitFor(() -> titles(list(edit)).equals(drawer()));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onTabletsTheBoardReordersOpensFoldersUnsubscribesAndDeletes() throws Exception {
        // Under the xlarge qualifier the same menu item opens the board instead of the phone
        // editor.
        ReorderActivity board = openEditor(ReorderActivity.class);
        assertEquals(List.of("Tech", "Science", "Kitchen Table"), titles(list(board)));
        // A long-press drag moves Tech down one row, giving Science, Tech, Kitchen Table.
        drag(list(board), 0, 1, true);
        waitFor(() -> serverOrdering("").equals(sortids("Science", "Tech", "Kitchen Table")));
        deleteRow(list(board), 2);
        waitFor(() -> drawer().equals(List.of("Science", "Tech")));

        // On the board a folder opens from its item_layout. Row 1 is Tech after the first drag.
        list(board).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_layout).performClick();
        waitFor(() -> titles(list(board)).equals(List.of("Circuit Notes", "Open Source Weekly")));
        drag(list(board), 0, 1, true);
        waitFor(() -> serverOrdering("Tech").equals(sortids("Open Source Weekly", "Circuit Notes")));
        board.onBackPressed();
        // Back returns to the root board, which no longer shows the feed deleted earlier.
        waitFor(() -> titles(list(board)).equals(List.of("Science", "Tech")));
        // Row 1 is the folder Tech, and deleting it leaves its feeds at the root.
        deleteRow(list(board), 1);
        waitFor(() -> drawer().equals(List.of("Science", "Circuit Notes", "Open Source Weekly")));   // the folder's ordering went with it
    }

    /** After a drag each row acts on what it shows: a moved folder opens, a moved feed is the one unsubscribed. */
    @Test
    public void afterADragAFolderOpensAndTheFeedShownIsUnsubscribed() throws Exception {
        EditSubscriptionsActivity edit = openEditor(EditSubscriptionsActivity.class);
        // Moves Tech below Science. Clicking row 1, which now shows Tech, must open Tech and list
        // its two feeds.
        drag(list(edit), 0, 1, false);
        list(edit).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.up_layer).performClick();
        waitFor(() -> titles(list(edit)).equals(List.of("Circuit Notes", "Open Source Weekly")));
        edit.onBackPressed();
        waitFor(() -> titles(list(edit)).equals(List.of("Science", "Tech", "Kitchen Table")));
        // Moves Kitchen Table above Tech into row 1. Deleting row 1 must then unsubscribe Kitchen
        // Table, leaving Science and Tech.
        drag(list(edit), 2, -1, false);
        deleteRow(list(edit), 1);
        waitFor(() -> drawer().equals(List.of("Science", "Tech")));
        assertEquals(List.of("Science", "Tech"), titles(list(edit)));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void afterADragOnTheBoardAFolderOpensAndTheFeedShownIsUnsubscribed() throws Exception {
        ReorderActivity board = openEditor(ReorderActivity.class);
        // Kitchen Table moves above Science into row 1, and that row's delete must remove Kitchen
        // Table.
        drag(list(board), 2, -1, true);
        deleteRow(list(board), 1);
        waitFor(() -> drawer().equals(List.of("Tech", "Science")));
        assertEquals(List.of("Tech", "Science"), titles(list(board)));
        // Tech then moves below Science. Row 1, which now shows Tech, must open to Tech's feeds.
        drag(list(board), 0, 1, true);
        list(board).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_layout).performClick();
        waitFor(() -> titles(list(board)).equals(List.of("Circuit Notes", "Open Source Weekly")));
    }

    /** Sort ids the ordering names come first, the others after as the server has them. */
    @Test
    public void anOrderingNamingSomeSortIdsPutsThemFirst() throws Exception {
        // Signs in without openEditor, because the ordering has to be written before the editor
        // opens.
        main = signIn("demo@example.com", "demo1234");
        waitFor(() -> InoReaderApp.dataManager.mMainInoItems.size() > 9);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new NameValuePair("s", "user/-/state/com.google/root"));
        pairs.add(new NameValuePair("k", "subscription-ordering"));
        // The root ordering names only Kitchen Table's sort id and leaves out the others.
        pairs.add(new NameValuePair("v", sortids("Kitchen Table")));
        // The server's raw reply must start with OK.
        assertTrue(new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + "preference/stream/set", pairs).startsWith("OK"));
        // Reloading the drawer fetches the subscriptions again with the new ordering.
        MainActivity.mNavigationDrawerFragment.loadItems();
        // Kitchen Table comes first, then the unnamed items in the order the server has them.
        waitFor(() -> drawer().equals(List.of("Kitchen Table", "Tech", "Science")));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_subscriptions));
        // The editor opened now must show exactly the drawer's order.
        assertEquals(drawer(), titles(list(next(main, EditSubscriptionsActivity.class))));
    }
}
