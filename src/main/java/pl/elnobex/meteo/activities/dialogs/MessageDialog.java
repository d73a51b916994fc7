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
     * The framework needs a no-arg constructor to recreate the fragment. The fields then stay
     * null, so no title is shown.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        // Back press and outside taps do not close it. The button has a null listener, so it just
        // dismisses the dialog.
        builder.setCancelable(false);
        builder.setMessage(message)
                .setPositiveButton(positiveButtonText, null);
        return builder.create();
    }

}
