/*
 * Fills a grid with catalog category cells. Each cell is square: half the screen's short side in
 * portrait, or a third of its long side in landscape. A cell has a clipped outline, a title over a
 * translucent band, an icon, and a selection marker that shows only when the user is not logged
 * in. The icon is read from bundled assets when the category has none, and the image loader is
 * then called on every cell. Any exception while building a cell yields an empty placeholder cell
 * instead. Categories with an empty title are disabled.
 */
package com.obroto.inoreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Categories;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.utils.UIutils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class FeedPopularAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Static, so each new adapter replaces the inflater all instances use.
     */
    private static LayoutInflater inflater=null;

    /**
     * Scratch views and metrics reassigned on every getView call rather than kept per cell.
     */
    ImageView image;
    TextView text;
    ImageView imageSelected;
    private Vector<Categories>data;

    SpannableString spanString;

    RelativeLayout popGrid;
    DisplayMetrics displayMetrics;
    float displayWidth;
    float displayHeight;

    public FeedPopularAdapter(Activity _activity, Vector<Categories> _data) {
        activity = _activity;
        data=_data;
        inflater = ( LayoutInflater ) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the index itself rather than the Categories entry.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // A blank title makes the cell non-clickable, such as a spacer entry.
        if (data.get(position).title.equals(""))
            return false;
        else
            return true;
    }

    public View getView(int p, View cv, ViewGroup vg) {
        View vi = cv;
        int position = p;
        try {
            // A fresh view is inflated on every call and the convertView is never reused.
            vi = inflater.inflate(R.layout.item_grid_catalog, null);

            displayMetrics = activity.getResources().getDisplayMetrics();
            // Both sides are measured in dp. A 1080x1920 px screen at density 3 gives 360 dp and
            // 640 dp, so portrait cells are 180 dp and landscape cells about 213 dp before
            // conversion back to pixels.
            displayWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density;
            displayHeight = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / displayMetrics.density;

            if (InoReaderApp.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT)
                vi.setLayoutParams(new GridView.LayoutParams(UIutils.DpToPx(displayWidth / 2), UIutils.DpToPx(displayWidth / 2)));
            else
                vi.setLayoutParams(new GridView.LayoutParams(UIutils.DpToPx(displayHeight / 3), UIutils.DpToPx(displayHeight / 3)));

            popGrid = (RelativeLayout) vi.findViewById(R.id.pop_grid_rl);
            ViewOutlineProvider provider = new ViewOutlineProvider() {
                @Override
                public void getOutline(final View view, final Outline outline) {
                    final DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    // The outline rectangle is 6 dp short of the right and bottom edges, and
                    // setClipToOutline clips the cell's content to it.
                    final int roundingMargin = (int) (6 * displayMetrics.density);
                    outline.setRect(0, 0, view.getWidth() - roundingMargin, view.getHeight() - roundingMargin);
                }
            };
            popGrid.setOutlineProvider(provider);
            popGrid.setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);
            popGrid.setClipToOutline(true);


            LinearLayout textBg = (LinearLayout) vi.findViewById(R.id.cat_item_text_bg);
            // The title band is at 20% opacity here, and selected cells darken it to 70%.
            textBg.setBackgroundColor(Colors.rgba(37, 41, 49, 0.2F));

            image = (ImageView) vi.findViewById(R.id.image_grid);

            text = (TextView) vi.findViewById(R.id.grid_item_label);
            text.setTextColor(Color.WHITE);
            if (InoReaderApp.isTablet)
                text.setTextSize(20);

            // With no image set, the icon file is read from assets under "catalog/", named by the
            // last path segment of iconUrl; for example, ".../icons/tech.png" becomes
            // "catalog/tech.png". An IOException leaves the image empty.
            if (data.get(position).image == null) {
                InputStream is = null;
                try {
                    byte[] buffer = null;
                    String file = data.get(position).iconUrl;
                    file = file.substring(file.lastIndexOf('/') + 1);
                    is = activity.getAssets().open("catalog/" + file);
                    if (is != null) {
                        // available() is taken as the whole file size, and a single read fills the
                        // buffer.
                        int size = is.available();
                        buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                    }

                    if (buffer != null) {
                        Bitmap bMap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                        final DisplayMetrics displayMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        image.setImageBitmap(bMap);

                    }
                } catch (IOException ex) {
                }
            }

            // The image loader is called for every cell, including cells that just received an
            // asset icon.
            InoReaderApp.dataManager.imageLoader.DisplayCategories(data.get(position), image);

            spanString = new SpannableString(data.get(position).title);
            text.setText(spanString);

            imageSelected = (ImageView) vi.findViewById(R.id.image_select);

            // Logged-in users never see the selection marker. Otherwise, selected cells show a
            // done icon and unselected cells show an add icon.
            if (InoReaderApp.dataManager.isLogged()) {
                imageSelected.setVisibility(View.GONE);
            } else {
                imageSelected.setVisibility(View.VISIBLE);

                if (data.get(position).selected) {
                    imageSelected.setImageResource(R.drawable.ud_edit_subscription_done);
                    LinearLayout textBg1 = (LinearLayout) vi.findViewById(R.id.cat_item_text_bg);
                    textBg1.setBackgroundColor(Colors.rgba(37, 41, 49, 0.7F));
                } else {
                    imageSelected.setImageResource(R.drawable.ud_add_interest);
                    imageSelected.setColorFilter(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
                }
            }

        }
        catch (Exception ex) {
            // The placeholder for the first position is given the grid's current height as its
            // minimum height.
            vi = inflater.inflate(R.layout.item_grid_empty, null);
            if(position == 0)
                vi.setMinimumHeight(vg.getHeight());
        }

        return vi;
    }
}
