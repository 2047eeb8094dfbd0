/*
 * Runs a two-page pager, with the intro animation on page 0 and the tab bar on page 1, and once
 * the intro has been seen keeps it locked on page 1. The current route selection lives in static
 * MyApplication fields (routes, lastIndex, station ids and station JSON) that other screens share:
 * onPause saves them to preferences, and onStart loads them back and then clears the stored keys.
 * A deep link or the result for request code 111 takes priority instead. Either one sets the
 * station ids and posts setFrom, setTo and then route or routeComplited on EventBus after a 300 or
 * 500 ms delay. routeRestored and deepLinkPath carry that choice from those callbacks into the
 * next onStart.
 */
package com.dordafen.metro;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordafen.metro.hongkong.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MainIntroActivity extends LocaleActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Shared by the activity, the pager adapter and each IntroPageFragment. Once it is true, page
     * 0 is built as an empty fragment, the flip animation stops at its next step and the pager
     * stays on page 1. Because it is static, it keeps its value for the life of the process.
     */
    public static boolean introSeen = false;
    /**
     * Set by onActivityResult when a favourite result arrives. The next onStart then skips loading
     * saved routes and the delayed station events, and sets it back to false at its end.
     */
    private boolean routeRestored = false;
    /**
     * Holds the link with its lower-cased site and app_prefix part removed, for example
     * "#map/12/34". onStart or onNewIntent splits it on "/" and sets it back to null, so each link
     * is handled once.
     */
    private String deepLinkPath = null;
    private static DeactivatedViewPager viewPager;
    private IntroPagerAdapter pagerAdapter;

    public void setTitleFromLabel(){

        onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 111 returns a "fav" extra naming a key in MyApplication.favoritesJson. With
        // no data nothing changes and routeRestored stays false, so the next onStart restores the
        // saved state.
        if (requestCode ==111){
            if (data == null){
                return;
            }

            String fav = data.getStringExtra("fav");
            // An empty key keeps the current routes: only routeComplited is posted, and
            // routeRestored stops the next onStart from loading stored routes over them.
            if(fav.length()==0){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 300);
                routeRestored = true;
                return;
            }

            Log.d("fav",fav);

            try {
                Route route = new Route();

                // The chosen favourite replaces the whole list and becomes route 0. fromStationId and toStationId
                // take the station ids, and fromStationJson and toStationJson take the full station
                // objects; onPause stores all four.
                route.fromJson(MyApplication.favoritesJson.getJSONObject(fav));
                MyApplication.fromStationId = route.from.getString("station_id");
                MyApplication.toStationId = route.to.getString("station_id");
                MyApplication.fromStationJson = route.from;
                MyApplication.toStationJson = route.to;

                MyApplication.routes.clear();
                MyApplication.routes.add(route);
                MyApplication.lastIndex = 0;

                // datachanged is posted at once, while the station events wait 300 ms on the main
                // thread, so they always arrive after it.
                EventBus.getDefault().post(new MessageEvent("datachanged"));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // MetroToolbar fills its inputs from MyApplication.fromStationId and
                        // toStationId rather than from the text after the dot, which is why those
                        // fields are assigned above before these events.
                        EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId ));

                        EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId ));

                        EventBus.getDefault().post(new MessageEvent("routeComplited"));
                    }
                }, 300);
                routeRestored = true;
            } catch (Exception e) {
                e.printStackTrace();
               }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_intro);

        Intent intent = getIntent();
        Uri data = intent.getData();

        // Only a launch with a URI sets deepLinkPath. The URL is lower-cased before the fixed
        // prefix is removed, so the prefix only matches when app_prefix is lower-case too;
        // otherwise the full URL is kept.
        if (data != null){
            String path = data.toString().toLowerCase();
            deepLinkPath = path.replace("https://metroguides.info" + getString(R.string.app_prefix), "");
        }

        // Sixty days is 1000 * 60 * 60 * 24 * 60 = 5,184,000,000 ms, which is more than the int
        // maximum of 2,147,483,647, so the 1000L keeps the product in long. When isUpdateDue
        // returns false, the intro is treated as seen.
        if (!app.isUpdateDue("intro", 1000L * 60 * 60 * 24 * 60))
            introSeen = true;

        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        viewPager = (DeactivatedViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(true);
        // There are only two pages, so a limit of 4 keeps both page fragments created while the
        // pager scrolls.
        viewPager.setOffscreenPageLimit(4);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                int currentPos = viewPager.getCurrentItem();

                // This runs once, on the first swipe that settles past page 0 while the intro is
                // unseen. Setting introSeen here also makes the intro fragment's flip chain stop
                // at its next step.
                if (state == ViewPager.SCROLL_STATE_IDLE && currentPos > 0 && !introSeen) {

                    viewPager.setCurrentItem(1, true);

                    introSeen = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 300 ms later the pager moves to page 1 without animation and is
                            // locked there, so the intro page can't be reached again.
                            viewPager.setCurrentItem(1, false);
                            viewPager.setPagingEnabled(false);
                            pagerAdapter.refreshTabs();
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }, 300);

                }

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // When the intro is already seen, the pager opens straight on page 1 with paging off, and
        // the same steps run again 300 ms later, as on the swipe path.
        if (introSeen) {

            viewPager.setCurrentItem(1);
            viewPager.setPagingEnabled(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(1, false);
                    viewPager.setPagingEnabled(false);
                    pagerAdapter.refreshTabs();
                    pagerAdapter.notifyDataSetChanged();
                }
            }, 300);

        }

        app.requestConsent(this, false, null);

    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes getIntent return this link rather than the one that started the
        // activity.
        setIntent(intent);
        Uri data = intent.getData();

        if (data != null){
            String path = data.toString().toLowerCase();
            deepLinkPath = path.replace("https://metroguides.info" + getString(R.string.app_prefix), "");
        }

        // The link is handled here at once, and deepLinkPath is cleared before the delayed work,
        // so an onStart that follows does not handle it again.
        if (deepLinkPath != null) {
            final String[] parts = deepLinkPath.split("/");
            deepLinkPath = null;

            // At least three segments are needed. For "#map/12/34", parts[1] "12" becomes the from
            // id and parts[2] "34" the to id, and route and then showMap are posted 500 ms later;
            // "#map/12" is ignored.
            if (parts.length > 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The ids are stored before setFrom and setTo are posted, because
                        // MetroToolbar reads them from these fields.
                        MyApplication.fromStationId = parts[1];
                        MyApplication.toStationId = parts[2];
                        app.adCounter = 1;
                        EventBus.getDefault().post(new MessageEvent("setFrom." + parts[1]));
                        EventBus.getDefault().post(new MessageEvent("setTo." + parts[2]));
                        EventBus.getDefault().post(new MessageEvent("route"));
                        // Only "#scheme" and "#map" open an extra view; any other first segment
                        // just builds the route.
                        if (parts[0].equals("#scheme"))
                            EventBus.getDefault().post(new MessageEvent("showScheme"));
                        if (parts[0].equals("#map"))
                            EventBus.getDefault().post(new MessageEvent("showMap"));
                    }
                }, 500);

            }

        } else deepLinkPath = null;

    }


    @Override
    public void onPause() {

        // Routes are joined with "~~~": routes A and B give "A~~~B", and no routes give "".
        // onStart splits on the same marker, so a route's JSON must not contain it.
        String allstr = "";

        for(Route r: MyApplication.routes){
            String rstr = r.toJsonString();
            if (allstr.length()>0) allstr += "~~~";
            allstr += rstr;
        }

        // The station objects and ids are saved beside the routes so onStart can rebuild the whole
        // selection; onStart clears these keys again after reading them.
        MyApplication.prefsEditor.putString("allstr", allstr);
        MyApplication.prefsEditor.putString("stationFrom", MyApplication.fromStationJson.toString());
        MyApplication.prefsEditor.putString("stationTo", MyApplication.toStationJson.toString());
        MyApplication.prefsEditor.putString("from", MyApplication.fromStationId);
        MyApplication.prefsEditor.putString("to", MyApplication.toStationId);
        MyApplication.prefsEditor.putInt("currentRoute", MyApplication.lastIndex);
        // commit writes synchronously, so the data is stored before super.onPause runs.
        MyApplication.prefsEditor.commit();

        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 and 3 both report location. The suffix comes from the current permission state,
        // not from grantResults: "locationPermission.1" when fine location is granted, and
        // "locationPermission.0" otherwise.
        if ((requestCode == 1) || (requestCode == 3)){
            String name = "locationPermission." + (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? "0" : "1");
            EventBus.getDefault().post(new MessageEvent(name));
        }

        if (requestCode == 2){
            // Code 2 reports the camera in the same way, as "cameraPermission.1" or
            // "cameraPermission.0".
            String name = "cameraPermission." + (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || requestCode == 3 ? "0" : "1");
            EventBus.getDefault().post(new MessageEvent(name));
        }
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onStart() {

        super.onStart();

        // A pending deep link takes priority. The early return skips loading saved state and
        // clearing the stored keys below; the link is used once.
        if (deepLinkPath != null){
            final String[] parts = deepLinkPath.split("/");
            deepLinkPath = null;
            if (parts.length > 2) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication.fromStationId = parts[1];
                        MyApplication.toStationId = parts[2];
                        app.adCounter = 1;
                        EventBus.getDefault().post(new MessageEvent("setFrom." + parts[1]));
                        EventBus.getDefault().post(new MessageEvent("setTo." + parts[2]));
                        EventBus.getDefault().post(new MessageEvent("route"));
                        if (parts[0].equals("#scheme"))
                            EventBus.getDefault().post(new MessageEvent("showScheme"));
                        if (parts[0].equals("#map"))
                            EventBus.getDefault().post(new MessageEvent("showMap"));
                    }
                }, 500);
            }
            return;
        }

        deepLinkPath = null;

        // Any exception while reading silently ends the rest of this block; fields set before it
        // keep their restored values.
        if (!routeRestored) try {

            MyApplication.routes.clear();
            String allstr = MyApplication.prefs.getString("allstr", "");

            // A string of three characters or fewer counts as no saved routes, and the list stays
            // empty.
            if (allstr.length()>3) {
                String[] parts = allstr.split("~~~");
                if (parts.length > 0) {
                    for (String s : parts) {
                        Route r = new Route();
                        r.fromJsonString(s);
                        MyApplication.routes.add(r);
                    }
                }
            }

            // Missing keys fall back to defaults: "{}" gives empty station objects, the ids become
            // "" and lastIndex becomes -1.
            MyApplication.fromStationJson = new JSONObject(MyApplication.prefs.getString("stationFrom", "{}"));
            MyApplication.toStationJson = new JSONObject(MyApplication.prefs.getString("stationTo", "{}"));

            MyApplication.fromStationId = "" + MyApplication.prefs.getString("from", "");
            MyApplication.toStationId = "" + MyApplication.prefs.getString("to", "");
            MyApplication.lastIndex = MyApplication.prefs.getInt("currentRoute", -1);

            EventBus.getDefault().post(new MessageEvent("datachanged"));

        } catch (Exception e) {
          }

        // The saved keys are reset after each read, so a stored selection is restored by one
        // onStart only, until onPause saves it again.
        MyApplication.prefsEditor.putStringSet("alldata", new HashSet<String>());
        MyApplication.prefsEditor.putString("allstr", "");
        MyApplication.prefsEditor.putString("stationFrom", "{}");
        MyApplication.prefsEditor.putString("stationTo", "{}");
        MyApplication.prefsEditor.putString("from", "");
        MyApplication.prefsEditor.putString("to", "");
        MyApplication.prefsEditor.putInt("currentRoute", -1);
        MyApplication.prefsEditor.commit();

        // The stations are announced again only when they were loaded here and a route index of 0
        // or above was saved; the default of -1 skips this.
        if (!routeRestored && MyApplication.lastIndex >= 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    EventBus.getDefault().post(new MessageEvent("setFrom." + MyApplication.fromStationId ));

                    EventBus.getDefault().post(new MessageEvent("setTo." + MyApplication.toStationId ));

                    EventBus.getDefault().post(new MessageEvent("routeComplited"));
                }
            }, 500);
        }


        // Cleared so that the next onStart loads saved state again.
        routeRestored = false;
    }

    /**
     * Supplies the two pager pages. FragmentPagerAdapter calls getItem only for a position it does
     * not yet hold a fragment for, so a page built before introSeen changed keeps its first
     * fragment.
     */
    public class IntroPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void refreshTabs(){
        }

        @Override
        public Fragment getItem(int position){

            // Page 0 is a blank Fragment once the intro is seen and the animated intro otherwise;
            // every other position is the tab bar.
            if (position == 0){

                if (introSeen) {

                    Fragment fragment = new Fragment();

                    return fragment;
                }
                else {
                    IntroPageFragment fragment = IntroPageFragment.newInstance(position, getCount());
                    return fragment;
                }

            }
            else {

                TabBarFragment fragment = new TabBarFragment();
                return fragment;

            }

        }

        @Override
        public int getCount(){

            return 2;

        }

    }

    /**
     * Intro page that shows 15 images from the assets and flips them one at a time around the Y
     * axis every 1.5 s in a shuffled order, until introSeen becomes true or the fragment stops.
     */
    public static class IntroPageFragment extends Fragment {

        public int sectionNumber;
        public int sectionCount;
        View rootView;
        private Handler handler;
        /**
         * The order in which the 15 images flip. It stays a permutation of 0 to 14, because
         * shuffle only swaps entries.
         */
        int[] imageOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

        /**
         * Fisher-Yates shuffle: each i, from the last index down to 1, swaps with a random index
         * in 0..i, so every order is equally likely. For 15 entries this makes 14 swaps, some of
         * which may swap an entry with itself.
         */
        static void shuffle(int[] arr) {
            Random rnd = new Random();
            for (int i = arr.length - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                // Simple swap
                int a = arr[index];
                arr[index] = arr[i];
                arr[i] = a;
            }
        }

        public static IntroPageFragment newInstance(int sectionNumber, int sectionCount) {
            IntroPageFragment fragment = new IntroPageFragment();

            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putInt("section_count", sectionCount);
            fragment.setArguments(args);

            return fragment;
        }

        public IntroPageFragment() {
        }

        private void startImageAnimation(){

            // Does nothing until onCreateView has set handler and rootView, which happens only
            // after all 15 images have loaded.
            if (handler!=null && rootView != null) {

                // One chain at a time: a chain already running is stopped first.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    // Each call to startImageAnimation starts a new chain with its own step
                    // counter, beginning at 0.
                    int step = 0;

                    @Override
                    public void run() {

                        if (introSeen) return;

                        Float start = 0.0f;
                        Float end = -90.0f;
                        Log.d("intro", "intro");

                        // step runs from 0 to 29. Steps 0 to 14 turn imageOrder[step] from 0 to
                        // -90 degrees, and steps 15 to 29 turn imageOrder[step - 15] from 90 back
                        // to 0, so each image folds away and later returns in the same order. Step
                        // 17, for example, turns imageOrder[2] from 90 to 0.
                        int imgIndex = (step >= 15) ? imageOrder[step-15] :  imageOrder[step];
                        start = (step >= 15) ? 90.0f : 0.0f;
                        end = (step >= 15) ? 0.0f : -90.0f;

                        // Each image is flipped through its enclosing layout, limg0 to limg14; the
                        // layout must define all of them, or findViewById returns null here.
                        int resId = getResources().getIdentifier("limg" + imgIndex, "id", rootView.getContext().getPackageName());

                        LinearLayout imgLayout = (LinearLayout) rootView.findViewById(resId);

                        // Raised above its siblings so the turning layout is drawn on top.
                        imgLayout.bringToFront();

                        ObjectAnimator anim =
                                ObjectAnimator.ofFloat(imgLayout, "rotationY", start, end);

                        // A 700 ms turn ends well before the next step 1500 ms later, so turns
                        // never overlap.
                        anim.setDuration(700);
                        anim.setInterpolator(new AccelerateDecelerateInterpolator());
                        anim.start();

                        // After step 29 the counter wraps to 0, and a new order is drawn for the
                        // next round.
                        step = (step + 1) % 30;

                        if (step==0){
                            shuffle(imageOrder);
                        }

                        handler.postDelayed(this, 1500);
                    }
                }, 1500);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            sectionNumber = getArguments().getInt("section_number");
            sectionCount = getArguments().getInt("section_count");

            // This local rootView hides the field. The field is set only at the end of a load with
            // no IOException, which keeps startImageAnimation idle if loading fails.
            View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

            try {

                // Views img0 to img14 in the layout get the assets img/0.png to img/14.png. An
                // IOException on any file stops the loop and skips starting the animation.
                for (int i = 0; i < 15; i++) {

                    int resId = getResources().getIdentifier("img" + i, "id", rootView.getContext().getPackageName());

                    ImageView imageView = (ImageView) rootView.findViewById(resId);

                    AssetManager mngr = rootView.getContext().getAssets();

                    InputStream inputStream = mngr.open("img/" + i + ".png");

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    imageView.setImageBitmap(bitmap);

                }

                // The handler posts on the main looper, so the runnable can change views directly.
                handler = new Handler(rootView.getContext().getApplicationContext().getMainLooper());
                this.rootView = rootView;

                // A fresh order is drawn for each created view, so the first round differs between
                // launches.
                shuffle(imageOrder);
                startImageAnimation();

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            return rootView;

        }

        @Override
        public void onStart() {
            super.onStart();
            // Restarts the chain after onStop removed it; the chain begun in onCreateView is
            // replaced here.
            startImageAnimation();
        }

        @Override
        public void onStop() {
            super.onStop();
            if (handler!=null) {
                // Removing all callbacks halts the flip chain while the fragment is stopped.
                handler.removeCallbacksAndMessages(null);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

}
