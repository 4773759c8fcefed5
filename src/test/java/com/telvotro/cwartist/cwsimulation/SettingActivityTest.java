/*
 * Robolectric tests that press SettingActivity's OK button and check how it reacts to the service
 * check boxes. With none ticked it shows a toast and starts nothing. With some ticked it starts
 * MainActivity, passing one boolean per box plus a tab count. Each test builds its own activity
 * with setupActivity, which runs it through create, start and resume before any click.
 */
package com.telvotro.cwartist.cwsimulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void okWithNothingCheckedShowsToastAndOpensNothing() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        // Checks the state after setup: the default Bluetooth adapter reports enabled, and the
        // first permission last requested is storage read access.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("android.permission.READ_EXTERNAL_STORAGE",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Empties the started-activity queue so the null check below reflects only the click, not
        // anything queued during setup.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.btn_ok).performClick();

        assertEquals("請選擇一項Service", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void okOpensMainActivityWithTheChoice() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        ((CheckBox) activity.findViewById(R.id.chk_battery)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chk_spp)).setChecked(true);
        activity.findViewById(R.id.btn_ok).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        // Battery and SPP are ticked and heart rate is not, giving two tabs, one per ticked box,
        // which the single-box step below confirms.
        assertEquals(2, extras.getInt("tabCount"));
        assertTrue(extras.getBoolean("bl_battery"));
        // getBoolean also returns false for a missing key, so this passes whether bl_hr is false
        // or absent.
        assertEquals(false, extras.getBoolean("bl_hr"));
        assertTrue(extras.getBoolean("bl_spp"));

        // SPP alone is one tab.
        ((CheckBox) activity.findViewById(R.id.chk_battery)).setChecked(false);
        // The first intent was already taken off the queue above, so the next read returns the one
        // from this second click.
        activity.findViewById(R.id.btn_ok).performClick();
        // A default of 0 makes a missing tabCount fail instead of passing.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("tabCount", 0));
    }
}
