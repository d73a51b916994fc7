package pl.elnobex.meteo.activities.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Alert dialog that can only be closed with its single button.
 */
public class MessageDialog extends DialogFragment {

    private String title;
    public String message;
    public String positiveButtonText;

    /**
     * The framework needs a no-arg constructor to recreate the fragment. onCreateDialog then reads
     * the fields back from the saved state.
     */
    public MessageDialog () { }

    @SuppressLint("ValidFragment")
    public MessageDialog (String title, String message, String positiveButtonText) {
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("message");
            positiveButtonText = savedInstanceState.getString("positiveButtonText");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        // Back press and outside taps do not close it. The fragment's own flag is the one applied
        // to the dialog. The button has a null listener, so it just dismisses the dialog.
        setCancelable(false);
        builder.setMessage(message)
                .setPositiveButton(positiveButtonText, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("message", message);
        outState.putString("positiveButtonText", positiveButtonText);
    }

}
