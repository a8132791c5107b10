package com.obroto.inoreader.httpreq;

import com.obroto.inoreader.InoReaderApp;

import java.util.List;

/**
 * Fire-and-forget changes sent to the server off the UI thread; the caller has already applied
 * them locally.
 */
public class MessageToServer {

    public static void SendEditSubscriptionToServer(List<NameValuePair> params, String toastMsg) {
        send("subscription/edit", params);
    }

    private static void send(final String path, final List<NameValuePair> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new NetRequests().sendUrl(InoReaderApp.dataManager.userKey, InoReaderApp.server_address + path, params);
            }
        }).start();
    }
}
