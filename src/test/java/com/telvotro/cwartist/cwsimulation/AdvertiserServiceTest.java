/*
 * Drives the real AdvertiserService through ValueFragment in MainActivity under Robolectric. The
 * test plays the central through the shadow GATT server's callback and its connection calls.
 * NotifyingGattServer replaces the server shadow to keep each notified value. setUp binds the
 * service before starting the activity, waits for the fragment to bind, and answers the first
 * addService so both services exist.
 */
package com.telvotro.cwartist.cwsimulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdvertiserServiceTest.NotifyingGattServer.class)
public class AdvertiserServiceTest {

    /** Records notifications, which Robolectric's radio does not send anywhere. */
    @Implements(BluetoothGattServer.class)
    public static class NotifyingGattServer extends ShadowBluetoothGattServer {
        /**
         * Static across tests, so setUp clears it first.
         */
        static final List<byte[]> notified = new ArrayList<>();

        /**
         * Applies only on API 33 and up, where this four-argument form carries the value; each
         * call records that value and reports success.
         */
        @Implementation(minSdk = 33)
        protected int notifyCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
            notified.add(value);
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    private ServiceController<AdvertiserService> service;
    private ActivityController<MainActivity> main;
    private ValueFragment fragment;
    private BluetoothGattServer server;
    private BluetoothDevice central;

    @Before
    public void setUp() throws InterruptedException {
        NotifyingGattServer.notified.clear();
        // Registered before MainActivity starts, so the fragment's bind gets this service's
        // binder.
        service = AppHost.bindAdvertiser();
        main = AppHost.startMain(true, true, true);
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ValueFragment) {
                fragment = (ValueFragment) f;
            }
        }
        // waitUntil idles the main looper between checks until the fragment reports it is bound.
        AppHost.waitUntil(() -> fragment.binded);
        // The connection comes on the main looper after the bind.
        shadowOf(Looper.getMainLooper()).idle();
        // The test acts as the stack for this server. Without the onServiceAdded answer below,
        // only the battery service would exist and the heart rate lookups would find nothing.
        server = service.get().mGattServer;
        // The stack's answer to the first addService.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS,
                server.getService(AdvertiserService.BATTERY_SERVICE));
        // Any valid address works; the device only has to serve as a central.
        central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        return server.getService(service).getCharacteristic(uuid);
    }

    @Test
    public void seekBarSetsTheBatteryLevelThatCentralsReadAndAreNotifiedOf() {
        // Puts the central in the service's connected list, so the battery update below is
        // notified to it.
        shadowOf(server).notifyConnection(central);
        SeekBar bar = fragment.skBarPower;
        bar.setProgress(42);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        BluetoothGattCharacteristic level =
                characteristic(AdvertiserService.BATTERY_SERVICE, AdvertiserService.BATTERY_LEVEL);
        // The response to this read is the last one recorded, and it holds the stored value 42.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(central, 1, 0, level);
        List<byte[]> responses = shadowOf(server).getResponses();
        assertArrayEquals(new byte[]{42}, responses.get(responses.size() - 1));
        assertEquals(1, NotifyingGattServer.notified.size());
        assertArrayEquals(new byte[]{42}, NotifyingGattServer.notified.get(0));

        // After the disconnect, the update to 50 reaches no device, so the count stays at 1.
        shadowOf(server).notifyDisconnection(central);
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(1, NotifyingGattServer.notified.size());

        // An empty entry confirmed with Done is refused with the fragment's error toast.
        fragment.editbattery.setText("");
        fragment.editbattery.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("輸入數值錯誤", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendButtonSetsTheMeasurementAndRefusesBadValues() {
        fragment.editsp.setText("120");
        fragment.editdp.setText("80");
        fragment.editap.setText("93");
        fragment.edithr.setText("200");
        fragment.mSendBPbtn.performClick();
        BluetoothGattCharacteristic measurement = characteristic(
                AdvertiserService.HEART_RATE_SERVICE, AdvertiserService.HEART_RATE_MEASUREMENT);
        // 200 does not fit a signed byte, so it is written as (byte) 0xC8, which is -56.
        byte[] sent = {120, 80, 93, (byte) 0xC8};
        assertArrayEquals(sent, measurement.getValue());

        // 256 is out of byte range and the empty string is no number. Both give the toast and
        // leave the stored measurement as it was.
        for (String bad : new String[]{"256", ""}) {
            ShadowToast.reset();
            fragment.editsp.setText(bad);
            fragment.mSendBPbtn.performClick();
            assertEquals("輸入數值錯誤", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(sent, measurement.getValue());
        }
    }

    @Test
    public void advertisesAnswersWritesAndIsUnboundOnTheSppTab() throws InterruptedException {
        // The advertised payload must carry the service UUID.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getServiceUuids().contains(Constants.Service_UUID));

        shadowOf(server).notifyConnection(central);
        // Writes the enable-notification value with responseNeeded true. This must produce exactly
        // one response and a MESSAGE_READ that ValueFragment logs under its tag.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(central, 7,
                characteristic(AdvertiserService.BATTERY_SERVICE, AdvertiserService.BATTERY_LEVEL)
                        .getDescriptor(AdvertiserService.CLIENT_CONFIG),
                false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals(1, shadowOf(server).getResponses().size());
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("ValueFragment").stream()
                .anyMatch(log -> log.msg.startsWith("MESSAGE_READ")));

        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the SPP tab makes ValueFragment unbind from the service.
        AppHost.waitUntil(() -> !fragment.binded);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);

        // Destroying the service must close its GATT server.
        service.destroy();
        assertTrue(shadowOf(server).isClosed());
    }
}
