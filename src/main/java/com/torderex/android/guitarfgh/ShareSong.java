/*
 * Uploads a song to a remote submission endpoint. It shows the song's details read-only, collects
 * an optional contributor name and email, and posts the song on a background thread. The
 * progression arrives through the static field, which must be set before launch. shareSong shows a
 * cancellable progress dialog and starts a worker that runs doShare. The worker reports success or
 * failure as a message to a Handler created on the UI thread, which closes the progress dialog and
 * shows the thanks or error dialog. A non-null progressDialog marks a submission whose result is
 * still awaited.
 */
package com.torderex.android.guitarfgh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.sim.Progression;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ShareSong extends Activity {

    private static final String TAG = Constants.TAG_PREFIX +
        Progression.class.getSimpleName();

    /**
     * Must be set before launch; doShare writes the contributor onto it before posting.
     */
    public static Progression progression;

    private MenuItem menuItemHelp;

    private TextView nameInput;
    private TextView emailInput;

    /**
     * Read once in onCreate; when it is null, an empty value is sent in the query string.
     */
    private String device;

    /**
     * While a result is awaited, progressDialog and submitThread are set; finishSubmit clears
     * both.
     */
    private ProgressDialog progressDialog;
    private Thread submitThread;
    private Handler progressHandler;

    /**
     * What codes the worker sends to progressHandler; these are separate from the dialog ids
     * below.
     */
    private static final int MESSAGE_DONE_SUBMITTING = 100;
    private static final int MESSAGE_SUBMIT_ERROR = 101;
    private static final int DIALOG_CONFIRM_SUBMISSION = 1;
    private static final int DIALOG_SUBMIT_ERROR = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_song);
        initUI();
        // Creating the handler here binds it to the UI thread's looper, so its callbacks run on
        // the main thread even though the worker sends the messages.
        initSubmit();

        TelephonyManager tm = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        device = tm.getDeviceId();
    }    

    private void initUI() {

        final TextView nameText = (TextView)findViewById(R.id.name);
        nameText.setText(progression.getName());

        final TextView descText = (TextView)findViewById(R.id.desc);
        descText.setText(progression.getDescription());

        final TextView genreText = (TextView)findViewById(R.id.genre);
        genreText.setText(progression.getGenre());

        final TextView fileNameText =
            (TextView)findViewById(R.id.file_name);
        fileNameText.setText(progression.getId());

        // Kept in fields so that doShare can read the entered name and email.
        nameInput = (TextView)findViewById(R.id.name_input);
        emailInput = (TextView)findViewById(R.id.email_input);

        final Button ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareSong();
            }
        });

        final Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void initSubmit() {

        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The progress dialog is gone if the user cancelled the submission
                if (progressDialog == null) {
                    return;
                }
                switch (msg.what) {
                case MESSAGE_DONE_SUBMITTING:
                    // dismiss also fires the dismiss listener, which calls finishSubmit; the field
                    // is then nulled here as well.
                    progressDialog.dismiss();
                    progressDialog = null;
                    showDialog(DIALOG_CONFIRM_SUBMISSION);
                    break;
                case MESSAGE_SUBMIT_ERROR:
                    progressDialog.dismiss();
                    progressDialog = null;
                    showDialog(DIALOG_SUBMIT_ERROR);
                    break;
                }
            }
        };
    }

    private void shareSong() {

        // A new progress dialog is built for every submission, so pressing OK again after an error
        // starts fresh.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Sending your song to g-tar Central...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);

        // Cancelling closes the whole activity; the worker is not stopped, and its later message
        // hits the null check in the handler.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });

        // Runs on every dismissal, whether from cancel or from the handler, so submission state is
        // always reset.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finishSubmit();
            } 
        });

        progressDialog.show();

        // Any Exception from doShare, not only IOException, is turned into the submit-error
        // message, so the spinner does not stay up on an unexpected failure.
        submitThread = new Thread(new Runnable() {
            public void run() {
                try {
                    doShare();
                    progressHandler.sendEmptyMessage(MESSAGE_DONE_SUBMITTING);
                } catch (Exception e) {
                    Log.e(TAG, "Got an exception during share", e);
                    progressHandler.sendEmptyMessage(MESSAGE_SUBMIT_ERROR);
                }
            } 
        });
        submitThread.start();
    }

    private void doShare() throws IOException {

        final String name = nameInput.getText().toString();
        final String email = emailInput.getText().toString();

        // An empty name becomes "Anonymous"; " " has length 1 and is kept as entered.
        progression.setContributor((name != null && name.length() > 0)
            ? name : "Anonymous");
        
        // The device and song id go URL-encoded in the query string, while the song itself is sent
        // as the request body.
        URL submit_url = new URL(Constants.SUBMIT_URL + "?device=" +
            URLEncoder.encode(device != null ? device : "") + "&id=" +
            URLEncoder.encode(progression.getId()));

        HttpURLConnection uconn = (HttpURLConnection)submit_url.openConnection();
        uconn.setRequestMethod("POST");
        uconn.setDoOutput(true);
        uconn.setUseCaches(false);
        // The same timeout limits both connecting and waiting for the reply.
        uconn.setConnectTimeout(Constants.NETWORK_IO_TIMEOUT);
        uconn.setReadTimeout(Constants.NETWORK_IO_TIMEOUT);
        // Getting the output stream opens the connection, so the later connect() call has no
        // further effect.
        OutputStream submit_stream = uconn.getOutputStream();
        // The song is posted as a properties file, with the email in its header comment
        progression.toProperties().store(submit_stream,
            "Email: " + email);
        // Closing the stream completes the body before getResponseCode waits for the reply.
        submit_stream.close();
        uconn.connect();
        int response_code = uconn.getResponseCode();
        // Only 200 counts as success; for example 201 or 500 raises an IOException, which the
        // worker turns into MESSAGE_SUBMIT_ERROR.
        if (response_code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Unexpected response code " +
                response_code);
        }
    }

    /**
     * Called from the progress dialog's dismiss listener and from the thanks dialog's OK button.
     */
    private void finishSubmit() {
        submitThread = null;
        progressDialog = null;
    }

    /**
     * Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_SUBMISSION:
            dialog = makeDialogConfirmSubmission();
            break;
        case DIALOG_SUBMIT_ERROR:
            dialog = makeDialogSubmitError();
            break;
        }
        return dialog;
    }    

    /**
     * Left empty: both dialogs have fixed text set at creation.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    }    

    private Dialog makeDialogConfirmSubmission() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Thanks for sharing!");
        builder.setMessage(
            "Great!  We got your song and we'll let you know when it becomes available.");
        builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Resets submission state before the activity closes with RESULT_OK.
                    finishSubmit();
                    setResult(RESULT_OK);
                    finish();
                }
        });

        return builder.create();
    }

    private Dialog makeDialogSubmitError() {

        // The message is fixed and does not include the logged exception.
        StringBuilder message = new StringBuilder(
            "There was an problem while sharing this song.  Is your device currently connected to the internet?");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error Sharing Song");
        builder.setMessage(message);
        builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only closes the dialog; the form stays open so OK can be pressed again to
                    // retry.
                    dialog.dismiss();
                }
        });

        return builder.create();
    }

    /**
     * The Help item carries its own intent for the sharing-songs topic.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItemHelp = menu.add("Help");
        menuItemHelp.setIcon(android.R.drawable.ic_menu_help);
        menuItemHelp.setIntent(Help.makeHelpIntent(getApplicationContext(),
            "sharing-songs"));
        return true;
    }
}
