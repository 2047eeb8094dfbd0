/*
 * Builds a sliding route panel: a RelativeLayout whose height is dragged by touch or animated, and
 * which holds two pagers with one page per entry in MyApplication.routes. init must run before any
 * other method, because it sets the pagers, the adapters, collapsedHeight and the static app and
 * sharedView fields that RouteFragment later reads while building its rows. DiagramFragment pages
 * show a short summary of one route. RouteFragment pages show that route's stations, totals, an ad
 * banner, a favourite toggle and buttons that post EventBus messages. A page chosen by swiping is
 * stored in MyApplication.lastIndex and announced later as a "routePage.<n>" message, while height
 * changes run through ValueAnimator with HeightEvaluator on this view.
 */
package com.dordafen.metro;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dordafen.metro.hongkong.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view's height is the panel state. collapse() sets it to 0, expand() and resetAndExpand() set
 * it to collapsedHeight, and releasing a drag sets it to collapsedHeight plus contentFrame's
 * height.
 */
public class SlideDownView extends RelativeLayout{

    /**
     * pager holds the DiagramFragment pages and bpager the RouteFragment pages. Both are found in
     * init and use the same position for the same route.
     */
    private MyPager pager,bpager;
    private DiagramPagerAdapter mDiagramPagerAdapter;
    private RoutePagerAdapter mRoutePagerAdapter;
    /**
     * Holds 75 dp converted to pixels in init. It is the target of expand() and the base target
     * when a drag is released.
     */
    private float collapsedHeight;
    private View handleView;
    /**
     * setCurrentPage raises this flag while it moves both pagers, so the page listeners ignore the
     * selections it causes and post nothing.
     */
    public boolean syncing=false;
    /**
     * Static and assigned in init. RouteFragment calls it for station titles and subtitles, so it
     * must be set before any route page is created.
     */
    private static MyApplication app;
    FrameLayout contentFrame ;
    private android.support.v4.app.Fragment parent;
    /**
     * Holds the last panel that ran init. RouteFragment sizes every row to this view's current
     * width, so the rows get the width measured when the page is created.
     */
    static View sharedView;
    public SlideDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both adapters return POSITION_NONE, so this call rebuilds every page from the current routes
     * list.
     */
    void resetPages(){
        mDiagramPagerAdapter.notifyDataSetChanged();
        mRoutePagerAdapter.notifyDataSetChanged();

    }
    /**
     * Each pager moves only if it is not already on page i. The flag stays set for the whole call,
     * so onPageSelected callbacks fired by these moves return early and leave lastIndex unchanged.
     */
    public void setCurrentPage(int i,boolean animate){
        syncing=true;
        if (bpager.getCurrentItem()!=i) {
            bpager.setCurrentItem(i, animate);
        }
        if (pager.getCurrentItem()!=i) {
            pager.setCurrentItem(i, animate);
        }
        syncing=false;
    }
    /**
     * Wires the panel after inflation. contentFrame supplies the extra height added when a drag is
     * released, parent's child fragment manager owns the fragments of both pagers, and ismap goes
     * to every RouteFragment to choose its map or scheme button.
     */
    public void init(FrameLayout contentFrame, android.support.v4.app.Fragment parent, final boolean ismap) {
        sharedView=this;
        handleView=findViewById(R.id.handle);
        this.contentFrame = contentFrame;
        this.parent=parent;
        app =(MyApplication)getContext().getApplicationContext();
        mRoutePagerAdapter=new RoutePagerAdapter(parent.getChildFragmentManager(),ismap);
        bpager = (MyPager) findViewById(R.id.bigpager);
        bpager.setAdapter(mRoutePagerAdapter);

        // At screen density 2 this gives 150 px.
        collapsedHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                75, getResources().getDisplayMetrics());

        // Handles swipe selections on the route pager.
        bpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(final int position) {
                if(syncing)
                    return;
                // Only a real change of page is announced. Swiping to the page already stored in
                // lastIndex posts nothing.
                if(MyApplication.lastIndex!=position) {
                    MyApplication.lastIndex = position;
                    // The message is posted 300 ms later on the thread that created this Handler,
                    // using the position captured at selection time.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage." + position));
                        }
                    }, 300);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Gives the diagram of every attached page the scroll offset measured from the current
        // page. With width 1080, current item 1 and x 1350, each DiagramView gets 270.
        bpager.setCustomScrollChangeListener(new MyPager.OnCustomScrollChangeListener() {
            @Override
            public void onScrolled(View view, int x, int y, int oldX, int oldY) {
                // Every attached child must contain a DiagramView with id diagram, because the
                // cast runs on each one.
                for(int i=0;i<bpager.getChildCount();i++)
                    ((DiagramView)bpager.getChildAt(i).findViewById(R.id.diagram)).setScrolledBy(x-bpager.getCurrentItem()*bpager.getWidth());
            }
        });
        mDiagramPagerAdapter=new DiagramPagerAdapter(parent.getChildFragmentManager());
        pager = (MyPager) findViewById(R.id.pager);
        pager.setAdapter(mDiagramPagerAdapter);
        // Shares MyApplication.lastIndex with bpager's listener. If one pager has already
        // announced page 2, selecting page 2 on the other posts nothing.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(final int position) {
                if(syncing)
                    return;
                if(MyApplication.lastIndex!=position) {
                    MyApplication.lastIndex = position;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new MessageEvent("routePage." + position));
                        }
                    }, 300);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        pager.setCustomScrollChangeListener(new MyPager.OnCustomScrollChangeListener() {
            @Override
            public void onScrolled(View view, int x, int y, int oldX, int oldY) {
                Log.d("tsx", "onScrollChange: "+x);
                for(int i=0;i<pager.getChildCount();i++)
                    ((DiagramView)pager.getChildAt(i).findViewById(R.id.diagram)).setScrolledBy(x-pager.getCurrentItem()*pager.getWidth());
            }
        });

        // For each touch sequence on the diagram pager, this listener decides once whether the
        // finger drags the panel height or swipes pages.
        pager.setOnTouchListener(new OnTouchListener() {
            // dy and dx hold the raw position at touch down, and py holds the raw Y of the
            // previous event.
            float dy=0;
            float dx=0;
            float py=0;
            float dxRaw=0;
            boolean firstSide=false;
            // Each down event replaces this with 20 dp in pixels, which is 40 px at density 2.
            float threshold=100;
            // 0 = undecided, 1 = vertical drag of the panel, 2 = horizontal paging
            int gesture=0;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Horizontal distance from the down point, computed for every action.
                float aX= e.getRawX()-dx;
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dy = e.getRawY();
                        py = e.getRawY();
                        dx = e.getRawX();
                        dxRaw = e.getRawX();
                        // The height at touch down is the base to which vertical movement is
                        // added.
                        initialHeight = getHeight();
                        gesture=0;
                        threshold=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                20, getResources().getDisplayMetrics());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float aYTemp=e.getRawY()-dy;
                        // The gesture is decided once. If both axes pass the threshold on the same
                        // move, the horizontal test runs second and wins.
                        if(gesture==0) {
                            if(Math.abs(aYTemp)>threshold)
                                gesture=1;
                            if(Math.abs(aX)>threshold)
                                gesture=2;
                        }
                        // The panel follows the finger. Starting at 450 px and moving 60 px up
                        // gives 390 px.
                        if(gesture==1) {
                                ViewGroup.LayoutParams params = getLayoutParams();
                                params.height = (int) (initialHeight + aYTemp);
                                setLayoutParams(params);
                                // True when this event lies lower on screen than the previous one.
                                firstSide = e.getRawY() > py;
                        }
                        // Updated on every move, so firstSide always compares two consecutive
                        // events.
                        py=e.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A tap or a vertical drag snaps the panel to collapsedHeight plus contentFrame's
                        // height. For example, 150 px plus 300 px gives 450. A horizontal swipe
                        // leaves the height unchanged.
                        if(gesture==1 || gesture==0) {
                            int fromHeight = getHeight();
                            int toHeight = (int) (collapsedHeight + contentFrame.getHeight());
                            // OvershootInterpolator with tension 1 lets the height pass the target
                            // slightly before it settles. "slidedown" is posted when the animation
                            // starts, not when it ends.
                            ValueAnimator a = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this), fromHeight, toHeight);
                            a.setDuration(500);
                            a.setInterpolator(new OvershootInterpolator(1));
                            a.start();
                            EventBus.getDefault().post(new MessageEvent("slidedown"));
                        }
                        gesture=0;
                        break;


                }
                // Only vertical drags are consumed, so taps and horizontal swipes reach the pager.
                // The release event returns false because gesture was just reset.
                return gesture==1;
            }
        });
    }
    /**
     * Moves both pagers to the first route only when lastIndex is above 0; at 0 or -1 nothing
     * happens. syncing is not raised, so a listener that sees page 0 sets lastIndex to 0 and posts
     * routePage.0 after 300 ms.
     */
    public void resetSelection(){
        if(MyApplication.lastIndex>0){
            try {
                pager.setCurrentItem(0);
                bpager.setCurrentItem(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Rebuilds the pages from routes, then shrinks the panel to 0 over 300 ms at constant speed.
     */
    void collapse(){
        mDiagramPagerAdapter.notifyDataSetChanged();
        mRoutePagerAdapter.notifyDataSetChanged();
        int fromHeight=getHeight(); int toHeight=0;
        ValueAnimator a = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this),fromHeight,toHeight);
        a.setDuration(300);
        a.setInterpolator(new LinearInterpolator());
        a.start();
    }
    void expand(){
        // Animates to collapsedHeight alone, without contentFrame's height, unlike the release of a drag.
        int fromHeight=getHeight(); int toHeight=(int)collapsedHeight ;
        ValueAnimator a = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this),fromHeight,toHeight);
        a.setDuration(500);
        a.setInterpolator(new OvershootInterpolator(1));
        a.start();
    }

    /**
     * Rebuilds the pages and returns both pagers to the first route before the 300 ms height
     * animation. The page listeners run with syncing off, so this can post routePage.0.
     */
    void resetAndExpand(){
        mDiagramPagerAdapter.notifyDataSetChanged();
        mRoutePagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(0);
        bpager.setCurrentItem(0);
        int fromHeight=getHeight(); int toHeight=(int)collapsedHeight ;
        ValueAnimator a = ValueAnimator.ofObject(new HeightEvaluator(SlideDownView.this),fromHeight,toHeight);
        a.setDuration(300);
        a.setInterpolator(new OvershootInterpolator(1));
        a.start();
    }
    /**
     * Set at touch down by the pager's touch listener, which is the only code that uses it.
     */
    float initialHeight ;

    /**
     * Static, so it keeps no reference to the panel. Pages read the shared routes list when they
     * are created.
     */
    private static class DiagramPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public DiagramPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: always recreate the pages
            return POSITION_NONE;
        }
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return DiagramFragment.newInstance(position);
        }
        @Override
        public int getCount() {
            // The page count follows routes, so each position n maps to routes.get(n).
            int sz = MyApplication.routes.size();
            return sz<0?0:sz;
        }

    }
    /**
     * Pages over routes the same way as DiagramPagerAdapter, but builds RouteFragment pages and
     * passes ismap to each one.
     */
    private static class RoutePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        boolean ismap;
        public RoutePagerAdapter(android.support.v4.app.FragmentManager fm,boolean ismap) {
            super(fm);
            this.ismap=ismap;
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: always recreate the pages
            return POSITION_NONE;
        }
        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return RouteFragment.newInstance(position,ismap);
        }

        @Override
        public int getCount() {
            int sz = MyApplication.routes.size();
            return sz<1?0:sz;
        }

    }

    /**
     * Summary page for the route at its position. It hands the index to its DiagramView and fills
     * in the distance, time and price.
     */
    public static class DiagramFragment extends android.support.v4.app.Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        public DiagramFragment() {
        }
        /**
         * The index is stored in the arguments Bundle, which the FragmentManager keeps when it
         * re-creates the fragment.
         */
        public static DiagramFragment newInstance(int sectionNumber) {
            DiagramFragment fragment = new DiagramFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final int n=getArguments().getInt(ARG_SECTION_NUMBER);
            View v = inflater.inflate(R.layout.fragment_diagram, container, false);
            DiagramView dv = (DiagramView) v.findViewById(R.id.diagram);
            dv.setPosition(n);
            TextView vDist = (TextView) v.findViewById(R.id.vDist);
            TextView vTime = (TextView) v.findViewById(R.id.vTime);
            TextView vPrice = (TextView) v.findViewById(R.id.vPrice);
            // Fields are filled only when index n still exists in routes. Otherwise the page
            // shows the layout defaults.
            if(MyApplication.routes.size()>=n+1) {
                try {
                    // Uses one decimal in the default locale, so 12.34 becomes "12.3 km".
                    vDist.setText(String.format("%.1f km", MyApplication.routes.get(n).distanceKm));
                    vTime.setText(MyApplication.routes.get(n).time);
                    vPrice.setText(MyApplication.routes.get(n).price);
                } catch (Exception e) {
                    // A failure is logged together with the index and the routes list, and the
                    // page may be left partly filled.
                    Log.d("a", "onCreateView: "+n);
                    Log.d("a", MyApplication.routes.toString());
                    e.printStackTrace();
                }
            }
            ImageView i=(ImageView)v.findViewById(R.id.slideIcon);
            // The slide icon animation starts on every creation, including the rebuilds caused by
            // POSITION_NONE.
            Animation animslide_down= AnimationUtils.loadAnimation(getContext(), R.anim.slidedown);
            i.startAnimation(animslide_down);
            return v;
        }
    }
    /**
     * Detail page for the route at its position, with the header stations, every step, the totals
     * and the action buttons.
     */
    public static class RouteFragment extends android.support.v4.app.Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static final String ARG_MAPSCHEME = "ismap";
        public RouteFragment() {
        }
        /**
         * Set in onCreateView and used by the event handler to scroll back to the top.
         */
        MyScrollView scrollview;
        public static RouteFragment newInstance(int sectionNumber,boolean ismap) {
            RouteFragment fragment = new RouteFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean(ARG_MAPSCHEME, ismap);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final int n=getArguments().getInt(ARG_SECTION_NUMBER);
            final boolean ismap=getArguments().getBoolean(ARG_MAPSCHEME);
            View v = inflater.inflate(R.layout.fragment_route, container, false);
            // This bundle, with npa set to "1", is attached only in the GDPR branch below.
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");

            AdRequest adRequest;
            // GDPR value 999 requests non-personalized ads
            if(MyApplication.prefs.getInt("GDPR",1)==999) {
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();
            }else{
                // Any other stored value, including the default 1, builds a request with no
                // extras.
                adRequest = new AdRequest.Builder()
                        .build();
            }
                // A new banner is created and loaded for every page view. It uses bannerId when
                // that is non-empty and a fixed unit id otherwise.
                AdView mAdView = new AdView(getActivity());
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId(MyApplication.bannerId!=null && MyApplication.bannerId.length()>0? MyApplication.bannerId:"ca-app-pub-0000000000000000/0000000000");
                LinearLayout gr = (LinearLayout) v.findViewById(R.id.greklam);
            gr.addView(mAdView);

                mAdView.loadAd(adRequest);


            // The outer try catches any exception while the page is built. A failure stops the
            // filling at that point, but the inflated view is still returned.
            try {
                final DiagramView dv = (DiagramView) v.findViewById(R.id.diagram);
                dv.setPosition(n);
                // Row heights in dp: 40 for the header station rows, 28 for the label rows and 45
                // for the route steps. At density 2 these are 80, 56 and 90 px.
                int defRouteItemHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        40, getResources().getDisplayMetrics());
                int timeItemHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        28, getResources().getDisplayMetrics());
                try {
                    RouteView rd;
                    LinearLayout rr = (LinearLayout)v.findViewById(R.id.shortRoute);

                    // The header has four rows in order: Departure label, start station from
                    // fromStationJson, Destination label, end station from toStationJson. A missing
                    // line_color in either JSON stops the rows after it.
                    rd = new RouteView(v.getContext(), 1,getString(R.string.Departure),"", "888888");
                    // Every row takes sharedView's current width, so a panel that has not been
                    // laid out yet gives rows of width 0.
                    rd.setLayoutParams(new RelativeLayout.LayoutParams(sharedView.getWidth(), timeItemHeight));
                    rr.addView(rd);

                    rd = new RouteView(v.getContext(),1, app.getTitle(MyApplication.fromStationJson, "station_name"), app.getSubtitle(MyApplication.fromStationJson, "station_name"), MyApplication.fromStationJson.getString("line_color"));
                    rd.setLayoutParams(new RelativeLayout.LayoutParams(sharedView.getWidth(), defRouteItemHeight));
                    rr.addView(rd);
                    rd = new RouteView(v.getContext(),1,getString(R.string.Destination),"", "888888");
                    rd.setLayoutParams(new RelativeLayout.LayoutParams(sharedView.getWidth(), timeItemHeight));
                    rr.addView(rd);
                    rd = new RouteView(v.getContext(),1, app.getTitle(MyApplication.toStationJson, "station_name"), app.getSubtitle(MyApplication.toStationJson, "station_name"), MyApplication.toStationJson.getString("line_color"));
                    rd.setLayoutParams(new RelativeLayout.LayoutParams(sharedView.getWidth(), defRouteItemHeight));
                    rr.addView(rd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final LinearLayout route = (LinearLayout) v.findViewById(R.id.route);
                // Four buttons, b0 to b3, are looked up by id name. With one route all four are
                // hidden, with three routes b3 is hidden, and the visible button for this page is
                // disabled.
                for (int i=0;i<4;i++) {
                    Button b = (Button) v.findViewById(getResources().getIdentifier("b" + i, "id", getContext().getPackageName()));if(MyApplication.routes.size()==1 || i>MyApplication.routes.size()-1) b.setVisibility(GONE);else{b.setVisibility(VISIBLE);}
                    if(b.getVisibility()==VISIBLE)
                    if(i==n)b.setEnabled(false);else{b.setEnabled(true);}
                    b.setTag(""+i);b.setOnClickListener(new OnClickListener() {
                        // The tag carries the index. A tap posts routePage.<p> at once, without
                        // the swipe listeners' delay, and only when p differs from lastIndex.
                        @Override public void onClick(View v) { int p=Integer.parseInt((String) v.getTag());  if(MyApplication.lastIndex!=p){ MyApplication.lastIndex=p;
                                 EventBus.getDefault().post(new MessageEvent("routePage."+p));
                        } } });
                }

                int routeItemHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        45, getResources().getDisplayMetrics());
                // Colour of the previous step, passed to transfer rows. It is empty for the first
                // step.
                String lastColor = "";
                if(MyApplication.routes.size()>=n+1) {
                    if (MyApplication.routes.get(n).route != null)
                        for (int i = 0; i < MyApplication.routes.get(n).route.size(); i++) {
                            final JSONObject step = MyApplication.routes.get(n).route.get(i);

                            // Junction style is 3 for the first step, 4 for middle steps and 2 for
                            // the last. A route with one step gets 2.
                            int leftJunction = i == 0 ? 3 : 4;
                            try {
                                if (i == MyApplication.routes.get(n).route.size() - 1) leftJunction = 2;
                                RouteView rd;
                                // A step without station_id becomes a type 5 transfer row. It
                                // includes line_name when present and takes transfer_time as its
                                // walking time.
                                if (!step.has("station_id")) {
                                    // transfer step
                                    if (step.has("line_name"))
                                        rd = new RouteView(v.getContext(), 5, app.getTitle(step, "station_name"), app.getSubtitle(step, "station_name"), step.getString("line_color"), step.getString("line_name"), lastColor);
                                    else
                                        rd = new RouteView(v.getContext(), 5, app.getTitle(step, "station_name"), app.getSubtitle(step, "station_name"), step.getString("line_color"), "", lastColor);

                                    if(step.has("transfer_time"))
                                    rd.walkingTime=step.getString("transfer_time");
                                } else {
                                    rd = new RouteView(v.getContext(), leftJunction,  app.getTitle(step, "station_name"),  app.getSubtitle(step, "station_name"), step.getString("line_color"));
                                }
                                rd.setLayoutParams(new RelativeLayout.LayoutParams(sharedView.getWidth(), routeItemHeight));
                                route.addView(rd);
                                // Updated only after the row is added, so a step that throws
                                // JSONException leaves the previous colour for the next transfer
                                // row.
                                lastColor = step.getString("line_color");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                }
                // Totals are set only when index n exists in routes. Otherwise the layout's own
                // text stays.
                TextView tv=(TextView)v.findViewById(R.id.km);
                if(MyApplication.routes.size()>=n+1)
                tv.setText(String.format("%.1f km", MyApplication.routes.get(n).distanceKm));
                tv=(TextView)v.findViewById(R.id.time);
                if(MyApplication.routes.size()>=n+1)
                tv.setText(MyApplication.routes.get(n).time);
                tv=(TextView)v.findViewById(R.id.price);
                if(MyApplication.routes.size()>=n+1)
                tv.setText(MyApplication.routes.get(n).price);
                ImageView priceArrow=(ImageView)v.findViewById(R.id.pricearr);
                Animation animslide_right= AnimationUtils.loadAnimation(getContext(), R.anim.slideright);
                priceArrow.startAnimation(animslide_right);
                LinearLayout pricebtn=(LinearLayout) v.findViewById(R.id.pricebtn);
                // Opens a store listing through a market intent, and falls back to a web page when
                // no activity handles that intent.
                pricebtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.currencyconverter")));} catch (ActivityNotFoundException anfe) {startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.currencyconverter")));}
                    }
                });
                final Button favbut=(Button)v.findViewById(R.id.showFav); favbut.setText(R.string.favorites);
                // The key combines the start id, the end id and the page index. With start "A", end "B" and n 2 it
                // is "A-B-2", so each route option is stored as a separate favourite.
                final String key=String.format("%s-%s-%d",MyApplication.fromStationId, MyApplication.toStationId ,n);
                // The tint shows whether this key is already saved, with one fixed colour for
                // saved and another for not saved.
                android.support.v4.view.ViewCompat.setBackgroundTintList(favbut, ColorStateList.valueOf(MyApplication.favoritesJson.has(key)?-3155748:-13682089));
                favbut.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap toggles the entry: it removes an existing key or stores
                        // routes.get(n) as JSON. Then the whole favourites object is written to
                        // prefs under "favs" with a synchronous commit.
                        boolean favedBefore=MyApplication.favoritesJson.has(key);
                        try {
                            if(favedBefore)
                                MyApplication.favoritesJson.remove(key);
                            else
                                MyApplication.favoritesJson.put(key,MyApplication.routes.get(n).toJson());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } boolean favedAfter=MyApplication.favoritesJson.has(key);
                        // favedAfter is read after the change, so if put throws, the tint still
                        // matches what is stored.
                        MyApplication.prefsEditor.putString("favs", MyApplication.favoritesJson.toString());
                        MyApplication.prefsEditor.commit();
                        android.support.v4.view.ViewCompat.setBackgroundTintList(favbut, ColorStateList.valueOf(favedAfter?-3155748:-13682089));
                    }
                });
                Button cancel=(Button)v.findViewById(R.id.cancel);
                // Posts resetRoute, clears both station ids and sets lastIndex to -1, then posts
                // cancelRoute. A lastIndex of -1 makes the next selection of any page count as a
                // change.
                cancel.setOnClickListener(new OnClickListener() { @Override public void onClick(View v)
                { EventBus.getDefault().post(new MessageEvent("resetRoute"));
                    MyApplication.fromStationId = "";
                    MyApplication.toStationId = "";
                    MyApplication.lastIndex = -1;
                    EventBus.getDefault().post(new MessageEvent("cancelRoute"));
                }
                });

                // The label and the message name the other view. In map mode the button shows the
                // scheme label and posts showScheme.
                Button showMap=(Button)v.findViewById(R.id.showMap);  showMap.setText(ismap?R.string.scheme:R.string.map);
                showMap.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new MessageEvent(ismap?"showScheme":"showMap"));
                    }
                });

                scrollview = (MyScrollView) v.findViewById(R.id.scrl);
                // A vertical overscroll above 10 px posts closeHandle, and every started
                // RouteFragment handles it by scrolling to the top.
                scrollview.setOnOverScrolledListener(new MyScrollView.OnOverScrolledListener() {
                    @Override
                    public void onOverScrolled(ScrollView scrollView, int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                        if (scrollY > 10)
                            EventBus.getDefault().post(new MessageEvent("closeHandle"));
                    }
                });
                // Starts each newly built page at the top.
                scrollview.smoothScrollTo(0, 0);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return v;
        }
        @Override
        public void onStart() {
            super.onStart();
            // Registration here is paired with unregistration in onStop(), so only started fragments
            // receive events.
            EventBus.getDefault().register(this);
            Log.d("vvvv", "onStart: ");
        }

        @Override
        public void onStop() {
            super.onStop();
            EventBus.getDefault().unregister(this);
        }
        /**
         * Delivered on the main thread while this fragment is between onStart and onStop. Both
         * routeComplited and closeHandle bring the scroll back to the top.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(MessageEvent event){
            if(event.message.equals("routeComplited"))
                scrollview.smoothScrollTo(0, 0);
            if(event.message.equals("closeHandle")) {
                scrollview.smoothScrollTo(0, 0);
                // The scroll to the top is repeated after 300 ms. It is skipped when getActivity() returns
                // null by then.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    scrollview.smoothScrollTo(0, 0);
                                }
                            });
                    }
                }, 300);
            }
        }
    }

}
