/*
 * Checks how MainActivity builds its tabs from the SettingActivity choices, how the selected tab
 * is reported, and that the battery bar works before the service is bound.
 */
package com.telvotro.cwartist.cwsimulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void allServicesGiveMultiAndSppTabs() {
        // The Multi Service tab binds AdvertiserService, so the binder is registered before the
        // activity starts.
        AppHost.bindAdvertiser();
        controller = AppHost.startMain(true, true, true);
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        assertEquals(2, tabs.getTabCount());
        assertEquals("Multi Service", tabs.getTabAt(0).getText());
        assertEquals("SPP Service", tabs.getTabAt(1).getText());
        // getMyData follows the selected tab's title.
        assertEquals("Multi Service", activity.getMyData());

        tabs.getTabAt(1).select();
        assertEquals("SPP Service", activity.getMyData());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // The settings button finishes MainActivity.
        activity.findViewById(R.id.btn_setting).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sppAloneIsOneSppTab() {
        // SPP alone gives a single tab, and its fragment is an SPPFragment.
        controller = AppHost.startMain(false, false, true);
        MainActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        assertEquals(1, tabs.getTabCount());
        assertEquals("SPP Service", tabs.getTabAt(0).getText());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SPPFragment);
    }

    @Test
    public void batteryBarBeforeTheServiceIsBoundDoesNotCrash() {
        // Moves the bar right after setup without waiting for the bind, and expects the edit box
        // to mirror the bar.
        AppHost.bindAdvertiser();
        controller = AppHost.startMain(true, false, false);
        ValueFragment value = (ValueFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        SeekBar bar = value.skBarPower;
        bar.setProgress(42);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("42", value.editbattery.getText().toString());
    }
}
