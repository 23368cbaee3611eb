/*
 * Shows one row per Task for capturing progress. Each row displays the production percent, the
 * task name and id, and the target, completed and remaining quantities in the task's unit. From a
 * row the user can set a target, type a completed amount, close the task or undo it. Rows read and
 * write the Task objects in the shared list directly, so every edit shows through getTasks.
 * Closing and undoing go to the OnHandleClickListener with codes 1047 and 1048 after a
 * notifyDataSetChanged redraw, and mSelectedItem marks the row last edited, which the next redraw
 * highlights.
 */
package com.valtarex.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.people.R;
import com.valtarex.sync.Task;
import com.valtarex.sync.UoM;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureTaskAdapter extends ArrayAdapter<Task>
{
    private final LayoutInflater mInflater;
    private Context context;
    OnHandleClickListener mClickListener;
    /**
     * Units that turn a task's UOMId into display text and that fill the set-target spinner; when
     * null or empty, the lookup in getView leaves every unit blank.
     */
    private List<UoM> UoMs;
    private List<Task> tasks;
    /**
     * Icon font loaded from assets once per adapter and applied to the check and uncheck icons of
     * the close-task dialog options.
     */
    Typeface font;
    /**
     * Position drawn with the highlighted background, -1 for none; the capture timer sets it, and
     * it stays until another row is edited.
     */
    public int mSelectedItem = -1;

    public CaptureTaskAdapter(Context context, int selectedItem,
                              List<UoM> uoMs, List<Task> tasks,
                              OnHandleClickListener listener) {
        super(context, R.layout.datarow_capture_activity, tasks);
        this.context = context;
        mSelectedItem = selectedItem;
        UoMs = uoMs;
        this.tasks = tasks;
        mClickListener = listener;
        this.mInflater = LayoutInflater.from(context);
        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    /**
     * Inflates a fresh row on every call without reusing convertView, so each row gets its own
     * listeners bound to this position and keeps no state from an earlier view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View itemView = mInflater.inflate(R.layout.datarow_capture_activity, parent, false);
        TextView lblColumn1 = (TextView)itemView.findViewById(R.id.lblColumn1);
        TextView lblColumn2 = (TextView)itemView.findViewById(R.id.lblColumn2);
        final TextView lblTarget = (TextView)itemView.findViewById(R.id.lblTarget);
        final TextView lblSetTarget = (TextView)itemView.findViewById(R.id.lblSetTarget);
        TextView lblCompleted = (TextView)itemView.findViewById(R.id.lblCompleted);
        TextView lblCompletedPercent = (TextView)itemView.findViewById(R.id.lblCompletedPercent);
        TextView lblRemaining = (TextView)itemView.findViewById(R.id.lblRemaining);
        TextView lblRemainingPercent = (TextView)itemView.findViewById(R.id.lblRemainingPercent);
        EditText txtCapture = (EditText)itemView.findViewById(R.id.txtCapture);
        TextView lblUoM = (TextView)itemView.findViewById(R.id.lblUoM);
        TextView lblDone = (TextView)itemView.findViewById(R.id.lblDone);
        TextView lblUndo = (TextView)itemView.findViewById(R.id.lblUndo);
        LinearLayout layoutDone = (LinearLayout)itemView.findViewById(R.id.layoutDone);
        LinearLayout layoutTarget = (LinearLayout)itemView.findViewById(R.id.layoutTarget);
        LinearLayout layoutCompleted = (LinearLayout)itemView.findViewById(R.id.layoutCompleted);
        LinearLayout layoutRemaining = (LinearLayout)itemView.findViewById(R.id.layoutRemaining);
        LinearLayout layoutCapture = (LinearLayout)itemView.findViewById(R.id.layoutCapture);
        LinearLayout layoutStatus = (LinearLayout)itemView.findViewById(R.id.layoutStatus);

        // A null Status counts as 3 and only status 1 counts as started. Started rows show the
        // target, remaining, capture and done/undo areas; other rows show only the completed
        // amount and the status area.
        int TaskStatus = tasks.get(position).Status == null ?
                3 : tasks.get(position).Status.intValue();
        boolean IsStarted = TaskStatus == 1;

        if (IsStarted)
        {
            layoutDone.setVisibility(View.VISIBLE);
            layoutTarget.setVisibility(View.VISIBLE);
            layoutCompleted.setVisibility(View.VISIBLE);
            layoutRemaining.setVisibility(View.VISIBLE);
            layoutCapture.setVisibility(View.VISIBLE);
            layoutStatus.setVisibility(View.GONE);
        }
        else
        {
            layoutDone.setVisibility(View.GONE);
            layoutTarget.setVisibility(View.GONE);
            layoutCompleted.setVisibility(View.VISIBLE);
            layoutRemaining.setVisibility(View.GONE);
            layoutCapture.setVisibility(View.GONE);
            layoutStatus.setVisibility(View.VISIBLE);
        }

        final Double TargetQty = tasks.get(position).TargetQty;
        final Double CapturedQty = tasks.get(position).CapturedQty;
        // Completed and PercentOfProduction default to 0 when null, while TargetQty and
        // CapturedQty stay nullable because their null-ness picks the branch below.
        Double Completed = tasks.get(position).Completed == null ? 0.0 : tasks.get(position).Completed;
        final double PercentOfProduction = tasks.get(position).PercentOfProduction == null ? 0 : tasks.get(position).PercentOfProduction;
        String TaskUoM = tasks.get(position).UOMId;

        // resolve the unit of measure id to its display value
        String uomValue = "";
        if (TaskUoM != null && UoMs != null && UoMs.size() > 0)
        {
            for (UoM uoM : UoMs)
            {
                // UOMId is a string parsed as a long for the match, so a non-numeric id throws
                // NumberFormatException; an id with no matching unit leaves the text blank.
                if (uoM.Id.longValue() == Long.valueOf(TaskUoM).longValue())
                {
                    uomValue = uoM.Value;
                    break;
                }
            }
        }
        // From here TaskUoM holds the display text, not the id.
        TaskUoM = uomValue;

        // For example, PercentOfProduction 12.5 shows "12.5 %".
        lblColumn1.setText(String.valueOf(PercentOfProduction)+" %");
        lblColumn2.setText(tasks.get(position).TaskName+" ( "+
                tasks.get(position).TaskId.replace("\u00ef\u00bf\u00bd","").
                        replace("\u00ef\u00bf\u00bd","")+" )");

        // set target, completed and remaining values
        if (TargetQty != null || CapturedQty != null)
        {
            Double Target = TargetQty == null ? 0.0 : TargetQty;
            // Done adds the captured quantity to the completed amount typed in this row;
            // CapturedQty 30 and Completed 10 give 40.
            Double Done = (CapturedQty == null ? 0.0 : CapturedQty) + Completed;
            lblTarget.setText(String.format("%.2f", Target)+" "+TaskUoM);
            // A zero target hides the number and shows the set-target link instead, so a task with
            // only a captured quantity still offers a target.
            lblTarget.setVisibility(Target == 0 ? View.GONE : View.VISIBLE);
            lblSetTarget.setVisibility(Target == 0 ? View.VISIBLE : View.GONE);

            if (Target == 0)
            {
                lblCompleted.setText(String.format("%.2f", Done)+" "+TaskUoM);
                lblCompletedPercent.setText("");
                lblRemaining.setText("-");
                lblRemainingPercent.setText("");
            }
            else
            {
                // The int cast truncates the percent. Target 50 and Done 40 show 80 % done, 10.00
                // remaining and (20 %) remaining; Done 33.3 of 100 gives 33.
                int CompletedPercent = (int)((Done * 100) / Target);
                Double Remaining = Target - Done;

                // Over-delivery clamps to 100 % and 0 remaining; Target 50 with Done 60 shows
                // 60.00 done, 0.00 remaining and (0 %).
                if (Remaining < 0)
                {
                    CompletedPercent = 100;
                    Remaining = 0.0;
                }

                lblCompleted.setText(String.format("%.2f", Done)+" "+TaskUoM);
                // Only started rows show the completed percent in brackets.
                lblCompletedPercent.setText(IsStarted ? "("+String.valueOf(CompletedPercent)+" %)" : "");
                lblRemaining.setText(String.format("%.2f", Remaining)+" "+TaskUoM);
                lblRemainingPercent.setText("("+String.valueOf(100 - CompletedPercent)+" %)");
            }
        }
        else
        {
            // Neither target nor captured quantity is set. Started rows swap the target text for
            // the set-target link; other rows show the completed amount as their only figure.
            lblTarget.setText("-");
            if (IsStarted)
            {
                lblTarget.setVisibility(View.GONE);
                lblSetTarget.setVisibility(View.VISIBLE);
            }
            lblCompleted.setText(IsStarted ? "-" :
                    String.format("%.2f", Completed)+" "+TaskUoM);
            lblCompletedPercent.setText("");
            lblRemaining.setText("-");
            lblRemainingPercent.setText("");
        }

        lblUoM.setText(TaskUoM);

        // Locale.US keeps a dot as decimal separator so the capture timer's Double.valueOf can
        // parse the text back; a zero amount shows an empty box rather than 0.00.
        String _Completed =
                Completed != 0 ?
                        String.format(Locale.US, "%.2f", Completed) : "";
        txtCapture.setText(_Completed);

        lblSetTarget.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In the set-target dialog, the spinner writes the chosen unit and Save writes the
                // target, both straight into this row's Task.
                final Dialog dialog = new Dialog(context, R.style.TransparentProgressDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_set_target, null, true);
                final EditText txtTarget = (EditText)dialogView.findViewById(R.id.txtTarget);
                final Spinner spUoM = (Spinner)dialogView.findViewById(R.id.spUoM);
                final UoMAdapter adapter = new UoMAdapter(context, R.layout.datarow_spinner, UoMs);
                spUoM.setAdapter(adapter);

                spUoM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v,
                                               int selected, long id)
                    {
                        // The spinner fires once when its adapter is attached. While adapter.init
                        // is set, that first call is swallowed and init is cleared, so only a real
                        // user pick changes the task.
                        if (adapter.init)
                            adapter.init = false;
                        else
                        {
                            adapter.selected = selected;
                            UoM uoM = (UoM) adapter.getItem(selected);

                            // An entry with Id -1 is ignored. A pick is stored on the task at
                            // once, so it stays even if the dialog is then cancelled, and it
                            // appears on the next redraw.
                            if (uoM != null && uoM.Id != -1)
                            {
                                tasks.get(position).UOMId =
                                        String.valueOf(uoM.Id);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                Button btnSave = (Button)dialogView.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        // An entry without a digit (blank or a lone ".") leaves the target
                        // unchanged. The redraw also shows any unit picked above.
                        if (txtTarget.getText().toString().matches(".*\\d.*"))
                        {
                            tasks.get(position).TargetQty =
                                    Double.valueOf(txtTarget.getText().toString());
                            notifyDataSetChanged();
                        }
                    }
                });

                Button btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(dialogView);
                Utils.showFullScreen(dialog);
            }
        });

        // TaskUoM is reassigned above, so the listeners can't capture it; this final copy carries
        // the unit text into the close-task dialog.
        final String TaskUoM2 = TaskUoM;
        txtCapture.addTextChangedListener(new TextWatcher()
        {
            /**
             * This row's debounce flag. While it is false, further edits in this row schedule no
             * new timer.
             */
            private boolean isFirst = true;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                if (isFirst)
                {
                    // Each timer fires after 1000 ms on its own thread and reads the text only
                    // then. Typing 1, 2 and 5 within that second stores 125 once.
                    Timer t = new Timer();
                    t.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            ((Activity)context).runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    String Completed = txtCapture.getText().toString();

                                    // A lone "-" or "." is skipped because Double.valueOf rejects
                                    // it, and empty text stores 0.
                                    if (!Completed.equals("-") && !Completed.equals("."))
                                    {
                                        double _Completed = Double.valueOf(
                                                Completed.equals("") ? "0" : Completed);
                                        tasks.get(position).Completed = _Completed;
                                        // No redraw is requested here; the new Completed and the
                                        // highlight of this row appear at the next
                                        // notifyDataSetChanged.
                                        mSelectedItem = position;
                                    }

                                    // Reopens the debounce so the next edit schedules a new timer.
                                    isFirst = true;
                                }
                            });
                        }
                    }, 1000);

                    // The flag is reset only by the timer's UI run, so at most one timer is
                    // pending for this row.
                    isFirst = false;
                }
            }
        });

        lblDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In the close-task dialog, option 1 takes the remaining quantity as the final
                // amount and option 2 takes the typed amount; the only record of the choice is
                // whether txtFinalCapture is enabled.
                final Dialog dialog = new Dialog(context, R.style.TransparentProgressDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_close_task, null, true);
                final TextView lblRemainingQty = (TextView)dialogView.findViewById(R.id.lblRemainingQty);
                final EditText txtFinalCapture = (EditText)dialogView.findViewById(R.id.txtFinalCapture);
                TextView lblUoM = (TextView)dialogView.findViewById(R.id.lblUoM);
                lblUoM.setText(TaskUoM2);

                final LinearLayout layoutRemaining = (LinearLayout)dialogView.findViewById(R.id.layoutRemaining);
                final LinearLayout layoutOption1 = (LinearLayout)dialogView.findViewById(R.id.layoutOption1);
                final LinearLayout layoutCapture = (LinearLayout)dialogView.findViewById(R.id.layoutCapture);

                final Button btnOption1 = (Button)dialogView.findViewById(R.id.btnOption1);
                final Button btnOption2 = (Button)dialogView.findViewById(R.id.btnOption2);

                TextView lblOption1 = (TextView)dialogView.findViewById(R.id.lblOption1);
                lblOption1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Ticks option 1 and unticks option 2 using the icon font, then locks the
                        // input so Save takes the remaining quantity.
                        btnOption1.setText(context.getString(R.string.icon_check));
                        btnOption1.setTypeface(font);
                        Utils.SpanButton(btnOption1);
                        btnOption2.setText(context.getString(R.string.icon_uncheck));
                        btnOption2.setTypeface(font);
                        Utils.SpanButton(btnOption2);

                        txtFinalCapture.setEnabled(false);
                    }
                });

                TextView lblOption2 = (TextView)dialogView.findViewById(R.id.lblOption2);
                lblOption2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Mirror of option 1: ticks option 2 and unlocks the input so Save takes
                        // the typed amount.
                        btnOption1.setText(context.getString(R.string.icon_uncheck));
                        btnOption1.setTypeface(font);
                        Utils.SpanButton(btnOption1);
                        btnOption2.setText(context.getString(R.string.icon_check));
                        btnOption2.setTypeface(font);
                        Utils.SpanButton(btnOption2);

                        txtFinalCapture.setEnabled(true);
                    }
                });

                // Without a target there is no remaining quantity, so the remaining row and option
                // 1 are hidden and the input is enabled, which makes Save always use the typed
                // amount.
                if (TargetQty == null)
                {
                    layoutRemaining.setVisibility(View.GONE);
                    layoutOption1.setVisibility(View.GONE);
                    btnOption2.setVisibility(View.GONE);
                    txtFinalCapture.setEnabled(true);
                }
                else
                {
                    Double Target = TargetQty == null ? 0.0 : TargetQty;
                    Double Captured = CapturedQty == null ? 0.0 : CapturedQty;
                    // Remaining here is target minus captured, floored at 0, and leaves out the
                    // row's Completed; Target 50 with Captured 30 shows 20.00, and with Captured
                    // 60 it shows 0.00.
                    Double DiffQty = Target - Captured;
                    DiffQty = DiffQty < 0 ? 0 : DiffQty;
                    lblRemainingQty.setText(String.format("%.2f", DiffQty)+" "+TaskUoM2);
                    // The final amount starts as whatever is in the row's capture box.
                    txtFinalCapture.setText(txtCapture.getText().toString());
                }

                Button btnSave = (Button)dialogView.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();

                        // The enabled state of the input records which option was chosen. An entry
                        // without a digit (empty, or a lone "-" or ".") saves 0.
                        if (txtFinalCapture.isEnabled())
                        {
                            String CompletedStr = txtFinalCapture.getText().toString();
                            double Completed = CompletedStr.matches(".*\\d.*") ?
                                    Double.valueOf(txtFinalCapture.getText().toString()) : 0;
                            tasks.get(position).Completed = Completed;
                        }
                        else
                        {
                            // Recomputes the same floored target minus captured that the remaining
                            // label shows.
                            Double Target = TargetQty == null ? 0.0 : TargetQty;
                            Double Captured = CapturedQty == null ? 0.0 : CapturedQty;
                            Double DiffQty = Target - Captured;
                            DiffQty = DiffQty < 0 ? 0 : DiffQty;
                            tasks.get(position).Completed = DiffQty;
                        }

                        // The task is marked inactive and the list redrawn before the listener
                        // gets code 1047 with position, RowId and TaskId as strings, in that
                        // order.
                        tasks.get(position).Active = false;
                        notifyDataSetChanged();

                        List<String> ids = new ArrayList<String>();
                        ids.add(String.valueOf(position));
                        ids.add(String.valueOf(tasks.get(position).RowId));
                        ids.add(tasks.get(position).TaskId);
                        mClickListener.handleItem(1047, ids);
                    }
                });

                Button btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(dialogView);
                Utils.showFullScreen(dialog);
            }
        });

        lblUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Confirmation dialog of CustomAlertDialog type 3. Confirming changes no task
                // fields in this adapter: it dismisses, redraws and passes code 1048 with
                // position, RowId and TaskId to the listener, while No just cancels.
                new CustomAlertDialog(context, 3)
                    .setTitleText("Are you sure?")
                    .setContentText("Undo changes!")
                    .showCancelButton(true)
                    .setConfirmText("Yes")
                    .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            notifyDataSetChanged();

                            List<String> ids = new ArrayList<String>();
                            ids.add(String.valueOf(position));
                            ids.add(String.valueOf(tasks.get(position).RowId));
                            ids.add(tasks.get(position).TaskId);
                            mClickListener.handleItem(1048, ids);
                        }
                    })
                    .setCancelText("No")
                    .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(CustomAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Only the remembered row gets the highlight; because every row is freshly inflated, the
        // others show the layout's own background.
        if (position == mSelectedItem)
            itemView.setBackground(context.getResources().getDrawable(R.drawable.list_highlighted2));

        return itemView;
    }

    /**
     * Returns the same list the rows edit in place, so it carries new targets, units and completed
     * amounts.
     */
    public List<Task> getTasks() {
        return tasks;
    }
}
