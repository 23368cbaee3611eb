package com.valtarex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Month calendar built in code: a title with previous and next month buttons, a row of weekday
 * names, a six-week grid of days and a Cancel button. Tapping a day of the shown month passes
 * that day at 00:00 to the EventHandler; Cancel passes null.
 */
public class CalendarView extends LinearLayout {

    /** Receives the picked day, or null when the user cancels. */
    public interface EventHandler {
        void onDayPress(Date date);
    }

    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;
    private static final int SELECTED_COLOR = Color.rgb(33, 150, 243);

    private final Calendar shownMonth = Calendar.getInstance();
    private Date selectedDate;
    private EventHandler eventHandler;

    private TextView lblMonth;
    private final TextView[] cells = new TextView[WEEKS * DAYS_IN_WEEK];
    private final Date[] cellDates = new Date[WEEKS * DAYS_IN_WEEK];

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /** Selects the given day and shows its month. */
    public void SetDate(Date date) {
        selectedDate = date;
        if (date != null) {
            shownMonth.setTime(date);
        }
        updateCalendar();
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    private void init() {
        setOrientation(VERTICAL);
        int pad = Utils.dp2Px(8);
        setPadding(pad, pad, pad, pad);
        Context context = getContext();

        // Title row: previous, month name, next
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button btnPrev = new Button(context);
        btnPrev.setText("<");
        btnPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, -1);
                updateCalendar();
            }
        });
        lblMonth = new TextView(context);
        lblMonth.setGravity(Gravity.CENTER);
        lblMonth.setTypeface(Typeface.DEFAULT_BOLD);
        lblMonth.setTextSize(18);
        Button btnNext = new Button(context);
        btnNext.setText(">");
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shownMonth.add(Calendar.MONTH, 1);
                updateCalendar();
            }
        });
        header.addView(btnPrev, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        header.addView(lblMonth, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(btnNext, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Weekday names, starting with the locale's first day of the week
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int firstDay = shownMonth.getFirstDayOfWeek();
        LinearLayout namesRow = new LinearLayout(context);
        namesRow.setOrientation(HORIZONTAL);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setText(weekdays[(firstDay - 1 + i) % DAYS_IN_WEEK + 1]);
            namesRow.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(namesRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Day grid
        int cellPad = Utils.dp2Px(10);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int day = 0; day < DAYS_IN_WEEK; day++) {
                final int index = week * DAYS_IN_WEEK + day;
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, cellPad, 0, cellPad);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCellClick(index);
                    }
                });
                cells[index] = cell;
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        Button btnCancel = new Button(context);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventHandler != null) {
                    eventHandler.onDayPress(null);
                }
            }
        });
        LayoutParams cancelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelParams.gravity = Gravity.END;
        addView(btnCancel, cancelParams);

        updateCalendar();
    }

    private void onCellClick(int index) {
        Date date = cellDates[index];
        if (date == null) {
            return;
        }
        selectedDate = date;
        updateCalendar();
        if (eventHandler != null) {
            eventHandler.onDayPress(date);
        }
    }

    /** Fills the title and the grid for shownMonth. Days outside the month stay blank. */
    private void updateCalendar() {
        lblMonth.setText(new SimpleDateFormat("MMMM yyyy").format(shownMonth.getTime()));

        Calendar day = (Calendar) shownMonth.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int month = day.get(Calendar.MONTH);
        int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        day.add(Calendar.DAY_OF_MONTH, -lead);

        Calendar today = Calendar.getInstance();
        Calendar selected = null;
        if (selectedDate != null) {
            selected = Calendar.getInstance();
            selected.setTime(selectedDate);
        }

        for (int i = 0; i < cells.length; i++) {
            TextView cell = cells[i];
            if (day.get(Calendar.MONTH) != month) {
                cellDates[i] = null;
                cell.setText("");
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setClickable(false);
            } else {
                cellDates[i] = day.getTime();
                cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                cell.setClickable(true);
                cell.setTypeface(sameDay(day, today) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                if (selected != null && sameDay(day, selected)) {
                    cell.setBackgroundColor(SELECTED_COLOR);
                    cell.setTextColor(Color.WHITE);
                } else {
                    cell.setBackgroundColor(Color.TRANSPARENT);
                    cell.setTextColor(lblMonth.getTextColors());
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
