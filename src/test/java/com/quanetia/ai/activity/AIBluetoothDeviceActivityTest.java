/*
 * Tests the reader selection screen against Bluetooth devices created through Host.
 * Host.plugReader registers a remote device, and Host.found and Host.pair drive discovery and
 * bonding. Robolectric's default adapter supplies the already bonded devices. The screen's list is
 * checked through Host.texts, polled with Host.waitFor. BluetoothManager keeps static connection
 * state, mCurrentDevice and mIDCardReader, which tests read directly. tearDown disconnects it so
 * one test's connection does not carry into the next. The DeviceSystemClock shadow is installed
 * for every test here.
 */
package com.quanetia.ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;
import com.quanetia.host.DeviceSystemClock;
import com.quanetia.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Reader selection lists the devices, pairs and connects the tapped reader, opens the ID card screen. */
@RunWith(ZkTestRunner.class)
@Config(shadows = DeviceSystemClock.class)
public class AIBluetoothDeviceActivityTest {

    @After
    public void tearDown() {
        // BluetoothManager is static, so a connection left open would still be there in the next
        // test.
        BluetoothManager.disconnectDevice();
    }

    @Test
    public void aTapPairsAndConnectsTheReaderThatDiscoveryFinds() throws Exception {
        // Created with false, this reader has to go through Host.found and Host.pair below. The
        // other test passes true and needs neither step.
        BluetoothDevice reader = Host.plugReader("20:16:03:15:00:02", "ID reader", false);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("20:16:03:15:00:03");
        shadowOf(phone).setName("Phone");
        // The phone is the only bonded device, so it is listed as soon as the screen starts,
        // before discovery finds anything.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
        AIBluetoothDeviceActivity activity = Robolectric.buildActivity(AIBluetoothDeviceActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> Host.texts(activity).contains("Phone"), 1000));

        // Discovery reports the reader after the screen is up, so it is appended after the phone.
        assertTrue(Host.found(reader));
        assertTrue(Host.waitFor(() -> Host.texts(activity).contains("ID reader"), 1000));
        RecyclerView devices = activity.findViewById(R.id.bluetooth_rv_device);
        // Index 1 assumes the phone took the first row and the discovered reader the second.
        devices.getChildAt(1).performClick();
        // The bonding message shows while the tap waits for pairing, before Host.pair completes
        // it.
        assertTrue(Host.waitFor(() -> Host.texts(activity).contains(activity.getString(R.string.str_bluetooth_bonding)), 2000));
        assertTrue(Host.pair(reader));

        // Finishing is the signal that connecting is done. It is given up to 5000 to happen.
        assertTrue(Host.waitFor(activity::isFinishing, 5000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIIDCardRecognizeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BluetoothManager.checkConnect());
        assertEquals(reader, BluetoothManager.mCurrentDevice);
    }

    @Test
    public void pickingAnotherReaderClosesTheConnectedOneAndConnectsIt() throws Exception {
        BluetoothDevice first = Host.plugReader("20:16:03:15:00:04", "Reader A", true);
        // Connected directly, so the screen opens with a reader already connected.
        assertTrue(BluetoothManager.connectDevice(first));
        BluetoothDevice second = Host.plugReader("20:16:03:15:00:05", "Reader B", true);
        AIBluetoothDeviceActivity activity = Robolectric.buildActivity(AIBluetoothDeviceActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> Host.texts(activity).contains("Reader B"), 1000));
        RecyclerView devices = activity.findViewById(R.id.bluetooth_rv_device);
        // The row is found by its name rather than by index, so the test does not depend on the
        // order of the two readers.
        for (int i = 0; i < devices.getChildCount(); i++) {
            TextView name = devices.getChildAt(i).findViewById(R.id.bluetoothdevice_tv_name);
            if ("Reader B".contentEquals(name.getText())) {
                devices.getChildAt(i).performClick();
            }
        }

        assertTrue(Host.waitFor(activity::isFinishing, 5000));
        // The current device is now the second reader, not the one connected before the screen
        // opened.
        assertEquals(second, BluetoothManager.mCurrentDevice);
        assertTrue(BluetoothManager.checkConnect());
        // A non-empty SAM ID shows the new reader object answers requests.
        assertFalse(BluetoothManager.mIDCardReader.sdtSAMID().isEmpty());
    }
}
