/*
 * Serializes the whole object, including the article it holds, into the file saved_state in the
 * app's private files directory. saveState overwrites any earlier copy, and deleteState removes
 * it. The path depends on InoReaderApp.context, which must be set before either call.
 */
package com.obroto.inoreader.inotypes;

import com.obroto.inoreader.InoReaderApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The stream and article being read, kept in a file so reading can resume after the app was
 * stopped.
 */
public class InoSavedState implements Serializable {
    /**
     * A file written with a different value fails to load.
     */
    static final long serialVersionUID=2890L;

    public String folder_id="";
    public String item_id="";
    public String item_title="";
    public String item_url="";
    /**
     * If article is not null, its class must be Serializable, or saveState throws
     * NotSerializableException.
     */
    public InoFeedArticle article;

    public InoSavedState() {
    }

    public InoSavedState(String folder_id, String item_id, String item_title, String item_url, InoFeedArticle article) {
        this.folder_id=folder_id;
        this.item_id=item_id;
        this.item_title=item_title;
        this.item_url=item_url;
        this.article=article;
    }

    private static File file() {
        return new File(InoReaderApp.context.getFilesDir(), "saved_state");
    }

    public void saveState() throws Exception {
        // The stream is closed even when writeObject fails, and the failure reaches the caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(this);
        }
    }

    public void deleteState() {
        // The result of delete is ignored, so a missing file is not an error.
        file().delete();
    }
}
