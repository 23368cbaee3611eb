/*
 * Builds and shows a popup for one of three RFID reader kinds, where the user can toggle scan
 * mode, pick a transmit power on a seek bar and see a battery icon. An init method must run first,
 * because it stores the reader and sets READER_TYPE, and every later method branches on that code.
 * create then inflates the layout and loads the saved power level. It fits the seek bar to the
 * reader's power range, with progress counted from the reader minimum, and shows the popup. The
 * seek-bar listener turns progress back into Powerlevel and the label. The Set button dismisses
 * the popup and calls the click listener; the chosen values stay in the public Powerlevel and
 * SCAN_MODE fields.
 */
package com.valtarex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.atid.lib.rfid.exception.ATRfidReaderException;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.adapters.CODES;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.models.InventoryModel;
import com.valtarex.models.RFBlaster;
import com.valtarex.models.TSLReader;
import com.valtarex.models.ZebraReader;
import com.valtarex.people.Application;
import com.valtarex.people.R;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog {

    /**
     * Assigned only at the end of create, so the button handlers that dismiss it work only after
     * create has run.
     */
    public MenuDialog menu;
    /**
     * Holds power in the reader's own units, equal to the reader minimum plus seek-bar progress;
     * the label divides it by 10 for RFBlaster and Zebra but shows it unchanged for TSL.
     */
    public int Powerlevel;
    public boolean SCAN_MODE;
    OnHandleClickListener mClickListener;
    TextView lblBattery, lblPowerValue;
    SeekBar sbPower;
    LinearLayout layoutBattery;

    /**
     * Chooses the branch taken in create, setPowerBarLimits, the seek-bar listener, checkBattery
     * and updatePowerSetting; it is set only by the init methods.
     */
    public int READER_TYPE;
    Typeface font;
    int ColorRed, ColorOrange, ColorYellow, ColorGreen;

    DatabaseHelper dbHelper;

    TSLReader tslReader;
    ZebraReader zebraReader;
    RFBlaster mReader;
    InventoryModel mModel;

    public SettingsDialog(int powerlevel, boolean scan_mode, OnHandleClickListener clickListener) {
        Powerlevel = powerlevel;
        SCAN_MODE = scan_mode;
        mClickListener = clickListener;

    }

    public void initRFBlaster(RFBlaster rfBlaster) {
        mReader = rfBlaster;
        READER_TYPE = CODES.RFBlaster;
    }

    /**
     * TSL also needs the model, because create requests battery status through it and the seek-bar
     * release checks its isReaderOn flag.
     */
    public void initTSLReader(TSLReader reader, InventoryModel model) {
        tslReader = reader;
        mModel = model;
        READER_TYPE = CODES.TSLReader;
    }

    public void initZebraReader(ZebraReader reader) {
        zebraReader = reader;
        READER_TYPE = CODES.ZebraReader;
    }

    public void create(Context context, View parent) {


        ColorRed = context.getResources().getColor(R.color.error_stroke_color);
        ColorOrange = context.getResources().getColor(R.color.labelhighlight);
        ColorYellow = context.getResources().getColor(R.color.yellow);
        ColorGreen = context.getResources().getColor(R.color.greenyellow);

        dbHelper = new DatabaseHelper(context);

        // Inflated with no parent, so the layout params are set by hand further down before the
        // view is handed to the dialog.
        View template = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_settings, null);

        font = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");


        Button btnExit = (Button)template.findViewById(R.id.btnCancel);
        btnExit.setTypeface(font);
        Utils.SpanButton(btnExit);
        // Cancel only dismisses and never calls the click listener, so the listener is told of
        // changes only through Set.
        btnExit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                    }
                });

        Button btnSet = (Button)template.findViewById(R.id.btnSet);
        btnSet.setTypeface(font);
        Utils.SpanButton(btnSet);
        btnSet.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses first, then reports REQUEST_SETTINGS with a list holding one
                        // empty string.
                        menu.dismiss();
                        List<String> params = new ArrayList<String>();
                        params.add("");
                        mClickListener.handleItem(CODES.REQUEST_SETTINGS, params);
                    }
                });

        final LinearLayout layoutPowerLevel = (LinearLayout) template.findViewById(R.id.layoutPowerLevel);
        // The power row is shown only while scan mode is on; the toggle handler below keeps this
        // in step.
        layoutPowerLevel.setVisibility(SCAN_MODE ? View.VISIBLE : View.GONE);

        lblBattery = (TextView)template.findViewById(R.id.lblBattery);
        lblPowerValue = (TextView)template.findViewById(R.id.lblPowerLevel);
        sbPower = (SeekBar)template.findViewById(R.id.sbPower);
        // The listener is attached before the setProgress calls below, so each call that changes
        // progress runs onProgressChanged, which rewrites Powerlevel and the label.
        sbPower.setOnSeekBarChangeListener(mPowerSeekBarListener);

        layoutBattery = (LinearLayout)template.findViewById(R.id.layoutBattery);

        if (READER_TYPE == CODES.RFBlaster) {
            try {
                // Battery is read only while connected; a reader exception is printed and setup
                // carries on without a battery icon.
                if (mReader.IsConnected) {
                    checkBattery(mReader.getReader().getBatteryStatus());
                }
            } catch (ATRfidReaderException e) {
                e.printStackTrace();
            }
            // The range must be fetched before setPowerBarLimits, which reads mPowerRange.
            mReader.mPowerRange = mReader.getReader().getPowerGainRange();
            setPowerBarLimits();
            // Integer.valueOf throws NumberFormatException if the stored value is missing or not
            // numeric. Progress is the offset from the minimum: minimum 50 and stored 200 give
            // progress 150.
            Powerlevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));
            sbPower.setProgress(Powerlevel - mReader.mPowerRange.getMin());
        }
        else if (READER_TYPE == CODES.TSLReader) {
            // The TSL battery request goes through the model and runs only while the commander is
            // connected.
            if (tslReader.getCommander().isConnected()) {
                mModel.GetBatteryStatus();
            }
            setPowerBarLimits();
            Powerlevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));
            sbPower.setProgress(Powerlevel - tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower());
        }
        else if (READER_TYPE == CODES.ZebraReader) {
            // Zebra connection is checked on the shared Application.mConnectedReader, not on
            // zebraReader itself.
            if (Application.mConnectedReader != null && Application.mConnectedReader.isConnected()) {
                zebraReader.GetBatteryStatus();
            }
            setPowerBarLimits();
            Powerlevel = Integer.valueOf(dbHelper.getValue(DatabaseHelper.SettingKey.PowerLevel));
            sbPower.setProgress(Powerlevel - zebraReader.minPowerLevel);
        }

        ToggleButton tgBtnScanMode = (ToggleButton)template.findViewById(R.id.tgBtnScanMode);
        // Set before the listener is attached, so the initial state does not fire it.
        tgBtnScanMode.setChecked(SCAN_MODE);
        tgBtnScanMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SCAN_MODE = tgBtnScanMode.isChecked();
                layoutPowerLevel.setVisibility(SCAN_MODE ? View.VISIBLE : View.GONE);
            }
        });


        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        template.setLayoutParams(params);

        menu = new MenuDialog(context);
        menu.setLayout(template)
                .setBackgroundColor(context.getResources().getColor(R.color.gray))
                .setLocationByAttachedView(parent)
                .setGravity(Gravity.CENTER_HORIZONTAL)
                .setAnimationTranslationShow(0, 1000, -600, 100, -50, 50, 0)
                .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                .setAnimationTranslationDismiss(0, 500, -50, 800)
                .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                .setTouchOutsideDismiss(true)
                .setMatchParent(true)
                .setMarginLeftAndRight(24, 24)
                .setOutsideColor(context.getResources().getColor(R.color.background_color_dimmed))
                .show();
    }

///
//  Initialize Power Bar
///
    private void setPowerBarLimits() {
        // The maximum is the width of the range, so progress 0 means the reader minimum.
        // Powerlevel is clamped into the range first. For example, TSL minimum 10, maximum 29 and
        // Powerlevel 35 give Powerlevel 29 and progress 19.
        if (READER_TYPE == CODES.RFBlaster) {
            sbPower.setMax(mReader.mPowerRange.getMax() - mReader.mPowerRange.getMin());

            if (Powerlevel > mReader.mPowerRange.getMax()) {
                Powerlevel = mReader.mPowerRange.getMax();
            } else if (Powerlevel < mReader.mPowerRange.getMin()) {
                Powerlevel = mReader.mPowerRange.getMin();
            }

            sbPower.setProgress(Powerlevel - mReader.mPowerRange.getMin());
        }
        else if (READER_TYPE == CODES.TSLReader) {
            // The TSL limits come from the commander's device properties rather than from fields
            // on the reader object.
            DeviceProperties props = tslReader.getCommander().getDeviceProperties();
            sbPower.setMax(props.getMaximumCarrierPower() - props.getMinimumCarrierPower());

            if (Powerlevel > props.getMaximumCarrierPower()) {
                Powerlevel = props.getMaximumCarrierPower();
            } else if (Powerlevel < props.getMinimumCarrierPower()) {
                Powerlevel = props.getMinimumCarrierPower();
            }

            sbPower.setProgress(Powerlevel - props.getMinimumCarrierPower());
        }
        else if (READER_TYPE == CODES.ZebraReader) {
            sbPower.setMax(zebraReader.maxPowerLevel - zebraReader.minPowerLevel);

            if (Powerlevel > zebraReader.maxPowerLevel) {
                Powerlevel = zebraReader.maxPowerLevel;
            } else if (Powerlevel < zebraReader.minPowerLevel) {
                Powerlevel = zebraReader.minPowerLevel;
            }

            sbPower.setProgress(Powerlevel - zebraReader.minPowerLevel);
        }
    }


    /* Listener for the power seek bar, updating the power level shown
 */
    private SeekBar.OnSeekBarChangeListener mPowerSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // This runs for user drags and for programmatic setProgress calls alike, so it never
            // talks to the reader; it only turns progress back into a power level.
            if (READER_TYPE == CODES.RFBlaster) {
                updatePowerSetting(mReader.mPowerRange.getMin() + progress);
            }
            else if (READER_TYPE == CODES.TSLReader) {
                updatePowerSetting(tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower() + progress);
            }
            else if (READER_TYPE == CODES.ZebraReader) {
                updatePowerSetting(zebraReader.minPowerLevel + progress);
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // On release, RFBlaster and TSL recompute Powerlevel only while connected or switched
            // on, and only locally. The Zebra branch alone sends the value to the device.
            if (READER_TYPE == CODES.RFBlaster) {
                if (mReader.IsConnected) {
                    updatePowerSetting(mReader.mPowerRange.getMin() + seekBar.getProgress());
                }
            }
            else if (READER_TYPE == CODES.TSLReader) {
                if (mModel.isReaderOn) {
                    updatePowerSetting(tslReader.getCommander().getDeviceProperties().getMinimumCarrierPower() + seekBar.getProgress());
                }
            }
            else if (READER_TYPE == CODES.ZebraReader) {
                zebraReader.updatePowerSetting(Powerlevel);
            }
        }
    };

    boolean init = true;

//
// Check for device battery and change the look!
//
    public void checkBattery(int value) {
        // The row is shown even when no case below matches. RFBlaster ignores value and reads the
        // status again from the reader. Zebra divides by 21 and the other readers by 2, using
        // integer division. For example, Zebra values 84 and 104 both give 4, while 105 gives 5. A
        // result outside 0 to 4 matches no case and leaves the icon unchanged.
        layoutBattery.setVisibility(View.VISIBLE);
        int BatteryStatus = 0;
        try {
            if (READER_TYPE == CODES.RFBlaster) {
                BatteryStatus = mReader.getReader().getBatteryStatus();
            }
            else if (READER_TYPE == CODES.ZebraReader) {
                BatteryStatus = value / 21;
            } else {
                BatteryStatus = value / 2;
            }
        } catch (ATRfidReaderException e) {
            // A failed read shows the empty red icon.
            BatteryStatus = 0;
        }

        switch (BatteryStatus) {

            case 0:
                // Each case sets the font and span again with the text, and rotates the icon by
                // -180 degrees; only the icon and its colour differ from case to case.
                lblBattery.setText(R.string.icon_battery0);
                lblBattery.setTypeface(font);
                Utils.SpanTextView(lblBattery);
                lblBattery.setRotation(-180);
                lblBattery.setTextColor(ColorRed);
                break;
            case 1:
                lblBattery.setText(R.string.icon_battery1);
                lblBattery.setTypeface(font);
                Utils.SpanTextView(lblBattery);
                lblBattery.setRotation(-180);
                lblBattery.setTextColor(ColorRed);

                break;
            case 2:
                lblBattery.setText(R.string.icon_battery2);
                lblBattery.setTypeface(font);
                Utils.SpanTextView(lblBattery);
                lblBattery.setRotation(-180);
                lblBattery.setTextColor(ColorOrange);

                break;
            case 3:
                lblBattery.setText(R.string.icon_battery3);
                lblBattery.setTypeface(font);
                Utils.SpanTextView(lblBattery);
                lblBattery.setRotation(-180);
                lblBattery.setTextColor(ColorYellow);

                break;
            case 4:
                lblBattery.setText(R.string.icon_battery4);
                lblBattery.setTypeface(font);
                Utils.SpanTextView(lblBattery);
                lblBattery.setRotation(-180);
                lblBattery.setTextColor(ColorGreen);

                break;
        }
    }

    private void updatePowerSetting(int powerLevel) {
        // Only the stored field and label change here; nothing is sent to the reader. Integer
        // division drops the remainder, so 275 shows as "27 dBm" for RFBlaster and Zebra.
        Powerlevel = powerLevel;

        if (READER_TYPE == CODES.RFBlaster) {
            lblPowerValue.setText((Powerlevel / 10) + " dBm");
        }
        else if (READER_TYPE == CODES.TSLReader) {
            lblPowerValue.setText(Powerlevel + " dBm");
        } else if (READER_TYPE == CODES.ZebraReader) {
            lblPowerValue.setText((Powerlevel / 10) + " dBm");
        }
    }
}
