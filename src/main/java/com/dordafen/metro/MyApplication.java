/*
 * Holds the app-wide state in static fields that the screens and adapters read directly. onCreate
 * must run first: it records the device locale, opens the preferences, resets the current route,
 * restores favourites from the "favs" preference and loads the metro and config assets. loadMetro
 * then posts "reloadMap". The remaining methods read that state: localized names and English
 * subtitles, line marks, once-per-interval checks and distance text. The consent flow runs in a
 * fixed order. decideConsentRegion stores "GDPREU" once, the dialog stores "GDPR", and
 * showInterstitial reads "GDPR" to ask for non-personalised ads.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * The app's shared state: preferences, the metro data and config from assets/metro.json and
 * assets/config.json, the current route (routes, fromStationId, toStationId, lastIndex) and the saved
 * favourites, plus helpers for localized names, line marks, consent and ads.
 */
public class MyApplication extends Application {
    static final String TAG = "MyApplication";
    private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
    /** Countries where ads need consent (EEA, UK, Switzerland). */
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO", "GB", "UK", "CH"));

    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static MyApplication instance;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * These start as empty objects, so opt lookups work even before or without a successful load.
     */
    public static JSONObject metroData = new JSONObject();
    public static JSONObject config = new JSONObject();
    /**
     * Favourites keyed by name, restored from the "favs" preference string in onCreate.
     */
    public static JSONObject favoritesJson = new JSONObject();
    /** The route alternatives of the current search; lastIndex is the selected one, -1 = none. */
    public static ArrayList<Route> routes = new ArrayList<>();
    /** Station ids of the route's start and end, "" when unset. */
    public static String fromStationId = "";
    public static String toStationId = "";
    public static JSONObject fromStationJson = new JSONObject();
    public static JSONObject toStationJson = new JSONObject();
    public static int lastIndex = -1;
    public static String referenceStationId = "";
    /**
     * Size of the first scheme in metro.metro, or 0 when it is missing.
     */
    public static int metroWidth, metroHeight;
    public static String defaultLanguage = "en";
    public static double lat, lng;
    /** A rewarded ad is loaded. */
    public static boolean rewardedAdLoaded;
    public static String bannerId;
    public String rewardId;
    /**
     * Also rewritten by every uiLanguage call.
     */
    public String lang = "en";
    public Location location;
    /**
     * Counts showInterstitial calls during this process; it is not stored.
     */
    public int adCounter;

    /**
     * Captured in onCreate and used only to decide the consent region.
     */
    private String deviceCountry = "";
    private InterstitialAd interstitialAd;
    private AlertDialog gdprDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Read before any activity sets its own default locale.
        deviceCountry = Locale.getDefault().getCountry();
        // Any device language other than "zh" gives "en".
        defaultLanguage = "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en";

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        lang = uiLanguage();

        // Puts the current route into its empty starting state: no stations, no alternatives and
        // no selection.
        routes = new ArrayList<>();
        fromStationId = "";
        toStationId = "";
        fromStationJson = new JSONObject();
        toStationJson = new JSONObject();
        lastIndex = -1;
        lat = lng = 0;
        rewardedAdLoaded = false;
        try {
            // A missing preference parses as "{}". A corrupt one also starts as empty instead of
            // crashing.
            favoritesJson = new JSONObject(prefs.getString("favs", "{}"));
        } catch (JSONException e) {
            favoritesJson = new JSONObject();
        }

        loadMetro(true);

        // Picasso's own start-up provider is not merged into this app's manifest.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException e) {
            // already set
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    public static boolean is24HourFormat() {
        return android.text.format.DateFormat.is24HourFormat(getAppContext());
    }

    /**
     * (Re)reads the metro data and the config from assets and tells the scheme to rebuild
     * ("reloadMap"). Without force, data already loaded is kept.
     */
    public void loadMetro(boolean force) {
        // The presence of "metro" marks loaded data. After a failed read the object is empty, so
        // the next unforced call tries again.
        if (!force && metroData.has("metro")) {
            return;
        }
        // readAssetJson never throws; a missing or invalid file becomes an empty object.
        metroData = readAssetJson("metro.json");
        config = readAssetJson("config.json");

        JSONObject metro = metroData.optJSONObject("metro");
        JSONArray schemes = metro != null ? metro.optJSONArray("metro") : null;
        JSONObject scheme = schemes != null ? schemes.optJSONObject(0) : null;
        metroWidth = scheme != null ? scheme.optInt("width") : 0;
        metroHeight = scheme != null ? scheme.optInt("height") : 0;

        referenceStationId = config.optString("reference_station", "");
        JSONObject stations = metro != null ? metro.optJSONObject("stations") : null;
        // When the configured reference station is absent from the stations, the first station key
        // is used. For example, an empty "reference_station" falls back to that first key.
        if (stations != null && !stations.has(referenceStationId) && stations.keys().hasNext()) {
            referenceStationId = stations.keys().next();
        }

        // Posted only after every field is set, so subscribers rebuilding the map see the new
        // data.
        EventBus.getDefault().post(new MessageEvent("reloadMap"));
    }

    private JSONObject readAssetJson(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after all of them are read, so a multi-byte character
            // split across two buffers stays whole.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "cannot read " + name, e);
            return new JSONObject();
        }
    }

    /** The UI language: the "lang" preference, else defaultLanguage. */
    private String uiLanguage() {
        // prefs is null only before onCreate opens it; defaultLanguage is used then.
        String l = prefs != null ? prefs.getString("lang", "") : "";
        lang = l.length() > 0 ? l : defaultLanguage;
        return lang;
    }

    public boolean isNativeLanguage() {
        // A config without "native" gives "", which never matches, so the UI then counts as
        // non-native.
        return uiLanguage().equals(config.optString("native"));
    }

    /**
     * The value of key in the UI language: a plain string as is, or from an {"en": .., "zh": ..}
     * object the UI language's entry, else the English one.
     */
    public String getLocalizedString(JSONObject obj, String key) throws JSONException {
        // get throws JSONException when key is absent; callers either catch it or declare it.
        Object value = obj.get(key);
        if (value instanceof JSONObject) {
            JSONObject texts = (JSONObject) value;
            String l = uiLanguage();
            // Example: {"zh": "…"} with the UI in "en" has no "en" entry, so the result is "".
            return texts.has(l) ? texts.getString(l) : texts.optString("en", "");
        }
        return obj.getString(key);
    }

    public String getTitle(JSONObject obj, String key) throws JSONException {
        return getLocalizedString(obj, key);
    }

    /**
     * The English name under a title ("station_name" -> "station_name_en", "|" markup turned to
     * spaces) when the UI is not in the city's language; "" when there is none or it would repeat
     * the title.
     */
    public String getSubtitle(JSONObject obj, String key) {
        if (isNativeLanguage()) {
            return "";
        }
        // Example: "A/|B" becomes "A/B" and "A|B" becomes "A B". The "/|" pair is replaced first
        // so its bar does not turn into a space.
        String english = obj.optString(key + "_en", "").replace("/|", "/").replace("|", " ");
        try {
            // Example: when the English name and the title are both "Central", the subtitle is "",
            // so it is not shown twice.
            if (english.equals(getLocalizedString(obj, key))) {
                return "";
            }
        } catch (JSONException e) {
            // no title to compare with
        }
        return english;
    }

    /** Shows line lineId's mark in mark: its "line_mark" text on its "line_color". */
    public void setLineMark(String lineId, TextView mark) {
        try {
            // Any missing level or field throws JSONException, and a bad colour makes parseColor
            // throw IllegalArgumentException. Both are caught below, and the mark is then left as
            // the caller set it.
            JSONObject line = metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(lineId);
            int color = Color.parseColor("#" + line.getString("line_color"));
            mark.setText(line.optString("line_mark", ""));
            // mutate gives this view its own copy of a shared background drawable, so other views
            // using the same resource keep their colour.
            Drawable background = mark.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background.mutate()).setColor(color);
            } else {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color);
                // A new 3 dp rounded shape is created when the view has no GradientDrawable
                // background.
                shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                        getResources().getDisplayMetrics()));
                mark.setBackground(shape);
            }
            mark.setVisibility(View.VISIBLE);
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "no line mark for line " + lineId, e);
        }
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * True when intervalMs has passed since the last time this returned true for key (or ever);
     * then the current time is stored.
     */
    public boolean isUpdateDue(String key, long intervalMs) {
        long now = System.currentTimeMillis();
        // A missing key reads as 0, so the first call for a key is due. Example: with a 24-hour
        // interval and a stamp 23 hours old, it returns false and keeps the stamp.
        if (now - prefs.getLong("update_" + key, 0) < intervalMs) {
            return false;
        }
        // The stamp is written only when due, so checks that return false never move the window.
        prefsEditor.putLong("update_" + key, now);
        prefsEditor.commit();
        return true;
    }

    public boolean hasOfflineMap() {
        File map = new File(getFilesDir(), "offline.map");
        // An empty file counts as no offline map.
        return map.exists() && map.length() > 0;
    }

    /**
     * Decides once whether the device is in a region where ads need consent ("GDPREU"), and there
     * asks for it when no choice is stored yet, or always with force.
     */
    public void requestConsent(Context context, boolean force, View root) {
        decideConsentRegion();
        // decideConsentRegion has just stored "GDPREU", so the default true is not used here. With
        // force the dialog shows even when a choice is stored.
        if (prefs.getBoolean("GDPREU", true) && (force || !prefs.contains("GDPR"))) {
            showGdprDialog(context, force, root);
        }
    }

    /**
     * Asks for personalised ("GDPR" = 1) or non-personalised ("GDPR" = 999) ads. It needs an
     * activity (from context, else from root); force lets the user close it without choosing.
     * Returns whether it is shown.
     */
    public boolean showGdprDialog(Context context, boolean force, View root) {
        Activity activity = activityOf(context);
        // A non-activity context, such as the application, falls back to the context of the root
        // view.
        if (activity == null && root != null) {
            activity = activityOf(root.getContext());
        }
        // A finishing activity cannot show a dialog, so nothing is shown and false tells the
        // caller.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // An open dialog is reused rather than stacked with a second one.
        if (gdprDialog != null && gdprDialog.isShowing()) {
            return true;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive stores 1 and negative stores 999. A dismissal without a button leaves
                // any earlier choice unchanged.
                prefsEditor.putInt("GDPR", which == DialogInterface.BUTTON_POSITIVE ? 1 : 999);
                prefsEditor.commit();
            }
        };
        // The dialog can only be cancelled with force, so a first-time user must pick one of the
        // two buttons.
        gdprDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_message)
                .setPositiveButton(R.string.gdpr_personalised, listener)
                .setNegativeButton(R.string.gdpr_non_personalised, listener)
                .setCancelable(force)
                .show();
        return true;
    }

    /** Shows the consent dialog when it is needed and no choice is stored; returns whether it did. */
    public boolean showGdprIfNeeded(Context context, boolean force, View root) {
        // Unlike requestConsent, force here does not bring the dialog back once a choice is
        // stored; it only makes the dialog cancellable.
        decideConsentRegion();
        if (prefs.getBoolean("GDPREU", true) && !prefs.contains("GDPR")) {
            return showGdprDialog(context, force, root);
        }
        return false;
    }

    private void decideConsentRegion() {
        if (!prefs.contains("GDPREU")) {
            // An unknown (empty) country counts as needing consent. The code is upper-cased with
            // Locale.US so that "gb" matches "GB".
            boolean needed = deviceCountry == null || deviceCountry.length() == 0
                    || CONSENT_COUNTRIES.contains(deviceCountry.toUpperCase(Locale.US));
            prefsEditor.putBoolean("GDPREU", needed);
            prefsEditor.commit();
        }
    }

    private static Activity activityOf(Context context) {
        // Walks the wrapper chain down to an Activity. The chain of the application context ends
        // at a base that is not a wrapper, giving null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Every third call shows an interstitial ad when one has loaded, and loads the next. */
    public void showInterstitial() {
        adCounter++;
        // Only calls 3, 6, 9 and so on go further.
        if (adCounter % 3 != 0) {
            return;
        }
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(INTERSTITIAL_ID);
        }
        // Only an ad loaded on an earlier turn is shown. The first turn creates the ad and starts
        // loading, so the earliest possible show is on call 6.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        AdRequest.Builder request = new AdRequest.Builder();
        // With no stored choice the default is 1 (personalised); 999 adds the "npa" extra for
        // non-personalised ads.
        if (prefs.getInt("GDPR", 1) == 999) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        interstitialAd.loadAd(request.build());
    }

    /** "850 m" below one kilometre, else "1.2 km". */
    public String formatDistance(double meters) {
        if (meters < 1000) {
            // Math.round returns a long, which suits %d. The check uses the unrounded value, so
            // 999.7 gives "1000 m" and 1249 gives "1.2 km".
            return String.format(Locale.US, "%d m", Math.round(meters));
        }
        return String.format(Locale.US, "%.1f km", meters / 1000);
    }

    /** A JSONArray as is, or a JSONObject's values in key order. */
    public JSONArray toJsonArray(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray array = new JSONArray();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                // Values are added in the order keys() returns them.
                array.put(object.get(keys.next()));
            }
            return array;
        }
        // Anything else, including null, is rejected with a JSONException.
        throw new JSONException("not an array or object: " + value);
    }

    public void logOfflineEvent(String name) {
        // Only writes to the log.
        Log.i(TAG, "offline map event: " + name);
    }
}
