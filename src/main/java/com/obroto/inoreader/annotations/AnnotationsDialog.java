/*
 * Lists an article's annotations, held as a JSONArray in article.annotations, and sends single
 * edits to the server. show must be called first: it builds the dialog and stores the activity,
 * article and listener that every other method reads, then calls fillList. Edit and delete each
 * copy the annotation's JSON, set "note" or add "delete": 1, and pass the copy to send. send posts
 * it on a background thread and switches back through the main handler. On success it replaces
 * article.annotations, redraws the list, refreshes PageActivity's highlights and marker dot, and
 * calls the listener; on failure it shows a red toast.
 */
package com.obroto.inoreader.annotations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.PageActivity;
import com.obroto.inoreader.httpreq.NetRequests;
import com.obroto.inoreader.inotypes.InoFeedArticle;
import com.obroto.inoreader.utils.InoToast;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import org.json.JSONException;
import org.json.JSONObject;

import static com.obroto.inoreader.inotypes.Colors.*;

/**
 * Bottom sheet with the annotations of one article: each marked text with its note. A tap on
 * one scrolls the article page to it; its note can be written or changed, and the annotation
 * deleted. Both go to the server's annotation/edit (as a new annotation from the page's
 * Highlight menu does), and the annotations in its answer replace the article's.
 */
public class AnnotationsDialog {

    /**
     * Called only after the server has accepted a change and article.annotations has been
     * replaced.
     */
    public interface OnAnnotationsListener {
        void onAnnotationsChanged();
    }

    /**
     * All fields are set by show; fillList, editNote, delete and send assume it has already run.
     */
    Dialog dialogAnnotations;
    Activity activity;
    InoFeedArticle article;
    OnAnnotationsListener listener;
    LinearLayout llList;
    TextView textEmpty;

    public void show(Activity activity, InoFeedArticle article, OnAnnotationsListener listener) {
        this.activity = activity;
        this.article = article;
        this.listener = listener;

        // A full-screen dialog gravitated to the bottom with a 0.4 dim acts as the bottom sheet.
        dialogAnnotations = new Dialog(activity, R.style.full_screen_dialog);
        dialogAnnotations.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogAnnotations.getWindow().setDimAmount(0.4f);
        dialogAnnotations.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAnnotations.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogAnnotations.setContentView(R.layout.dialog_annotations);
        dialogAnnotations.show();

        // A tap above the sheet closes it; the sheet itself keeps its taps.
        dialogAnnotations.findViewById(R.id.ll_annotations_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAnnotations.cancel();
            }
        });
        LinearLayout wrapper = dialogAnnotations.findViewById(R.id.ll_annotations_wrapper);
        // Being clickable, the wrapper consumes taps inside the sheet, so they never reach the
        // root's cancel listener.
        wrapper.setClickable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CONTENT_BACKGROUND_COLOR[currentTheme]);
        float r = UIutils.dp2px(10);
        // Radii come in x,y pairs clockwise from top-left, so only the top two corners are rounded
        // by 10dp.
        bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        wrapper.setBackground(bg);

        ImageView imgClose = dialogAnnotations.findViewById(R.id.img_close);
        imgClose.setColorFilter(CONTENT_MAIN_TEXT[currentTheme]);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAnnotations.cancel();
            }
        });
        ((TextView) dialogAnnotations.findViewById(R.id.text_title)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        textEmpty = dialogAnnotations.findViewById(R.id.text_annotations_empty);
        textEmpty.setTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
        llList = dialogAnnotations.findViewById(R.id.ll_annotations_list);

        fillList();
    }

    /**
     * Rebuilds every row from article.annotations; send calls it again after each successful
     * change.
     */
    void fillList() {
        llList.removeAllViews();
        // A null array counts as empty and shows the empty message.
        int count = article.annotations != null ? article.annotations.length() : 0;
        textEmpty.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

        for (int i = 0; i < count; i++) {
            final JSONObject ann = article.annotations.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a row.
            if (ann == null) continue;
            View row = LayoutInflater.from(activity).inflate(R.layout.item_annotation, llList, false);
            // Rows get a press highlight in the top-bar colour at 10% alpha.
            setColorSelector(row, withAlpha(TOPBAR_COLOR[currentTheme], 0.1f));

            TextView tvText = row.findViewById(R.id.tv_annotation_text);
            // isNull is checked first because org.json's optString turns a JSON null into the text
            // "null".
            tvText.setText(ann.isNull("text") ? "" : ann.optString("text"));
            tvText.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
            tvText.setBackgroundColor(ANNOTATION_COLOR[currentTheme]);

            String note = ann.isNull("note") ? "" : ann.optString("note");
            TextView tvNote = row.findViewById(R.id.tv_annotation_note);
            tvNote.setText(note);
            tvNote.setTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
            tvNote.setVisibility(note.length() > 0 ? View.VISIBLE : View.GONE);

            TextView tvEdit = row.findViewById(R.id.tv_annotation_edit);
            // The label reads "edit" when a note exists and "add" when it is empty.
            tvEdit.setText(note.length() > 0 ? R.string.annotations_edit_note : R.string.annotations_add_note);
            tvEdit.setTextColor(CONTENT_ACTIVE_COLOR[currentTheme]);
            tvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editNote(ann);
                }
            });
            TextView tvDelete = row.findViewById(R.id.tv_annotation_delete);
            tvDelete.setTextColor(CONTENT_ACTIVE_COLOR[currentTheme]);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(ann);
                }
            });
            row.findViewById(R.id.ll_annotation_line).setBackgroundColor(SEPARATOR_COLOR[currentTheme]);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page scrolls only when hosted by PageActivity and the annotation has an
                    // id; the dialog is dismissed either way.
                    if (activity instanceof PageActivity && !ann.isNull("id")) {
                        ((PageActivity) activity).scrollToAnnotation(ann.optLong("id"));
                    }
                    dialogAnnotations.dismiss();
                }
            });
            llList.addView(row);
        }
    }

    void editNote(final JSONObject ann) {
        // The field is pre-filled with the current note; saving an empty field sends an empty
        // note.
        final EditText etNote = new EditText(activity);
        etNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etNote.setText(ann.isNull("note") ? "" : ann.optString("note"));
        etNote.setHint(R.string.annotations_note_hint);
        etNote.setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        etNote.setHintTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialog_theme[currentTheme]);
        builder.setTitle(activity.getString(R.string.annotations_note_title));
        builder.setView(etNote);
        builder.setPositiveButton(activity.getString(R.string.button_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Edits are made to a copy, so the shown annotation stays unchanged until the
                    // server answers; a JSONException here drops the save.
                    JSONObject changed = new JSONObject(ann.toString());
                    changed.put("note", etNote.getText().toString().trim());
                    send(changed);
                } catch (JSONException e) {
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.button_Cancel), null);
        builder.show();
    }

    /**
     * Asks for confirmation, then sends a copy flagged with "delete": 1 instead of removing
     * anything locally.
     */
    void delete(final JSONObject ann) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialog_theme[currentTheme]);
        builder.setMessage(activity.getString(R.string.annotations_delete_question));
        builder.setPositiveButton(activity.getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject removed = new JSONObject(ann.toString());
                    removed.put("delete", 1);
                    send(removed);
                } catch (JSONException e) {
                }
            }
        });
        builder.setNegativeButton(activity.getString(R.string.button_Cancel), null);
        builder.show();
    }

    /** Posts one annotation to annotation/edit; the answer's list replaces the article's annotations. */
    void send(final JSONObject ann) {
        // One-element arrays carry the result and status out of the background thread into the
        // main-thread runnable, since captured locals must be final.
        final JSONObject[] response = new JSONObject[1];
        final int[] httpStatus = new int[1];
        // The progress indicator is drawn over the dialog's own window, not the activity's.
        final ViewGroup progressFrame = (ViewGroup) dialogAnnotations.getWindow().getDecorView();
        UIutils.showProgress(activity, progressFrame);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The article id goes in the query string; the annotation JSON is the request
                    // body.
                    String url = InoReaderApp.server_address + "annotation/edit?article_id=" + article.id;
                    response[0] = new NetRequests().postJSONToUrlRetStatus(url, ann.toString(), new int[][]{httpStatus});
                } catch (Exception e) {
                    Log.e("INOREADER", "AnnotationsDialog send exception: " + e);
                }
                // The view and article updates run on the main thread through the app's handler.
                InoReaderApp.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UIutils.hideProgress(activity, progressFrame);
                        try {
                            // Success needs status 200, a response and a non-null "annotations"
                            // key; if the request threw, the status is still 0 and the check
                            // fails.
                            if (httpStatus[0] == 200 && response[0] != null && !response[0].isNull("annotations")) {
                                article.annotations = response[0].getJSONArray("annotations");
                                fillList();
                                if (activity instanceof PageActivity) {
                                    PageActivity pa = (PageActivity) activity;
                                    // The page's highlights are redrawn, and its marker dot is
                                    // hidden once no annotations remain.
                                    pa.highlightArtAnnotations();
                                    if (pa.dotAnnotated != null)
                                        pa.dotAnnotated.setVisibility(article.annotations.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                                }
                                if (listener != null) listener.onAnnotationsChanged();
                                // Returning here skips the failure toast.
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        // A red toast for 3 seconds is also shown when "annotations" is present
                        // but is not an array.
                        InoToast.show(activity, "Request not performed", TEXT_COLOR_POPUP[currentTheme], TOAST_COLOR_RED[currentTheme], 3000);
                    }
                });
            }
        }).start();
    }
}
