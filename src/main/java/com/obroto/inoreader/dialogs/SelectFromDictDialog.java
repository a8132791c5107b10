/*
 * Shows a bottom sheet that lets the user pick one entry from a key-to-label map, with a check
 * mark next to the current key. Each row is tagged with its key. Tapping a row stores that key,
 * moves the check mark, and dismisses the dialog 50 ms later. On dismissal, the listener receives
 * the current key, which is the one passed in if nothing was tapped.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SelectFromDictDialog {

    Activity mContext;

    private LinkedHashMap<String, String> dict;
    /**
     * Starts as the key passed to show() and is replaced by the key of a tapped row; this is what
     * the dismiss listener reports.
     */
    String selectedItemId;
    String barTitle;

    /**
     * Every inflated row, kept so a tap can update the check mark on all of them.
     */
    private ArrayList<LinearLayout> llItems = new ArrayList<>();

    private OnSelectFromDictDismissListener onSelectFromDictDismissDismissedListener;

    public interface OnSelectFromDictDismissListener {
        void onSelectFromDictDismissed( String selectedItemId);

    }

    public void show( Activity context, String title, String selectedItem, LinkedHashMap<String, String> options, OnSelectFromDictDismissListener Listener) {

        mContext = context;
        barTitle = title;
        selectedItemId = selectedItem;
        dict = options;
        onSelectFromDictDismissDismissedListener = Listener;

        final Dialog dialog = new Dialog( mContext, R.style.full_screen_dialog );
        dialog.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialog.getWindow().setDimAmount( 0.5f );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);
        dialog.setContentView( R.layout.select_from_dict_dialog );
        dialog.show();

        // The existing window attributes are copied first, so only size and gravity change and the
        // animation and dim set above are kept.
        final WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom( dialog.getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.gravity = Gravity.BOTTOM;

        dialog.getWindow().setAttributes( wmlp );

        // With no options the dialog closes before the dismiss listener is attached, so the caller
        // gets no callback in this case.
        if (dict == null) {
            dialog.dismiss();
            return;
        }


        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (onSelectFromDictDismissDismissedListener != null) onSelectFromDictDismissDismissedListener.onSelectFromDictDismissed(selectedItemId);
            }
        });


        LinearLayout llMenuWrapper = dialog.findViewById( R.id.ll_menu_wrapper );
        llMenuWrapper.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
        ViewOutlineProvider roundedOutline = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {

                int radius = UIutils.dp2px(5);
                // Extending the rectangle by the radius below the view's bottom rounds only the
                // top corners.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + radius, radius);
            }
        };
        llMenuWrapper.setOutlineProvider(roundedOutline);
        llMenuWrapper.setClipToOutline(true);

        ((LinearLayout) dialog.findViewById(R.id.ll_title)).setBackgroundColor(Colors.TOPTAB_BACKGROUND_COLOR[Colors.currentTheme]);
        ((ImageView)dialog.findViewById(R.id.img_close)).setColorFilter(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);
        ((TextView)dialog.findViewById(R.id.tv_title)).setTextColor(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]);

        ((TextView)dialog.findViewById(R.id.tv_title)).setText(barTitle);

        ((LinearLayout) dialog.findViewById(R.id.ll_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                ((ScrollView)dialog.findViewById(R.id.sv_content)).smoothScrollTo(0, 0);
            }
        });


        ((ImageView) dialog.findViewById(R.id.img_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only row views carry a String tag (the entry key), so clicks from anything else
                // are ignored.
                if (v.getTag() == null || v.getTag().getClass() != String.class) return;

                selectedItemId = (String) v.getTag();

                // Exactly the rows whose key equals the new selection show the check; INVISIBLE
                // keeps the icon's space so labels do not shift.
                for (LinearLayout li:llItems) {
                    if (li.getTag().equals(selectedItemId)) ((ImageView)li.findViewById(R.id.img_item_check)).setVisibility(View.VISIBLE);
                    else ((ImageView)li.findViewById(R.id.img_item_check)).setVisibility(View.INVISIBLE);
                }

                // The short delay lets the moved check mark draw before the sheet closes.
                InoReaderApp.mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }}, 50);
            }
        };

        LinearLayout llContent = dialog.findViewById( R.id.ll_content);

        LayoutInflater inf = mContext.getLayoutInflater();

        // A LinkedHashMap iterates in insertion order, so rows appear in the order the caller
        // built the map.
        for (Map.Entry<String, String> e: dict.entrySet()) {

            // Inflated without a parent; the row gets its layout params when added to llContent.
            LinearLayout li = (LinearLayout) inf.inflate(R.layout.item_select, null);
            ((TextView) li.findViewById(R.id.tv_item_title)).setText(e.getValue());
            ((TextView) li.findViewById(R.id.tv_item_title)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((ImageView) li.findViewById(R.id.img_item_check)).setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
            ((ImageView) li.findViewById(R.id.img_item_check)).setVisibility(e.getKey().equals(selectedItemId)? View.VISIBLE:View.INVISIBLE);
            // The key stored as the tag is what the click listener reads back as the selection.
            li.setTag(e.getKey());
            li.setOnClickListener(itemClickListener);
            llContent.addView(li);
            llItems.add(li);
        }
    }

}
