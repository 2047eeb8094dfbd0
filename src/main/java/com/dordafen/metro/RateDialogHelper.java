package com.dordafen.metro;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.dordafen.metro.hongkong.R;

/**
 * Asks the user to rate the app; yes opens the app's page in the store.
 */
public class RateDialogHelper {

    public static void show(Context context, FragmentManager fragmentManager) {
        // As a DialogFragment, the dialog is shown by the fragment manager under the tag "rate".
        new RateDialog().show(fragmentManager, "rate");
    }

    public static class RateDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is captured now, because the click listener runs later and needs it to
            // start the store.
            final Context context = getActivity();
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The URI is built from this app's own package name, so it always
                                // names this app.
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + context.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                // ActivityNotFoundException means no installed app handles market
                                // links; the dialog closes without further action.
                                Log.w("RateDialogHelper", "no store app", e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.rate_no, null)
                    .create();
        }
    }
}
