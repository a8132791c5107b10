package com.obroto.inoreader.httpreq;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.utils.InoToast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fire-and-forget changes sent to the server off the UI thread; the caller has already applied
 * them locally.
 */
public class MessageToServer {
    /** Changes of the subscription tree: once the server took one, the drawer reloads (RELOAD_ITEMS). */
    private static final List<String> TREE_CHANGES = Arrays.asList("subscription/edit", "disable-tag", "rename-tag");

    public static void SendEditSubscriptionToServer(List<NameValuePair> params, String toastMsg) {
        send("subscription/edit", params, toastMsg);
    }

    /** Read, starred and tag changes of articles; articleIdx is the list row they came from. */
    public static void SendEditTagToServer(List<NameValuePair> params, String toastMsg, int articleIdx) {
        // edit-tag is not a tree change, so article changes never reload the drawer.
        send("edit-tag", params, toastMsg);
    }

    /** Deletes a folder (params: s = its label id). */
    public static void SendDeleteFolderToServer(List<NameValuePair> params, String toastMsg) {
        send("disable-tag", params, toastMsg);
    }

    /** Renames a folder or tag (params: s = its label id, dest = the new one). */
    public static void SendRenameFolderToServer(List<NameValuePair> params, String toastMsg) {
        send("rename-tag", params, toastMsg);
    }

    /** Turns the social features (comments, channels) on or off for the account. */
    public static void SendEnableSocials(List<NameValuePair> params) {
        send("save-user-pref", params, null);
    }

    /** A comment or a reply (params: i, comment, replyTo, privacy, broadcast_teams). */
    public static void SendComment(List<NameValuePair> params) {
        sendComment("comments/add", params);
    }

    /** Broadcasts an article with a note: an edit-tag (a = the broadcast state, i, bn, privacy, broadcast_teams). */
    public static void sendBroadcastCommentToServer(List<NameValuePair> params) {
        // Routed through sendComment, so on success the comments screen reloads rather than the
        // drawer.
        sendComment("edit-tag", params);
    }

    /** params: id, action = like or unlike. */
    public static void likeComment(List<NameValuePair> params) {
        sendComment("comments/like", params);
    }

    public static void flagComment(List<NameValuePair> params) {
        sendComment("comments/flag", params);
    }

    public static void SendFeedMarkAllAsReadToServer(String feedUrl) {
        // Pass the URL unencoded; formBody encodes every parameter value.
        markAllAsRead("feed/" + feedUrl);
    }

    public static void SendFolderMarkAllAsReadToServer(String folderTitle) {
        markAllAsRead("user/-/label/" + folderTitle);
    }

    public static void SendAllMarkAllAsReadToServer() {
        markAllAsRead("user/-/state/com.google/reading-list");
    }

    public static void SendTagsMarkAllAsReadToServer() {
        markAllAsRead("user/-/state/com.google/tags");
    }

    public static void SendSearchesMarkAllAsReadToServer() {
        markAllAsRead("user/-/state/com.google/searches");
    }

    /** Everything in the stream up to the time the list was loaded (dataManager.ts). */
    private static void markAllAsRead(String stream) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("s", stream));
        // Without a known load time the ts parameter is left out.
        if (InoReaderApp.dataManager.ts > 0) params.add(new NameValuePair("ts", String.valueOf(InoReaderApp.dataManager.ts)));
        send("mark-all-as-read", params, null);
    }

    /**
     * Sends a comment change in the background; once the server took it, the comments screen
     * reloads, with the comment the answer names ({"id": ...}, a new one) highlighted.
     */
    private static void sendComment(final String path, final List<NameValuePair> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element array that carries the HTTP status out of sendUrlRetStatus.
                int[] status = new int[1];
                String answer = new NetRequests().sendUrlRetStatus(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + path, params, status);
                // Any status other than 200 sends no broadcast. That includes a failed connection,
                // which leaves the status at 0.
                if (status[0] != 200) return;
                Intent intent = new Intent("com.obroto.inoreader.COMMENTS_RELOAD");
                try {
                    // An answer that is not JSON or has no "id" still reloads the screen, only
                    // without a highlighted comment.
                    intent.putExtra("HIGHLIGHT_COMMENT", new JSONObject(answer).getString("id"));
                } catch (Exception e) {
                }
                LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(intent);
            }
        }).start();
    }

    /** Sends in the background; once the server took it, toastMsg (if any) is shown and a tree change reloads the drawer. */
    private static void send(final String path, final List<NameValuePair> params, final String toastMsg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = new NetRequests().sendMsg(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + path, params);
                if (sent && TREE_CHANGES.contains(path)) LocalBroadcastManager.getInstance(InoReaderApp.context).sendBroadcast(new Intent(Constants.RELOAD_ITEMS));
                if (!sent || toastMsg == null || toastMsg.isEmpty()) return;
                // The toast has to be shown on the main thread. activeActivity is read only when
                // the post runs and may be null by then.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (InoReaderApp.activeActivity != null) {
                            InoToast.show(InoReaderApp.activeActivity, toastMsg, Colors.TEXT_COLOR_POPUP[Colors.currentTheme],
                                    Colors.TOAST_COLOR_GREEN[Colors.currentTheme], 3000);
                        }
                    }
                });
            }
        }).start();
    }
}
