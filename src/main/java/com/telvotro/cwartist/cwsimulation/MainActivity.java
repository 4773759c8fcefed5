/*
 * Shows one or two tabs of service fragments, chosen by the tab count and service flags that
 * SettingActivity put in the launching intent. onCreate reads those extras before building the
 * pager, since the adapter's getItem, getCount and getPageTitle all read the same fields. The tab
 * strip is tied to the pager both ways: selecting a tab moves the pager, and a page swipe moves
 * the tab. tabName is shared state written by getPageTitle and by tab selection, and getMyData
 * hands it to other code.
 */
package com.telvotro.cwartist.cwsimulation;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

/**
 * Shows the services chosen in SettingActivity as tabs.
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 2;
    String tag;
    private Toolbar toolbar;
    String title;
    Drawable myDrawable;

    private TabLayout tabs;
    private ViewPager pager;

    private Button btn_setting;

    int tabCount;
    boolean bl_battery;
    boolean bl_hr;
    boolean bl_spp;

    String tabName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Extras must be present; getExtras returns null for an intent with none, and the reads
        // below would then fail.
        Bundle extras = getIntent().getExtras();
        tabCount = extras.getInt("tabCount");
        bl_battery = extras.getBoolean("bl_battery");
        bl_hr = extras.getBoolean("bl_hr");
        bl_spp = extras.getBoolean("bl_spp");

        toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        btn_setting = findViewById(R.id.btn_setting);
        btn_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SettingActivity starts this screen without finishing itself, so finishing here
                // goes back to the checkbox screen.
                finish();
            }
        });

        pager = findViewById(R.id.pager);
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

        tabs = findViewById(R.id.tabs);
        // Runs after the adapter is set, so the tabs take their titles from getPageTitle.
        tabs.setupWithViewPager(pager);

        initListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 is ValueFragment when battery or heart rate is on, with both flags passed as
         * arguments, and position 1 is SPPFragment. With both off, only SPP was chosen, so every
         * position gives SPPFragment and tabCount is then 1. Example: battery and SPP checked
         * gives tabCount 2, with tab 0 as ValueFragment and tab 1 as SPPFragment.
         */
        @Override
        public Fragment getItem(int position) {
            Log.d("MAIN", " Fragment getItem ");
            Fragment frag = null;
            if (bl_battery == false && bl_hr == false) {
                frag = new SPPFragment();
            } else {
                switch (position) {
                    case 0:
                        frag = new ValueFragment();
                        Bundle data = new Bundle();
                        data.putBoolean("bl_battery", bl_battery);
                        data.putBoolean("bl_hr", bl_hr);
                        frag.setArguments(data);
                        break;
                    case 1:
                        frag = new SPPFragment();
                        break;
                }
            }
            return frag;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        /**
         * Titles follow the same order as getItem. Only position 0 also writes tabName, so
         * getMyData has the first tab's title before any tab is selected.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Log.d("MAIN", "getPageTitle");
            String title = " ";
            if (bl_battery == true && bl_hr == true) {
                switch (position) {
                    case 0:
                        title = "Multi Service";
                        tabName = "Multi Service";
                        break;
                    case 1:
                        title = "SPP Service";
                        break;
                }
            } else if (bl_battery == true) {
                switch (position) {
                    case 0:
                        title = "Battery Service";
                        tabName = "Battery Service";
                        break;
                    case 1:
                        title = "SPP Service";
                        break;
                }
            } else if (bl_hr == true) {
                switch (position) {
                    case 0:
                        title = "Heart Rate Service";
                        tabName = "Heart Rate Service";
                        break;
                    case 1:
                        title = "SPP Service";
                        break;
                }
            } else {
                title = "SPP Service";
                tabName = "SPP Service";
            }
            return title;
        }
    }

    /**
     * Returns null until getPageTitle or a tab selection has set tabName.
     */
    public String getMyData() {
        return tabName;
    }

    /**
     * Called last in onCreate, since it needs both tabs and pager to be found.
     */
    public void initListener() {
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                Log.v("MAIN", "onTabSelected" + tab.getPosition());
                Log.v("MAIN", (String) tab.getText());
                if (tab.getText() != null) {
                    // Keeps the selected tab's title for getMyData; the cast holds because
                    // getPageTitle returns a String.
                    tabName = (String) tab.getText();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Lets a swipe of the pager move the tab selection to match.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
    }

}
