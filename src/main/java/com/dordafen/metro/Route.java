/*
 * Keeps one journey between two stops, with its step lists, label sets, diagram data and totals,
 * and copies it to and from JSON. toJson writes every field under a fixed key, and fromJson reads
 * the same keys back, so the two must change together. Sets come back from JSON as HashSets, so
 * their order is not kept across a round trip.
 */
package com.dordafen.metro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route {
    public JSONObject from, to;
    public ArrayList<String> rawRoute, path;
    public ArrayList<JSONObject> route;
    public Set<String> rawRouteLabels, routeSet;
    public ArrayList<Integer> diagramCount;
    public ArrayList<String> diagramColor;

    public int diagramTotal;
    String key;
    /**
     * Written as "n"; defaults to 1 when read from JSON without that key.
     */
    long count;
    String price;
    int routeTime;
    String time;
    int transfers;
    double distanceKm;

    /**
     * Names differ from fields for count ("n"), routeTime ("routetime") and distanceKm ("km"). A
     * JSONException stops the puts and returns the keys written so far.
     */
    public JSONObject toJson() {
        JSONObject js = new JSONObject();
        try {
            js.put("from", from);
            js.put("to", to);
            js.put("rawRoute", new JSONArray(rawRoute));
            js.put("rawRouteLabels", new JSONArray(rawRouteLabels));
            js.put("routeSet", new JSONArray(routeSet));
            js.put("path", new JSONArray(path));
            js.put("route", new JSONArray(route));
            js.put("key", key);
            js.put("n", count);
            js.put("price", price);
            js.put("routetime", routeTime);
            js.put("time", time);
            js.put("transfers", transfers);
            js.put("km", distanceKm);
            js.put("diagramCount", new JSONArray(diagramCount));
            js.put("diagramColor", new JSONArray(diagramColor));
            js.put("diagramTotal", diagramTotal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }

    /**
     * A string that does not parse is logged and leaves every field unchanged.
     */
    public void fromJsonString(String j) {
        try {
            JSONObject js = new JSONObject(j);
            fromJson(js);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each list or set is rebuilt fresh before filling, and any missing or mistyped required key
     * throws. The catch then leaves the fields before it replaced and those after it untouched.
     */
    public void fromJson(JSONObject js) {
        try {
            from = js.getJSONObject("from");
            to = js.getJSONObject("to");
            rawRoute = new ArrayList<>();
            JSONArray an = js.getJSONArray("rawRoute");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    rawRoute.add(an.getString(i));
                }
            // Duplicate labels collapse to one entry in the HashSet.
            rawRouteLabels = new HashSet<>();
            an = js.getJSONArray("rawRouteLabels");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    rawRouteLabels.add(an.getString(i));
                }
            routeSet = new HashSet<>();
            an = js.getJSONArray("routeSet");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    routeSet.add(an.getString(i));
                }
            path = new ArrayList<>();
            an = js.getJSONArray("path");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    path.add(an.getString(i));
                }
            route = new ArrayList<>();
            an = js.getJSONArray("route");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    route.add(an.getJSONObject(i));
                }
            diagramCount = new ArrayList<>();
            an = js.getJSONArray("diagramCount");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    diagramCount.add(an.getInt(i));
                }
            diagramColor = new ArrayList<>();
            an = js.getJSONArray("diagramColor");
            if (an != null)
                for (int i = 0; i < an.length(); i++) {
                    diagramColor.add(an.getString(i));
                }
            // Required scalars; "key" and "n" below are optional, but they are reached only if all
            // of these are present.
            price = js.getString("price");
            routeTime = js.getInt("routetime");
            time = js.getString("time");
            transfers = js.getInt("transfers");
            distanceKm = js.getDouble("km");
            diagramTotal = js.getInt("diagramTotal");
            // An absent "key" becomes an empty string.
            key = js.has("key") ? js.getString("key") : "";
            count = js.has("n") ? js.getLong("n") : 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * fromJsonString reads this string back.
     */
    public String toJsonString() {
        return toJson().toString();
    }
}
