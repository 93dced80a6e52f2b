/*
 * Dialog that shows one progression's details, all filled in once from the constructor: name,
 * genre, contributor and source, plus a description and an update date. When the description or
 * the update date is null, both the value and its label are hidden instead of showing an empty
 * row.
 */
package com.torderex.android.guitar.common;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torderex.android.guitar.sim.Progression;
import com.torderex.android.guitarfgh.R;

import java.text.DateFormat;

public class SongInfoDialog extends Dialog {
    private final Progression progression;

    public SongInfoDialog(Context context, Progression progression) {
        super(context);
        this.progression = progression;
        initDialog();
    }

    private void initDialog() {
        // Android needs window features requested before content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.song_info);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
        setTitle("Song Info");
        setCancelable(true);
        // Calling toString here means the progression must be non-null before any view is filled.
        Log.d("init", progression.toString());
        ((TextView)findViewById(R.id.name)).setText(progression.getName());
        TextView description = (TextView)findViewById(R.id.description);
        if (progression.getDescription() != null) {
            description.setText(progression.getDescription());
        } else {
            ((TextView)findViewById(R.id.description_label)).setVisibility(View.GONE);
            description.setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.genre)).setText(progression.getGenre());
        ((TextView)findViewById(R.id.contributor)).setText(progression.getContributor());
        TextView updated = (TextView)findViewById(R.id.updated);
        if (progression.getUpdated() != null) {
            // Uses the device locale's long date style rather than a fixed pattern.
            DateFormat df = android.text.format.DateFormat.getLongDateFormat(getContext());
            updated.setText(df.format(progression.getUpdated()));
        } else {
            ((TextView)findViewById(R.id.updated_label)).setVisibility(View.GONE);
            updated.setVisibility(View.GONE);
        }
        TextView location = (TextView)findViewById(R.id.location);
        String source;
        // Assets sources are shown as Built-in, and any other source shows its enum constant name.
        if (progression.getSource() == Progression.Source.Assets) {
            source = "Built-in";
        } else {
            source = progression.getSource().name();
        }
        location.setText(source);
    }
}
