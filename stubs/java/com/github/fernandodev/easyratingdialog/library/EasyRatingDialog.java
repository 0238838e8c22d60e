/*
 * Stand-in for the EasyRatingDialog library (its aar needs libraries that aren't served): counts
 * the app's starts and, once enough have passed, asks for a rating with the erd_* strings.
 */
package com.github.fernandodev.easyratingdialog.library;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import self.milara.examapp.R;

public class EasyRatingDialog {
    static final String PREFS = "erd_rating";
    static final String KEY_STARTS = "starts";
    static final String KEY_DONE = "done";
    /** Starts before the first prompt, and again after "later". */
    static final int STARTS_UNTIL_PROMPT = 5;

    private final Context context;
    private final SharedPreferences prefs;
    private AlertDialog dialog;

    public EasyRatingDialog(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void onStart() {
        prefs.edit().putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1).commit();
    }

    public void showIfNeeded() {
        if (prefs.getBoolean(KEY_DONE, false) || prefs.getInt(KEY_STARTS, 0) < STARTS_UNTIL_PROMPT
                || (dialog != null && dialog.isShowing())) {
            return;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.erd_title)
                .setMessage(R.string.erd_message)
                .setPositiveButton(R.string.erd_rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).commit();
                        openStorePage();
                    }
                })
                .setNeutralButton(R.string.erd_remind_me_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putInt(KEY_STARTS, 0).commit();
                    }
                })
                .setNegativeButton(R.string.erd_no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        prefs.edit().putBoolean(KEY_DONE, true).commit();
                    }
                })
                .show();
    }

    private void openStorePage() {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
