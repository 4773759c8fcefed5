package com.telvotro.cwartist.cwsimulation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The host's part in the tests: starting activities and binding services as the phone would. */
final class AppHost {
    private AppHost() {
    }

    /** Ticks SettingActivity's boxes, presses OK and starts the MainActivity that it asks for. */
    static ActivityController<MainActivity> startMain(boolean battery, boolean hr, boolean spp) {
        // Goes through SettingActivity the way a user would, so MainActivity gets the same extras
        // as on a phone.
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        ((CheckBox) setting.findViewById(R.id.chk_battery)).setChecked(battery);
        ((CheckBox) setting.findViewById(R.id.chk_hr)).setChecked(hr);
        ((CheckBox) setting.findViewById(R.id.chk_spp)).setChecked(spp);
        setting.findViewById(R.id.btn_ok).performClick();
        // The intent is captured rather than launched, because Robolectric does not start
        // activities by itself.
        Intent intent = shadowOf(setting).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Creates the real AdvertiserService and hands its binder to whoever binds it. */
    static ServiceController<AdvertiserService> bindAdvertiser() {
        ServiceController<AdvertiserService> controller =
                Robolectric.buildService(AdvertiserService.class).create();
        // Robolectric does not create services on bind. This registers the binder so bindService
        // delivers it through the main looper.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AdvertiserService.class),
                controller.get().onBind(null));
        return controller;
    }

    /** Runs the main looper until done holds, for up to five seconds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give five seconds. Background threads post to the main looper, so it
        // is idled every round.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if done still does not hold after the five seconds.
        assertTrue(done.getAsBoolean());
    }
}
