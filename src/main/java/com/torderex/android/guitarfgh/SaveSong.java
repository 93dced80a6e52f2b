/*
 * Lets the user edit a song's name, description, genre, file name and storage location, then save
 * it, finishing with RESULT_OK on success or RESULT_CANCELED on cancel. The song to edit arrives
 * through the static progression field, which must be set before the activity starts because
 * initUI reads it at once. Pressing OK checks the required fields and copies the form into the
 * progression. It then saves directly, or asks first when a file already exists at the target
 * path. Save failures are logged and shown in an error dialog built through onCreateDialog.
 */
package com.torderex.android.guitarfgh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderex.android.guitar.common.Constants;
import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitar.sim.ProgressionSaver;

import java.io.File;
import java.io.IOException;

public class SaveSong extends Activity {

    private static final String TAG = Constants.TAG_PREFIX +
        Progression.class.getSimpleName();

    /**
     * Shared with the caller: it must be set before launch, and the OK handler changes it in place
     * before saving.
     */
    public static Progression progression;

    private MenuItem menuItemHelp;
    /**
     * Recorded just before the error dialog is shown so that makeDialogAlertError can append its
     * message.
     */
    private Exception lastException;

    /**
     * Ids passed to showDialog and removeDialog and dispatched in onCreateDialog; they must stay
     * distinct.
     */
    private static final int DIALOG_CONFIRM_OVERWRITE = 1;
    private static final int DIALOG_ALERT_ERROR = 2;
    private static final int DIALOG_ALERT_MISSING = 3;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_song);
        initUI();
    }    

    private void initUI() {

        // Each field is prefilled from the progression, so saving an existing song edits its
        // current values rather than starting blank.
        final TextView name_input = (TextView)findViewById(R.id.name_input);
        name_input.setText(progression.getName());

        final TextView desc_input = (TextView)findViewById(R.id.desc_input);
        desc_input.setText(progression.getDescription());

        final TextView genre_input = (TextView)findViewById(R.id.genre_input);
        genre_input.setText(progression.getGenre());

        final TextView file_name_input =
            (TextView)findViewById(R.id.file_name_input);
        // The file name field holds the progression id, which together with the chosen source
        // decides the save path.
        file_name_input.setText(progression.getId());

        final Spinner location_input = (Spinner)findViewById(R.id.location_input);
        location_input.setPrompt("Choose storage location");
        // Entries are added in a fixed order, Internal at position 0 and External at 1; the
        // selection below relies on that order.
        ArrayAdapter<String> loc_adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item);
        loc_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loc_adapter.add("Internal");
        loc_adapter.add("External");
        location_input.setAdapter(loc_adapter);

        // Position 1 is "External"
        if (progression.getSource() == Progression.Source.External) {
            // Any other source leaves the spinner on its default first entry, Internal.
            location_input.setSelection(1);
        }

        final Button ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String name = name_input.getText().toString();
                String desc = desc_input.getText().toString();
                String genre = genre_input.getText().toString();
                String file_name = file_name_input.getText().toString();
                Progression.Source location;
                if (location_input.getSelectedItem() == "Internal") {
                    location = Progression.Source.Internal;
                } else {
                    location = Progression.Source.External;
                }
                // Description may be empty, but name, file name and genre each need at least one
                // character; whitespace counts, so "  " has length 2 and passes. On failure only
                // the alert is shown and the progression is left unchanged.
                if (name.length() > 0 && file_name.length() > 0 &&
                    genre.length() > 0) {
                    // The progression is updated before the existence check, so cancelling the
                    // overwrite dialog still leaves the new values in memory without writing a
                    // file.
                    progression.setId(file_name);
                    progression.setSource(location);
                    progression.setName(name);
                    progression.setDescription(desc);
                    progression.setGenre(genre);
                    // The path is computed from the just-updated source and id, so the check uses
                    // the location the user picked.
                    File path = ProgressionSaver.getPathForProgression(
                        progression.getSource(), progression.getId(),
                        SaveSong.this);
                    // An existing file leads to the confirmation dialog, whose OK button performs
                    // the save.
                    if (path.exists()) {
                        showDialog(DIALOG_CONFIRM_OVERWRITE);
                    } else {
                        saveProgressionAndQuit();
                    }
                } else {
                    showDialog(DIALOG_ALERT_MISSING);
                }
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

    /**
     * On success the activity closes with RESULT_OK; on IOException it stays open so the user can
     * change the name or location and retry.
     */
    private void saveProgressionAndQuit() {
        try {
            ProgressionSaver.save(SaveSong.this, progression);
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            Log.e(TAG, "Error saving progression", e);
            lastException = e;
            // Managed dialogs are cached after their first creation; removing this one first makes
            // onCreateDialog rebuild it, so the message shows this exception rather than an
            // earlier one.
            removeDialog(DIALOG_ALERT_ERROR);
            showDialog(DIALOG_ALERT_ERROR);
        }
    }

    /**
     * Unknown ids return null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CONFIRM_OVERWRITE:
            dialog = makeDialogConfirmOverwrite();
            break;
        case DIALOG_ALERT_ERROR:
            dialog = makeDialogAlertError();
            break;
        case DIALOG_ALERT_MISSING:
            dialog = makeDialogAlertMissing();
            break;
        }
        return dialog;
    }    

    /**
     * Left empty: dialogs are fully set up at creation, and the error dialog is refreshed through
     * removeDialog instead.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    }    

    private Dialog makeDialogConfirmOverwrite() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Overwrite this Song?");
        builder.setMessage(
            "There is currently a song saved in the selected location.  Overwrite this file?");
        builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissed before saving; success then finishes the activity, and failure
                    // replaces this dialog with the error dialog.
                    dialog.dismiss();
                    saveProgressionAndQuit();
                }
        });
        builder.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Leaves the form open; no file is written.
                    dialog.dismiss();
                }
        });

        return builder.create();
    }

    private Dialog makeDialogAlertError() {

        StringBuilder message = new StringBuilder(
            "There was an problem while saving this song.");
        // When no exception has been recorded, only the generic sentence is shown.
        if (lastException != null) {
            message.append("  Error: ");
            message.append(lastException.getMessage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error Saving Song");
        builder.setMessage(message);
        builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
        });

        return builder.create();
    }

    private Dialog makeDialogAlertMissing() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error Saving Song");
        // Lists the same three fields the OK handler requires.
        builder.setMessage("You must provide a song name, a file name, and a genre.");
        builder.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
        });

        return builder.create();
    }

    /**
     * The Help item carries its own intent for the saving-songs topic, so selecting it starts that
     * intent through default menu handling.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItemHelp = menu.add("Help");
        menuItemHelp.setIcon(android.R.drawable.ic_menu_help);
        menuItemHelp.setIntent(Help.makeHelpIntent(getApplicationContext(),
            "saving-songs"));
        return true;
    }
}
