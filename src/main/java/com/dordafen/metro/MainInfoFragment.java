/*
 * Builds the info tab with buttons for text pages, a language dialog, a rating dialog, a feedback
 * email, a consent dialog, a policy popup, an offline-map banner, and a paged image gallery sized
 * to the screen width. setupViews wires everything to the current view and sets initialized.
 * refreshViews calls setupViews while that flag is false, then updates the banner and the gallery
 * data, and onStop clears the flag so the next refresh wires the views again. Gallery data lives
 * in the static imageInfo array. The fragment, the adapter's page count and each page fragment all
 * read or replace that array, and it is re-sorted by pos from MyApplication.metroData on every
 * reload.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.dordafen.metro.hongkong.R;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info page fragment: info buttons, settings, feedback, policy and an image gallery.
 */
public class MainInfoFragment extends android.support.v4.app.Fragment {

    public MyApplication app;
    private ViewPager galleryPager;
    private GalleryAdapter galleryAdapter;
    /**
     * Shared by every instance and by GalleryImageFragment. It starts empty, so the gallery has
     * zero pages until metroData supplies an img_info array. When that key is missing, a reload
     * keeps whatever array was loaded before.
     */
    static JSONArray imageInfo=new JSONArray();
    LinearLayout offlineMapLayout;
    /**
     * Set by setupViews and cleared by onStop(), so the next refreshViews call after onStop() builds the
     * views again.
     */
    boolean initialized=false;
    // 666 x 500
    static Double scaleFactor;
    static int screenWidth;
    static String infoKey="info";
    private View rootView;
    
    public MainInfoFragment() {
    }
    
    
    
    /**
     * Copies the array's objects into a list, sorts them by ascending integer pos and returns a
     * new array, leaving the input unchanged. For pos values 3, 1, 2 the result is ordered 1, 2,
     * 3. Collections.sort is stable, so equal pos values keep their input order. getJSONObject
     * throws if an element is not an object, and that exception reaches the caller. An empty input
     * gives a new empty array.
     */
    public static JSONArray sortByPos(JSONArray array) throws JSONException{
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) jsons.add(array.getJSONObject(i));

        if(jsons.size() > 0) {
            Collections.sort(jsons, new Comparator<Object>() {
                public int compare(Object a, Object b) {
                    int valA = 0;
                    int valB = 0;
       
                    try {
                        // If either object lacks an integer pos, the pair compares as equal
                        // instead of aborting the sort.
                        valA = ((JSONObject) a).getInt("pos");
                        valB = ((JSONObject) b).getInt("pos");
                    } 
                    catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
       
                    return valA - valB;
                }
            });
        }
        return new JSONArray(jsons);
    }
   
   /**
    * Holds at most one policy popup. showPolicyPopup dismisses any earlier popup before creating a
    * new one, and the Back button clears the field.
    */
   PopupWindow policyPopup=null;
   View policyView=null;
   
    
    /**
     * Returns a text block for the feedback email: package name and version lines, then OS level,
     * device, model, manufacturer and screen size in pixels. Each item sits on its own line with a
     * leading space. If the package lookup throws NameNotFoundException, the three package lines
     * and their trailing newline are left out and the rest is still appended.
     */
    public static String buildDeviceInfo(Activity activity) {
        String s=new String("");
      try
      {
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
          activity.getPackageName(), PackageManager.GET_META_DATA);
        
        s=s.concat("\n APP Package Name: " + activity.getPackageName());    
        s=s.concat ("\n APP Version Name: " + packageInfo.versionName);    
        s=s.concat("\n APP Version Code: " + packageInfo.versionCode);             
        s=s.concat("\n") ;   
      }
      catch (PackageManager.NameNotFoundException e) {}
        s=s.concat("\n OS API Level: " + android.os.Build.VERSION.SDK + " (" + android.os.Build.VERSION.RELEASE + ")");
        s=s.concat("\n Device: " + android.os.Build.DEVICE); 
        s=s.concat("\n Model: " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")"); 
        s=s.concat("\n Manufacturer: " + android.os.Build.MANUFACTURER); 
        s=s.concat("\n screenWidth: " + activity.getWindow().getWindowManager().getDefaultDisplay().getWidth());
        s=s.concat("\n screenHeigth: " + activity.getWindow().getWindowManager().getDefaultDisplay().getHeight());   
      return s;
    }    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Get MyApplication instance
        	
        this.app = (MyApplication) getContext().getApplicationContext();
        // Inflate and return the layout
        rootView = inflater.inflate(R.layout.fragment_main_info, container,
                false); 
    
        return rootView;
    }    
    
    
   
            	
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
	public void deactivate(){};
    
   /**
    * Dismisses any popup still open before building a new full-screen one, so repeated taps do not
    * stack popups. The web view first shows a local Loading page, then loads the remote policy
    * page one second later on the main thread. Showing is posted to the root view's queue, so it
    * runs on a later UI-thread pass instead of inside this call. Any exception in these steps is
    * printed.
    */
   void showPolicyPopup(){
        try  {
            if(policyPopup != null)    {
                policyPopup.dismiss(); 
                policyPopup = null;                
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            policyView = inflater.inflate(R.layout.policy, null);
            policyPopup = new PopupWindow(policyView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            // Focusable, so touches and key events go to the popup and its web view rather than
            // the screen behind it.
            policyPopup.setFocusable(true);

            Button backButton = (Button)policyView.findViewById(R.id.back);
            
            backButton.setOnClickListener(new View.OnClickListener()  {
                public void onClick(View v) {
                    policyPopup.dismiss();
                    policyPopup=null;
                }
            });
            // web
            final WebView web;
            web = (WebView)policyView.findViewById(R.id.web);
		web.loadDataWithBaseURL(null, "<html><head><title>" + "TITLE!!!" + "</title></head>"
		    + "<body><p>Loading...</p></body></html>", "text/html", "UTF-8", null);       
		Handler myHandler = new Handler(); 
		myHandler.postDelayed(new Runnable() {
		    public void run() {
                        web.loadUrl("https://metroguide.example/privacypolicy?appdsg");
                        }
		    }, 1000L);            
            policyView.setTag(MainInfoFragment.this);
            rootView.getRootView().post(new Runnable() {
                public void run() {              
                policyPopup.showAtLocation(rootView.getRootView(), Gravity.CENTER, 0, 0);
                }
            }); 
   	}
       catch (Exception e){
            e.printStackTrace();
        }    
    }
    
    
    /**
     * Finds each control in the current view and attaches its listener. It needs getView to be
     * non-null, so it can only run while the fragment has a view. It sets initialized first, so
     * refreshViews does not call it again until onStop clears the flag.
     */
    public void setupViews(){
	initialized=true;
        rootView = getView();
        offlineMapLayout = (LinearLayout) rootView.findViewById(R.id.downloadofflinemap);
        
        
        Button downloadOfflineMapButton = (Button) rootView.findViewById(R.id.downloadofflinemap_button);
        downloadOfflineMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {    
                // Both dialog buttons share this listener. Only the positive button matches a
                // case, so Cancel just closes the dialog. On confirm, the four events are posted
                // to the default EventBus in this order.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("showMap"));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("showMapOffline"));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("offline-show"));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("offline-watch"));
                        break;
                    }
                }
                };
                new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(getText(R.string.download_offline_map_text))
                    .setPositiveButton(getString(R.string.watch_video_to_download), listener).setNegativeButton(getText(R.string.cancel), listener)
                    .show();
            }
        });
        // hide if the offline map is already available
        offlineMapLayout.setVisibility( app.hasOfflineMap()?View.GONE:View.VISIBLE);
                
                
        Button fareButton=(Button)rootView.findViewById(R.id.fare_button);
        fareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each of the three info buttons opens the same activity and picks its content
                // with the type extra: fare, ticketing or lines.
                Intent intent = new Intent(getContext(), MainInfoText.class);
                intent.putExtra("type", "fare");
                getContext().startActivity(intent);
            }
        });
        Button ticketingButton=(Button)rootView.findViewById(R.id.ticketing_button);
        ticketingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainInfoText.class);
                intent.putExtra("type", "ticketing");
                getContext().startActivity(intent);
            }
        });
        Button linesButton=(Button)rootView.findViewById(R.id.lines_button);
        linesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MainInfoText.class);
                intent.putExtra("type", "lines");
                getContext().startActivity(intent);
            }
        });
        
        Button settingsButton=(Button)rootView.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
                LanguageDialogFragment languageDialogFragment = new LanguageDialogFragment();
                languageDialogFragment.show(getChildFragmentManager(), "tag");
            }
        });
        // A long press calls loadMetro with true and shows a short toast. Returning true consumes
        // the event, so the click listener does not also open the language dialog.
        settingsButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                app.loadMetro(true);
                Toast.makeText(getActivity(), "...", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
            
        Button discoverMoreButton = (Button) rootView.findViewById(R.id.discovermore_button);
        discoverMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DiscovermoreActivity.class);
                getContext().startActivity(intent);
            }
        });
        //feedback_button
        Button feedbackButton=(Button)rootView.findViewById(R.id.contact_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
                
                // SENDTO with a mailto URI limits the chooser to email apps. The body starts with
                // blank lines for the user's message, followed by a marker line and then the
                // device info.
                String addon=buildDeviceInfo(getActivity());
                Intent intent = new Intent("android.intent.action.SENDTO", 
                Uri.fromParts("mailto","info@metroguide.example", null));
                intent.putExtra("android.intent.extra.SUBJECT", "Feedback");         
                intent.putExtra("android.intent.extra.TEXT", "\n\n\n\n\n\n*** DO NOT DELETE ***\n\n"+addon);  
                startActivity(Intent.createChooser(intent, "Send email..."));
        }
            
        });
        
        Button rateButton=(Button)rootView.findViewById(R.id.rate_button);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
                RateDialogHelper.show(getContext(), getChildFragmentManager());
            }
        });
        
        
        Button gdprButton=(Button)rootView.findViewById(R.id.gdpr_button);
        gdprButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {                
                app.requestConsent(getContext(),true,rootView.getRootView());
                app.showGdprDialog(getContext(),true,rootView.getRootView());
            }
        });
        // hide the GDPR section when it is turned off in the preferences
        SharedPreferences prefs = MyApplication.prefs;
        // The GDPR section stays visible unless the GDPREU preference is stored as false; a
        // missing key counts as true.
        boolean hasGDPR=prefs.getBoolean("GDPREU", true);
        if(hasGDPR==false){
        rootView.findViewById(R.id.gdpr).setVisibility(View.GONE);
        }
        
        Button policy=(Button)rootView.findViewById(R.id.policy_button);
        policy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { 
                showPolicyPopup();
            }
        });
                
        // Gallery part            
        //Get Screen Width: 
        DisplayMetrics metrics =getResources().getDisplayMetrics();
        // For a screen 1080 px wide, scaleFactor is 1080/666, about 1.6216, and 500 times that
        // truncates to a height of 810 px.
        screenWidth = metrics.widthPixels;        
        // 666 x 500
        scaleFactor=((double)screenWidth/(double)666);
        int finalH=Double.valueOf(500*scaleFactor).intValue();              
        
        try {
            if(MyApplication.metroData.has("img_info")){
                imageInfo=MyApplication.metroData.getJSONArray("img_info");
            }
            // Sorting runs even when img_info is missing; in that case the previous imageInfo is
            // re-sorted.
            imageInfo=sortByPos(imageInfo);
            galleryAdapter = new GalleryAdapter(getChildFragmentManager());
            galleryPager = (ViewPager) rootView.findViewById(R.id.galleryPager);        
            galleryPager.setAdapter(galleryAdapter);
            // Enable caching
            galleryPager.setOffscreenPageLimit(3);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, finalH);            
            galleryPager.setLayoutParams(params);       
            UnderlinePageIndicator indicator = (UnderlinePageIndicator)rootView.findViewById(R.id.indicators);
            indicator.setFades(false);
            indicator.setViewPager(galleryPager);                                    
        }
        catch(JSONException jsonexc){
            jsonexc.printStackTrace();
        }           
    

    }
    
    /**
     * Can be called repeatedly. It wires the views only while initialized is false, then re-reads
     * the offline map state and gallery data. It needs the fragment's view to exist, because
     * setupViews and offlineMapLayout both depend on it.
     */
    public void refreshViews(){
        // Builds the views on the first call, and again after onStop() has cleared the flag.
        if(!initialized)
            setupViews();
        
	// hide if the offline map is already available
	offlineMapLayout.setVisibility(app.hasOfflineMap()?View.GONE:View.VISIBLE);
                
        // Gallery part
        try {
            if(MyApplication.metroData.has("img_info")){
                imageInfo=MyApplication.metroData.getJSONArray("img_info");
            }
            imageInfo=sortByPos(imageInfo);
        }
        catch(JSONException jsonexc){
            jsonexc.printStackTrace();
        }
        
        // Must come after the reload, so getCount reports the new imageInfo length to the pager.
        galleryAdapter.notifyDataSetChanged();

    }
    
	@Override
    public void onStart() {
        super.onStart();
        try {
            // Reloads the gallery data on each start, so imageInfo reflects metroData even before
            // refreshViews runs.
            if(MyApplication.metroData.has("img_info")){
                imageInfo=MyApplication.metroData.getJSONArray("img_info");
            }
            imageInfo=sortByPos(imageInfo);
        }
        catch (JSONException jsonexc){
            jsonexc.printStackTrace();
        }
	}			
	@Override
	public void onStop() {
            super.onStop();
            // Clearing the flag makes the next refreshViews attach listeners and the gallery to
            // the current view again.
            initialized=false;
	}     
   
 
    
    /**
     * Pages are created on demand by position. getCount reads the shared static imageInfo, so that
     * array's length decides how many pages exist. FragmentPagerAdapter keeps page fragments in
     * the child fragment manager, so getItem runs only for pages it does not already hold.
     */
    public class GalleryAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public GalleryAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Create the image fragment for the given page.
            return GalleryImageFragment.newInstance(position);
		    }

        @Override
        public int getCount() {
            return imageInfo.length();
        }
 

    }  
 
    public static class GalleryImageFragment extends android.support.v4.app.Fragment {

        
        public GalleryImageFragment() {
        }

        public static GalleryImageFragment newInstance(int position) {
            GalleryImageFragment fragment = new GalleryImageFragment();
            Bundle args = new Bundle();
            // This key must match the one read back in onCreateView(LayoutInflater, ViewGroup, Bundle).
            args.putInt("section_number", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_img, container, false);
            ImageView img = (ImageView) rootView.findViewById(R.id.img);
            
            // The position indexes into imageInfo after it is re-sorted below, so page n shows the
            // entry with the n-th smallest pos.
            int position = this.getArguments().getInt("section_number");
            try {
                // Reads img_info directly. If the key is missing, getJSONArray throws, the error
                // is printed, and the shared array keeps its previous content.
                imageInfo=sortByPos(MyApplication.metroData.getJSONArray("img_info"));
            }
            catch(JSONException jsonexc){
                jsonexc.printStackTrace();
            }          
            
            DisplayMetrics metrics =getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;        
            // 666 x 500
            scaleFactor=((double)screenWidth/(double)666);
            int finalH=Double.valueOf(500*scaleFactor).intValue(); 
            try {
                // If position is past the end of imageInfo, getJSONObject throws, the exception is
                // printed, and the page shows an empty image view at the scaled size.
                JSONObject jsoninfo = imageInfo.getJSONObject(position);                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, finalH);
                img.setLayoutParams(params);               
                // Picasso loads the file named by the entry's img value into the view
                // asynchronously. A missing img key throws before loading starts.
                com.squareup.picasso.Picasso.get().load("http://travelguide.example/uploads/i/i/"+jsoninfo.getString("img")).into(img);
            } 
            catch (JSONException jsonexc) {
                jsonexc.printStackTrace();
            }
            
            return rootView;
        }
    }
    
 
}
