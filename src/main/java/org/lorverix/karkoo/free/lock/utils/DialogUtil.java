/*
 * Builds a two-button alert dialog and routes both button presses to one listener, tagged with the
 * id the caller passed in, so one listener can serve several dialogs. The dialog is only created
 * here, and the caller decides when to show it.
 */
package org.lorverix.karkoo.free.lock.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * The int handed to both callbacks is the id given to createDialog, not the button's
     * which-value from the click.
     */
    public interface DialogListener {
        public void onDialogCancel(int id);

        public void onDialogOK(int id);
    }

    /**
     * The button with firstTextId reports onDialogOK, the one with secondTextId onDialogCancel.
     * An iconId of 0 means no icon.
     */
    public static Dialog createDialog(Context context, final int id, int iconId,
            String title, String message, int firstTextId, int secondTextId,
            final DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        // The anonymous handlers capture id and listener, which is why both parameters are final.
        // AlertDialog dismisses itself after either button is clicked, so the listener does not
        // need to dismiss it.
        builder.setPositiveButton(firstTextId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogOK(id);
            }
        });
        builder.setNegativeButton(secondTextId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDialogCancel(id);
            }
        });
        return builder.create();
    }
}
