// Small replacement of ittianyu's BottomNavigationViewEx (not served here): the design library's
// BottomNavigationView with its animation and shifting switches and a two-way link to a ViewPager.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether the items move sideways when the selection changes. */
    public BottomNavigationViewEx enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        return this;
    }

    /** Shifting mode labels only the selected item; without it every item is labelled. */
    public BottomNavigationViewEx enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        return this;
    }

    /** Selecting item i shows page i, and showing page i selects item i. */
    public void setupWithViewPager(final ViewPager pager) {
        // Replaces any listener set before, and a later setOnNavigationItemSelectedListener
        // unlinks the pager; the library's version keeps the app's own listener and calls it as
        // well.
        setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Menu menu = getMenu();
                for (int i = 0; i < menu.size(); i++)
                    if (menu.getItem(i) == item && pager.getCurrentItem() != i)
                        pager.setCurrentItem(i, false);
                return true;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectItemAt(position);
            }
        });
        selectItemAt(pager.getCurrentItem());
    }

    private void selectItemAt(int position) {
        if (position < getMenu().size() && getSelectedItemId() != getMenu().getItem(position).getItemId())
            setSelectedItemId(getMenu().getItem(position).getItemId());
    }
}
