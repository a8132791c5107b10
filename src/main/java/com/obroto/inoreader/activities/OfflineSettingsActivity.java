/*
 * Edits one stream's offline entry in place and stores each change through store, which writes
 * only once the entry is saved. onCreate takes the entry from mOfflineItems by index or by id, or
 * else makes an unsaved default. Non-Pro users get the upgrade view instead and bind nothing else.
 * The keep switch goes through setKept, which adds a new entry to mOfflineItems, toggles the pause
 * bit, syncs and refreshes the drawer. The progress line follows item.syncing and is redrawn on
 * OFFLINE_SYNC broadcasts.
 */
package com.obroto.inoreader.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.inotypes.Colors;
import com.obroto.inoreader.inotypes.Constants;
import com.obroto.inoreader.inotypes.InoOfflineItem;
import com.obroto.inoreader.inotypes.InoTagSubscription;
import com.obroto.inoreader.utils.Log;
import com.obroto.inoreader.utils.UIutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline reading settings of one stream (extras "item_id" and "offline_item_idx", the index in
 * dataManager.mOfflineItems or -1): whether it is kept offline (flag 2 pauses a saved stream, as
 * DataManager reads it), how many articles, and what is downloaded (flag 4 images, 8 full
 * content). Each change is stored at once. Offline reading is a Pro feature; other plans see what
 * it offers and the way to upgrade.
 */
public class OfflineSettingsActivity extends ThemedActivity {
    /**
     * The counts the spinner offers; onCreate appends the item's own count when it is not one of
     * these.
     */
    static final int[] COUNTS = {50, 100, 200, 500, 1000};
    /**
     * The bit of item.flags that isKept reads and setKept sets or clears.
     */
    static final int FLAG_PAUSED = 2;

    /**
     * The entry these controls edit; the listeners change its fields directly and store writes the
     * whole object.
     */
    InoOfflineItem item;
    /** Whether the item is in dataManager.mOfflineItems (kept or paused). */
    boolean saved;
    /**
     * Holds the count and download options, shown only while the item is kept.
     */
    View llOptions;
    TextView textStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_offline_settings);
        ActionBar actionBar = themeActionBar(true);
        Spannable title = new SpannableString(getString(R.string.offline_settings_title));
        title.setSpan(new ForegroundColorSpan(Colors.TOPBAR_TEXT_COLOR[Colors.currentTheme]), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
        findViewById(R.id.sv_offline).setBackgroundColor(Colors.CONTENT_BACKGROUND_COLOR[Colors.currentTheme]);

        String itemId = getIntent().getStringExtra("item_id");
        // Without the extra, the stream currently open in dataManager is used.
        if (itemId == null) itemId = InoReaderApp.dataManager.item_id;
        int idx = getIntent().getIntExtra("offline_item_idx", -1);
        // An index in range picks the entry directly; -1 or a stale index (say 5 when the list
        // holds 3) falls back to a lookup by id.
        item = idx >= 0 && idx < InoReaderApp.dataManager.mOfflineItems.size() ?
                InoReaderApp.dataManager.mOfflineItems.get(idx) : InoReaderApp.dataManager.getSavedOfflineItem(itemId);
        saved = item != null;
        if (!saved) {
            // Not kept yet: the defaults of the list's own first tap (100 articles, all articles).
            item = new InoOfflineItem();
            item.id = itemId;
            item.count = 100;
        }

        // From here on nothing is bound for a non-Pro user, including the sync receiver.
        if (!InoReaderApp.dataManager.isProfessionalUser()) {
            showNotPro();
            return;
        }

        InoTagSubscription tag = InoReaderApp.dataManager.itemWithId(itemId);
        TextView textItem = findViewById(R.id.tv_offline_item);
        textItem.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        // Uses the tree item's title when the id is in the tree, else the title of the stream
        // currently open.
        textItem.setText(tag != null ? tag.title : InoReaderApp.dataManager.item_title);
        ((TextView) findViewById(R.id.tv_offline_count)).setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        textStatus = findViewById(R.id.tv_offline_status);
        textStatus.setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        llOptions = findViewById(R.id.ll_offline_options);
        llOptions.setVisibility(isKept() ? View.VISIBLE : View.GONE);

        SwitchCompat keep = styleSwitch(R.id.sw_offline_keep);
        // The switch is checked before its listener is attached, so the initial state does not
        // call setKept.
        keep.setChecked(isKept());
        keep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setKept(checked);
            }
        });
        bindFlag(R.id.sw_offline_images, Constants.FLAG_OFFLINE_DOWNLOAD_IMAGES);
        bindFlag(R.id.sw_offline_full, Constants.FLAG_OFFLINE_DOWNLOAD_FULL_CONTENT);

        final List<Integer> counts = new ArrayList<Integer>();
        for (int c : COUNTS) counts.add(c);
        // A count outside COUNTS, e.g. 300, goes at the end so the spinner can show it: 50, 100,
        // 200, 500, 1000, 300.
        if (!counts.contains(item.count)) counts.add(item.count);
        Spinner spinner = findViewById(R.id.sp_offline_count);
        spinner.setAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_dropdown_item, counts));
        spinner.setSelection(counts.indexOf(item.count));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports the selection set above; only a change is stored.
                if (counts.get(position) == item.count) return;
                // Until the item is kept, store does nothing, so this count is written later by
                // setKept's store.
                item.count = counts.get(position);
                store();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button sync = findViewById(R.id.btn_offline_sync);
        styleButton(sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the sync has started, updateStatus shows the progress line if the item is
                // kept and syncing.
                InoReaderApp.dataManager.syncOfflineItem(item);
                updateStatus();
            }
        });
        updateStatus();
        // OFFLINE_SYNC broadcasts redraw the progress line while this screen is open.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter(Constants.OFFLINE_SYNC));
    }

    void showNotPro() {
        findViewById(R.id.ll_offline_settings).setVisibility(View.GONE);
        findViewById(R.id.ll_offline_not_pro).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.img_offline_pro)).setImageResource(Colors.imageOfflinePro[Colors.currentTheme]);
        TextView text = findViewById(R.id.tv_offline_not_pro);
        text.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        text.setText(getString(R.string.text_1087, getString(R.string.plan_pro)));
        ((TextView) findViewById(R.id.tv_offline_not_pro_sub)).setTextColor(Colors.CONTENT_SECONDARY_TEXT[Colors.currentTheme]);
        Button upgrade = findViewById(R.id.btn_offline_upgrade);
        styleButton(upgrade);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OfflineSettingsActivity.this, UpgradeActivity.class));
            }
        });
    }

    /**
     * Colors the switch's label for the current theme and returns the switch for binding.
     */
    SwitchCompat styleSwitch(int id) {
        SwitchCompat sw = findViewById(id);
        sw.setTextColor(Colors.CONTENT_MAIN_TEXT[Colors.currentTheme]);
        return sw;
    }

    void styleButton(Button button) {
        // Gives the button a rounded background in the theme's active color, with a 5 dp radius
        // converted to pixels.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Colors.CONTENT_ACTIVE_COLOR[Colors.currentTheme]);
        shape.setCornerRadius(UIutils.dp2px(5));
        button.setBackground(shape);
        button.setTextColor(Colors.BUTTON_TEXT_COLOR[Colors.currentTheme]);
    }

    void bindFlag(int id, final int flag) {
        SwitchCompat sw = styleSwitch(id);
        // The switch shows only its own bit: flags 6 (paused plus images) checks the images switch
        // and leaves full content off.
        sw.setChecked((item.flags & flag) != 0);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Only this flag's bit changes, so the pause bit and the other download bit are
                // left alone.
                if (checked) item.flags |= flag;
                else item.flags &= ~flag;
                store();
            }
        });
    }

    /** Writes a kept item to the database, off the UI thread. */
    void store() {
        // An unsaved item exists only on this screen; it is first written when setKept adds it.
        if (!saved) return;
        // The thread writes whatever fields the object holds when it runs.
        final InoOfflineItem toStore = item;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are only logged; the screen keeps showing the change.
                    InoReaderApp.db.addOfflineItem(toStore);
                } catch (Exception e) {
                    Log.e("INOREADER", "OfflineSettingsActivity store: " + e);
                }
            }
        }).start();
    }

    boolean isKept() {
        // Kept means saved and not paused: an unsaved item, or one with bit 2 set, is not kept.
        return saved && (item.flags & FLAG_PAUSED) == 0;
    }

    /**
     * Keeps the stream offline or pauses it: a new stream joins dataManager.mOfflineItems, a kept
     * one is paused with flag 2 (its entry and articles stay). The drawer's offline mark and the
     * database follow; a stream kept again is synced at once.
     */
    void setKept(boolean keep) {
        // A repeat of the current state does nothing, so no second store or sync happens.
        if (keep == isKept()) return;
        if (keep) {
            // Clearing only the pause bit lets a paused item resume with its count and download
            // bits intact.
            item.flags &= ~FLAG_PAUSED;
            if (!saved) {
                saved = true;
                // Only the first keep adds the object, so this screen never puts it in the list
                // twice.
                InoReaderApp.dataManager.mOfflineItems.add(item);
            }
        } else {
            item.flags |= FLAG_PAUSED;
        }
        // The kept or paused state is written before the sync starts.
        store();
        if (keep) InoReaderApp.dataManager.syncOfflineItem(item);
        // Only the first drawer item with this id is updated.
        for (InoTagSubscription tag : InoReaderApp.dataManager.mDownloadedItems) {
            if (tag.id.equals(item.id)) {
                tag.offline = keep;
                break;
            }
        }
        llOptions.setVisibility(keep ? View.VISIBLE : View.GONE);
        updateStatus();
        // On the main screen, REFRESH_ITEMS rebuilds the drawer tree so the new offline mark
        // shows.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.REFRESH_ITEMS));
    }

    void updateStatus() {
        if (isKept() && item.syncing) {
            // The sync label followed by the percentage, e.g. "<label> 40%".
            textStatus.setText(getString(R.string.text_offline_sync) + " " + item.percentComplete + "%");
            textStatus.setVisibility(View.VISIBLE);
        } else {
            textStatus.setVisibility(View.GONE);
        }
    }

    final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatus();
        }
    };

    @Override
    protected void onDestroy() {
        // Stops progress updates from reaching a closed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported only when analytics is enabled in settings.
        if (InoReaderApp.settings.GetEnableGoogleAnalytics()) {
            ((InoReaderApp) getApplication()).trackView(this, "Offline Settings Screen");
        }
    }
}
