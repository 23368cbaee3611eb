/*
 * Builds an incident from a strip of member image tiles, and lets the user fill four free-text
 * fields for a member in a full-screen dialog, typed or spoken. The strip's list starts with a
 * single add tile. Tapping a tile opens the member dialog, and that dialog's save appends the next
 * image while the list is short, then refreshes the adapter. The dialog's speak and clear buttons
 * all route to the activity's onClick, which finds the target field through the button's tag.
 * Speech replaces the shared recognizer and passes its result to loadSpeech. The outer save
 * returns RESULT_OK to the caller and closes the activity.
 */
package com.valtarex.people;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.adapters.ExceptionHandler;
import com.valtarex.adapters.HorizontalListView;
import com.valtarex.adapters.NewMemberAdapter;
import com.valtarex.adapters.OnHandleClickListener;
import com.valtarex.adapters.Utils;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.views.RippleBackground;

import java.util.ArrayList;
import java.util.List;

public class NewIncident extends BaseActivity implements OnClickListener {
    HorizontalListView lstMembers;
    NewMemberAdapter mAdapter;
    Button btnSave;
    /**
     * Backs the tile strip; entry 0 is the add tile set in onCreate, and member images are only
     * ever appended after it, so positions of earlier tiles never shift.
     */
    List<String> memberList;
    /**
     * At most one recognizer is held: Speech destroys the previous one before creating the next,
     * and onDestroy releases the last.
     */
    SpeechRecognizer mSpeechRecognizer;
    Intent mSpeechRecognizerIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_incident);
        ExceptionHandler.Set(this);

        lstMembers = (HorizontalListView) findViewById(R.id.lstMembers);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        memberList = new ArrayList<String>();
        // Being first, this entry makes position 0 in the click handler mean a new member rather
        // than an existing one.
        memberList.add("https://cdn4.iconfinder.com/data/icons/meBaze-Freebies/512/add-user.png");
        // The adapter reports tile taps to mClickListener, passing the tapped position as a string
        // in the list argument.
        mAdapter = new NewMemberAdapter(this, R.layout.image_add_new, mClickListener, memberList);
        lstMembers.setAdapter(mAdapter);
    }

    OnHandleClickListener mClickListener = new OnHandleClickListener() {
        @Override
        public void handleItem(int id, List<String> json) {
            // a member tile was tapped; position 0 is the "add member" tile
            if (id == 1056) {
                // The position arrives as the first string of the list; a value that is not a
                // number would make Integer.valueOf throw here.
                final int pos = Integer.valueOf(json.get(0));

                final Dialog dialog = new Dialog(NewIncident.this, R.style.TransparentProgressDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setOnCancelListener(null);
                LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = factory.inflate(R.layout.dialog_add_member, null, true);
                TextView lblTitle = view.findViewById(R.id.lblTitle);
                Button btnAttach = view.findViewById(R.id.btnAttach);
                btnAttach.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The project id is read from stored settings on each tap; with no project
                        // stored, the tap does nothing.
                        DatabaseHelper dbh = new DatabaseHelper(NewIncident.this);
                        String project = dbh.getValue(DatabaseHelper.SettingKey.Project);
                        if (project != null) {
                            Intent intent = new Intent(NewIncident.this, AttachmentView.class);
                            // AttachmentView receives the project row id and the attachment table
                            // name it should list.
                            intent.putExtra("ROW_ID", project);
                            intent.putExtra("TABLE_NAME", "Pr_Project_Attachement");
                            startActivity(intent);
                        }
                    }
                });
                LinearLayout layoutMemberId = view.findViewById(R.id.layoutMemberId);
                // Only the add tile shows the member-id input; an existing member gets a fixed
                // title and the input is hidden.
                if (pos == 0) {
                    lblTitle.setText("Add Member");
                    layoutMemberId.setVisibility(View.VISIBLE);
                } else {
                    lblTitle.setText("Member # 3877");
                    layoutMemberId.setVisibility(View.GONE);
                }
                final Button btnClearDescribe = view.findViewById(R.id.btnClearDescribe);
                final Button btnClearBeforeIncident = view.findViewById(R.id.btnClearBeforeIncident);
                final Button btnClearWhatHappened = view.findViewById(R.id.btnClearWhatHappened);
                final Button btnClearWhatHarmed = view.findViewById(R.id.btnClearWhatHarmed);

                final EditText txtDescribe = view.findViewById(R.id.txtDescribe);
                final EditText txtBeforeIncident = view.findViewById(R.id.txtBeforeIncident);
                final EditText txtWhatHappened = view.findViewById(R.id.txtWhatHappened);
                final EditText txtWhatHarmed = view.findViewById(R.id.txtWhatHarmed);

                Button btnSpeakDescribe = view.findViewById(R.id.btnSpeakDescribe);
                Button btnSpeakBeforeIncident = view.findViewById(R.id.btnSpeakBeforeIncident);
                Button btnSpeakWhatHappened = view.findViewById(R.id.btnSpeakWhatHappened);
                Button btnSpeakWhatHarmed = view.findViewById(R.id.btnSpeakWhatHarmed);

                // each speak/clear button carries the text field it acts on
                btnSpeakDescribe.setTag(txtDescribe);
                btnSpeakBeforeIncident.setTag(txtBeforeIncident);
                btnSpeakWhatHappened.setTag(txtWhatHappened);
                btnSpeakWhatHarmed.setTag(txtWhatHarmed);

                btnClearDescribe.setTag(txtDescribe);
                btnClearBeforeIncident.setTag(txtBeforeIncident);
                btnClearWhatHappened.setTag(txtWhatHappened);
                btnClearWhatHarmed.setTag(txtWhatHarmed);

                // All eight buttons share the activity as listener, and onClick tells them apart
                // by view id; the dialog's own save button shares the activity button's id but has
                // its own listener, so it never reaches onClick.
                btnSpeakDescribe.setOnClickListener(NewIncident.this);
                btnSpeakBeforeIncident.setOnClickListener(NewIncident.this);
                btnSpeakWhatHappened.setOnClickListener(NewIncident.this);
                btnSpeakWhatHarmed.setOnClickListener(NewIncident.this);

                btnClearDescribe.setOnClickListener(NewIncident.this);
                btnClearBeforeIncident.setOnClickListener(NewIncident.this);
                btnClearWhatHappened.setOnClickListener(NewIncident.this);
                btnClearWhatHarmed.setOnClickListener(NewIncident.this);

                // Each watcher hides its clear button while the field is empty and shows it once
                // text is typed or spoken in; until the first edit the buttons keep their layout
                // visibility.
                txtDescribe.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        btnClearDescribe.setVisibility(txtDescribe.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                    }
                });
                txtBeforeIncident.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        btnClearBeforeIncident.setVisibility(txtBeforeIncident.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                    }
                });
                txtWhatHappened.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        btnClearWhatHappened.setVisibility(txtWhatHappened.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                    }
                });
                txtWhatHarmed.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        btnClearWhatHarmed.setVisibility(txtWhatHarmed.getText().toString().equals("") ? View.GONE : View.VISIBLE);
                    }
                });

                Button btnSave = view.findViewById(R.id.btnSave);
                btnSave.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The four field texts are not read here; saving only closes the dialog
                        // and, for the add tile, grows the strip.
                        dialog.dismiss();
                        // Each save from the add tile appends the next image while the list holds
                        // 1 to 4 entries, so the list never grows past 5 (the add tile plus four
                        // members). At size 5 nothing is added, but the adapter is still refreshed.
                        if (pos != 0) {
                            // an existing member was edited; no tile is appended
                        } else if (memberList.size() == 1) {
                            memberList.add("http://www.covenanthousebc.org/wp-content/uploads/2014/06/cutcaster-photo-100689134-Construction-Worker[1].jpg");
                        } else if (memberList.size() == 2) {
                            memberList.add("https://www.colourbox.com/preview/2747018-a-male-construction-worker-builder-etc-wearing-protective-clothing.jpg");
                        } else if (memberList.size() == 3) {
                            memberList.add("https://static8.depositphotos.com/1363472/832/i/450/depositphotos_8323924-stock-photo-construction-worker.jpg");
                        } else if (memberList.size() == 4) {
                            memberList.add("https://thumb7.shutterstock.com/display_pic_with_logo/128908/128908,1281367577,1/stock-photo-smiling-manual-worker-isolated-on-white-background-58722100.jpg");
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });
                Button btnCancel = view.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(view);
                Utils.showFullScreen(dialog);
            }
        }
    };

    /**
     * Dispatches by view id; the speak and clear buttons rely on the EditText tag that was
     * attached when the member dialog was built, so the casts below fail for a button without one.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btnSave) {
            // RESULT_OK is what the starting screen checks to count a recorded incident;
            // cancelling with back returns no OK result.
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.btnSpeakDescribe || v.getId() == R.id.btnSpeakBeforeIncident || v.getId() == R.id.btnSpeakWhatHappened || v.getId() == R.id.btnSpeakWhatHarmed) {
            Speech((EditText) v.getTag());
        } else if (v.getId() == R.id.btnClearDescribe || v.getId() == R.id.btnClearBeforeIncident || v.getId() == R.id.btnClearWhatHappened || v.getId() == R.id.btnClearWhatHarmed) {
            EditText txt = (EditText) v.getTag();
            // Setting empty text also triggers the field's watcher, which hides this button too,
            // so hiding it directly here has the same end state.
            txt.setText("");
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a listening dialog and starts a fresh recognizer whose first result is appended to
     * target; target must be an EditText because loadSpeech casts it.
     */
    public void Speech(View target) {
        final Dialog dialog = new Dialog(this, R.style.TransparentProgressDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.dialog_listening, null, true);

        final RippleBackground rippleBackground = view.findViewById(R.id.content);
        rippleBackground.startRippleAnimation();

        ImageView imgSpeak = view.findViewById(R.id.imgSpeak);
        imgSpeak.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping treats the speech so far as finished, so results may still arrive and
                // be appended by onResults after this dialog closes.
                mSpeechRecognizer.stopListening();
                rippleBackground.stopRippleAnimation();
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        Utils.showFullScreen(dialog);

        // Copied into a final local so the anonymous listener below can reach the target field.
        final View v = target;
        RecognitionListener listener = new RecognitionListener() {
            @Override
            public void onRmsChanged(float r) {

            }

            @Override
            public void onResults(Bundle r) {
                dialog.dismiss();

                // Only the first candidate is used; a missing or empty list leaves the field
                // unchanged.
                ArrayList<String> result = r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (result != null && result.size() != 0)
                    loadSpeech(v, result.get(0));
            }

            @Override
            public void onReadyForSpeech(Bundle b) {

            }

            @Override
            public void onPartialResults(Bundle b) {

            }

            @Override
            public void onEvent(int i, Bundle b) {

            }

            @Override
            public void onError(int error) {
                // Any recognizer error stops the animation, closes the dialog and asks the user to
                // retry; the field keeps its text.
                rippleBackground.stopRippleAnimation();
                dialog.dismiss();
                Utils.ShowToast(NewIncident.this, "Please try again!!");
            }

            @Override
            public void onEndOfSpeech() {

            }

            @Override
            public void onBufferReceived(byte[] b) {

            }

            @Override
            public void onBeginningOfSpeech() {

            }
        };

        // A recognizer left from an earlier tap is released first, so callbacks come only to the
        // listener bound to the newest target field.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizer.setRecognitionListener(listener);
        // Free-form language model, suited to dictated sentences rather than short commands.
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
        mSpeechRecognizer.setRecognitionListener(listener);
        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer's service connection before the activity goes, and clears the
        // field so no later code uses a destroyed instance.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        super.onDestroy();
    }

    // appends the recognized sentence to the field's existing text
    void loadSpeech(View target, String result) {
        // Example: the field holds "Wet floor. " and the result is "worker slipped"; the new text
        // is "Wet floor. worker slipped. ", and the cursor moves to the end so the next dictation
        // follows it.
        EditText txt = (EditText) target;
        txt.setText(txt.getText().toString() + result + ". ");
        txt.setSelection(txt.getText().length());
    }
}
