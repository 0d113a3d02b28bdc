package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valrorio.campus.R;

/**
 * The app's plain error dialog: a title, a message and an OK button that closes it.
 */
public final class ErrorDialog {

    private ErrorDialog() {
    }

    public static AlertDialog create(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
