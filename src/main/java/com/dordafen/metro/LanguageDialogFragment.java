/*
 * Shows a single-choice dialog of the UI languages. CODES and NAMES are parallel arrays, so the
 * tapped index picks the code. The choice is committed to the "lang" preference, copied to
 * MyApplication.lang, and the dialog closes. If the host is a LocaleActivity, it is told to apply
 * the new locale at once.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.dordafen.metro.hongkong.R;

import java.util.Arrays;

/**
 * Lets the user pick the UI language. The choice is stored in the "lang" preference and applied
 * at once, as LocaleActivity does when it resumes.
 */
public class LanguageDialogFragment extends DialogFragment {
    private static final String[] CODES = {"en", "zh"};
    private static final String[] NAMES = {"English", "中文"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no stored choice, the language derived from the device at start-up is checked.
        String current = MyApplication.prefs.getString("lang", "");
        if (current.length() == 0) {
            current = MyApplication.defaultLanguage;
        }
        // indexOf gives -1 for a code that is not in CODES, which shows the list with nothing
        // checked.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.language)
                .setSingleChoiceItems(NAMES, Arrays.asList(CODES).indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(CODES[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void choose(String code) {
        MyApplication.prefsEditor.putString("lang", code);
        // commit writes at once, so anything that reads "lang" during updateLocale sees the new
        // value.
        MyApplication.prefsEditor.commit();
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached; the preference is still saved.
        if (activity != null) {
            ((MyApplication) activity.getApplicationContext()).lang = code;
        }
        dismiss();
        if (activity instanceof LocaleActivity) {
            ((LocaleActivity) activity).updateLocale(true, null);
        }
    }
}
