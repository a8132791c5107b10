/*
 * Shows a bottom-anchored dialog where the user picks a date interval. show() stores the given
 * start and end in fields. Two date rows open a DatePickerDialog each, and a reset link rebuilds a
 * one-month range ending today; each of these replaces a field and then calls showValues() to
 * redraw both labels. Whenever the dialog is dismissed, the listener receives whatever startDate
 * and endDate hold at that moment. Colors come from the statically imported theme arrays indexed
 * by currentTheme.
 */
package com.obroto.inoreader.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroto.inoreader.R;
import com.obroto.inoreader.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static com.obroto.inoreader.inotypes.Colors.*;

public class CustomIntervalDialog
{
    /**
     * Kept as a field because the close, reset and picker callbacks all reach the dialog after
     * show() returns, and showValues() looks up its labels through it.
     */
    Dialog dialogCustomInterval;
    Activity mContext;
    /**
     * The working interval. Pickers and reset assign new Date objects here rather than changing
     * the ones passed in, so the caller's instances are not altered by this class.
     */
    Date startDate;
    Date endDate;
    /**
     * May be null; the dismiss callback checks for that before reporting.
     */
    private OnCustomIntervalDismissListener onCustomIntervalDismissedListener;


    /**
     * Both dates are read without null checks: showValues() formats them at the end of this
     * method, and each picker reads them when opened. The caller must pass non-null values.
     */
    public void show(Activity activity, Date startD, Date endD, OnCustomIntervalDismissListener onCustomIntervalDismissedListener)
    {
        this.mContext = activity;
        this.startDate = startD;
        this.endDate = endD;
        this.onCustomIntervalDismissedListener = onCustomIntervalDismissedListener;

        dialogCustomInterval = new Dialog(mContext, R.style.full_screen_dialog);
        dialogCustomInterval.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
        dialogCustomInterval.getWindow().setDimAmount(0.5f);
        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView.
        dialogCustomInterval.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogCustomInterval.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialogCustomInterval.setContentView(R.layout.custom_interval_dlg);


        dialogCustomInterval.show();
        dialogCustomInterval.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Report the chosen interval
                if(onCustomIntervalDismissedListener!=null) onCustomIntervalDismissedListener.onCustomIntervalDismissed(startDate, endDate);
            }
        });

        ((LinearLayout)dialogCustomInterval.findViewById(R.id.ll_container)).setBackgroundColor(CONTENT_BACKGROUND_COLOR[currentTheme]);

        ((ImageView)dialogCustomInterval.findViewById(R.id.img_close)).setColorFilter(CONTENT_MAIN_TEXT[currentTheme]);
        ((ImageView)dialogCustomInterval.findViewById(R.id.img_close)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialogCustomInterval.dismiss();
            }
        });


        ((TextView)dialogCustomInterval.findViewById(R.id.tv_title)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView)dialogCustomInterval.findViewById(R.id.tv_reset)).setTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
        ((TextView)dialogCustomInterval.findViewById(R.id.tv_reset)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // End is built first from the current time and read out before the same Calendar
                // is moved back. At 10:30 on day 20 of a month, end becomes 23:59:59 that day and
                // start becomes 00:00:00 on day 20 of the previous month.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY,23);
                calendar.set(Calendar.MINUTE,59);
                calendar.set(Calendar.SECOND,59);
                endDate = calendar.getTime();

                // Calendar clamps to the shorter month, so on day 31 following a 30-day month the
                // start lands on day 30.
                calendar.add(Calendar.MONTH,-1);
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                startDate = calendar.getTime();

                showValues();
            }
        });
        ((LinearLayout)dialogCustomInterval.findViewById(R.id.ll_title_separator)).setBackgroundColor(SEPARATOR_COLOR[currentTheme]);


        ((TextView)dialogCustomInterval.findViewById(R.id.tv_date_start)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView)dialogCustomInterval.findViewById(R.id.tv_date_start_value)).setTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
        ((LinearLayout)dialogCustomInterval.findViewById(R.id.ll_separator_date_start)).setBackgroundColor(SEPARATOR_COLOR[currentTheme]);
        ((LinearLayout)dialogCustomInterval.findViewById(R.id.ll_date_start)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "Start date click");

                final Calendar calendar = Calendar.getInstance();
                // The picker opens on the current start date, taken from the field, so it reflects
                // any earlier pick or reset.
                calendar.setTime(startDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar selectedDate = Calendar.getInstance();
                                selectedDate.set(Calendar.YEAR,year);
                                selectedDate.set(Calendar.MONTH,month);
                                selectedDate.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                                // A picked start is forced to midnight, so the interval covers the
                                // whole first day.
                                selectedDate.set(Calendar.HOUR_OF_DAY,0);
                                selectedDate.set(Calendar.MINUTE,0);
                                selectedDate.set(Calendar.SECOND,0);

                                startDate = selectedDate.getTime();
                                showValues();
                            }
                        }, year, month, day);


                // The start cannot be chosen after the current end date.
                datePickerDialog.getDatePicker().setMaxDate(endDate.getTime());
                datePickerDialog.show();
            }
        });


        ((TextView)dialogCustomInterval.findViewById(R.id.tv_date_end)).setTextColor(CONTENT_MAIN_TEXT[currentTheme]);
        ((TextView)dialogCustomInterval.findViewById(R.id.tv_date_end_value)).setTextColor(CONTENT_SECONDARY_TEXT[currentTheme]);
        ((LinearLayout)dialogCustomInterval.findViewById(R.id.ll_separator_date_end)).setBackgroundColor(SEPARATOR_COLOR[currentTheme]);
        ((LinearLayout)dialogCustomInterval.findViewById(R.id.ll_date_end)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i("INOREADER", "End date click");

                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar selectedDate = Calendar.getInstance();
                                selectedDate.set(Calendar.YEAR,year);
                                selectedDate.set(Calendar.MONTH,month);
                                selectedDate.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                                // A newly picked end is set to 23:59:59, as after reset, so an
                                // interval chosen here takes in the whole of its last day.
                                selectedDate.set(Calendar.HOUR_OF_DAY,23);
                                selectedDate.set(Calendar.MINUTE,59);
                                selectedDate.set(Calendar.SECOND,59);

                                endDate = selectedDate.getTime();
                                showValues();
                            }
                        }, year, month, day);

                // The end is limited to between the current start and the present moment. Because
                // start sits at 00:00:00, the start day itself stays selectable.
                datePickerDialog.getDatePicker().setMinDate(startDate.getTime());
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });


        showValues();
    }



    void showValues()
    {
        // Pattern gives an abbreviated month name, an unpadded day and a four-digit year, using
        // the device's default locale.
        SimpleDateFormat outFormat = new SimpleDateFormat("MMM d, yyyy");
        ((TextView)dialogCustomInterval.findViewById(R.id.tv_date_start_value)).setText(outFormat.format(startDate));
        ((TextView)dialogCustomInterval.findViewById(R.id.tv_date_end_value)).setText(outFormat.format(endDate));
    }



    /**
     * Receives the final interval once the dialog is gone, whether the user picked dates, reset,
     * or changed nothing.
     */
    public interface OnCustomIntervalDismissListener {public void onCustomIntervalDismissed(Date startDateObj, Date endDateObj);}
}
