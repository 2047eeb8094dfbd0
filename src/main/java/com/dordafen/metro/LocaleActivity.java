/*
 * Base activity that applies the language stored under the "lang" preference (or
 * MyApplication.defaultLanguage when that is empty) to its context and resources, and turns
 * bracket-tagged text into a styled HTML page. The locale is first applied in attachBaseContext,
 * which records it in appliedLanguage, so the later call in onCreate returns early. onResume calls
 * again with force set, and only when the stored language differs from the applied one does it
 * rebuild the activity chain and start the launch activity.
 */
package com.dordafen.metro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class LocaleActivity extends AppCompatActivity {
	public MyApplication app;
	public String language;
	Locale locale;
	private String appliedLanguage = "";

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(updateLocale(false, newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (MyApplication) getApplicationContext();
		updateLocale(false, null);
		setTitleFromLabel();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLocale(true, null);
	}

	/**
	 * Starts a fresh instance of each activity's own class and finishes the old one, then repeats
	 * for its parent until there is none.
	 */
	public static void restartActivity(Activity act) {
		while (act != null) {
			Intent intent = new Intent(act, act.getClass());
			act.startActivity(intent);
			act.finish();
			act = act.getParent();
		}
	}

	private void setTitleFromLabel() {
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			// A labelRes of 0 means the manifest gives no label resource, so the title is left
			// unchanged.
			if (info.labelRes != 0) {
				setTitle(info.labelRes);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(17)
	public Context updateLocale(boolean force, @Nullable Context inContext) {
		String lang = MyApplication.prefs.getString("lang", "");
		Context context = inContext == null ? getBaseContext() : inContext;

		if (lang.length() == 0) {
			lang = MyApplication.defaultLanguage;
		}

		language = lang;

		// An unchanged language returns the context as is, so a forced restart only follows a
		// change of the preference.
		if (lang.equals(appliedLanguage))
			return context;


		locale = new Locale(lang);
		Locale.setDefault(locale);

		Configuration config = new Configuration();

		// On API 17 and up a new context carrying the locale is derived; older releases change the
		// given context's resources in place.
		if (Build.VERSION.SDK_INT >= 24 || Build.VERSION.SDK_INT >= 17) {
			config.setLocale(locale);
			context = context.createConfigurationContext(config);
		} else {
			config.locale = locale;
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}

		Resources res = context.getResources();
		res.updateConfiguration(config, res.getDisplayMetrics());

		appliedLanguage = lang;
		language = lang;

		// A forced change restarts this activity chain, then starts the package's launch activity
		// with CLEAR_TOP.
		if (force) {

			// activity restart
			restartActivity(this);

			// application restart
			Context ctx = this.getBaseContext();
			Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}


		return context;
	}


	public String toHtml(String text) {
		// The specific tags are replaced before "[.:", whose dot matches any character. For
		// example, "[b:Line] x\ny" becomes a blue span, its closing tag and a paragraph break
		// before "y".
		String htmlText = text.length()>0 ? text
			 .replaceAll("\\[s:","<span style='font-weight:bold;'>")
			 .replaceAll("\\[b:","<span style='color:#049cdb;'>")
			 .replaceAll("\\[g:","<span style='color:#46a546;'>")
			 .replaceAll("\\[r:","<span style='color:#9d261d;'>")
			 .replaceAll("\\[o:","<span style='color:#f89406;'>")
			 .replaceAll("\\[h:","<span style='font-size:19px;'>")
			 .replaceAll("\\[.:","<span>")
			 .replaceAll("\\]","</span>")
			 .replaceAll("\n","</p><p>")
			 .replaceAll("<p></p>","")
			 : "";

		return String.format("<html>" +
			 "<style type='text/css'>" +
			 "body{" +
			 "font-family: \"Roboto regular\", sans-serif;" +
			 "font-size:16px;" +
			 "line-height: 1.35em; " +
			 "color:#333333;} " +
			 "p{ -webkit-margin-before:0;-webkit-margin-after:0.6em;margin:0;padding:0; margin-bottom:0.6em}" +
			 " a{color:#007AFF;text-decoration:none} b{font-weight:normal; color:#2f3a57}" +
			 "</style>" +
			 "<body><div style='margin:0 auto;max-width:550px'><p>%s</p></div></body></html>",
			 htmlText
		);
	}
}
