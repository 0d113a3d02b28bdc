package com.valrorio.appviewer.utils.views;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.valrorio.campus.R;

/** A plain error dialog: a title, a message and an OK button that closes it. */
public final class ErrorDialog {

    private ErrorDialog() {
    }

    public static AlertDialog create(Context context, String title, String message) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.mr_ok, null).create();
    }
}
