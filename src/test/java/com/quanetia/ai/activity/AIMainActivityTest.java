/*
 * Tests the home activity's expandable menu, its toolbar button, the token fetched when it starts
 * and the handling of its permission results. Each test starts a face server on a fresh port and
 * clears AIConstant.token so the fetch at start can be seen. tearDown drops any reader connection
 * that BluetoothManager holds statically and stops the server. tap lays the menu out at a fixed
 * size so its row views exist, then clicks a row by flat position, falling back to the list's
 * item-click path when the row has no click handler of its own.
 */
package com.quanetia.ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;
import com.quanetia.host.Host;
import com.quanetia.stubs.FaceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The home screen, its menu, the token at start and the permission request. */
@RunWith(ZkTestRunner.class)
public class AIMainActivityTest {

    /**
     * Returned by startFaceServer and needed again to stop the same server.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = Host.startFaceServer(RuntimeEnvironment.getApplication());
        // Cleared so the home screen's fetch at start is the only way the token becomes non-null.
        AIConstant.token = null;
    }

    @After
    public void tearDown() {
        // A reader connected during a test would otherwise stay connected for the next one.
        BluetoothManager.disconnectDevice();
        FaceServer.stop(port);
    }

    /** Taps the menu row at flat position: a group toggles, a child or the last group opens. */
    private static void tap(ExpandableListView menu, int position) {
        // Without measure and layout the list creates no row views and getChildAt returns null.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 1600);
        // getChildAt counts from the first visible row, so the flat position is shifted by
        // getFirstVisiblePosition.
        View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
        // performClick returns false when the row has no listener; the list's performItemClick
        // then handles group toggling and child opening.
        if (!row.performClick()) {
            menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        }
    }

    private static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeGetsATokenAndItsMenuOpensOneGroupAtATimeAndEachScreen() throws Exception {
        AIMainActivity activity = Robolectric.buildActivity(AIMainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> AIConstant.token != null, 5000));
        ExpandableListView menu = activity.findViewById(R.id.elv_main);
        assertEquals(5, menu.getExpandableListAdapter().getGroupCount());

        // After group 0 expands, flat rows 1 to 3 are its three children and row 4 is group 1.
        tap(menu, 0);
        assertTrue(menu.isGroupExpanded(0));
        tap(menu, 4);                                   // the fingerprint group, below face's three
        assertFalse(menu.isGroupExpanded(0));
        assertTrue(menu.isGroupExpanded(1));
        tap(menu, 3);                                   // its second child
        assertEquals(AIFingerprintRecognitionActivity.class.getName(), opened(activity));

        // With group 1 open showing two children at rows 2 and 3, rows 4 to 6 are groups 2 to 4,
        // so row 6 is the last group.
        tap(menu, 6);                                   // witness, with no reader connected
        assertEquals(AIBluetoothDeviceActivity.class.getName(), opened(activity));
        // Opening the last group also collapsed group 1, so all five groups are rows 0 to 4 again.
        assertFalse(menu.isGroupExpanded(1));
        BluetoothDevice reader = Host.plugReader("00:11:22:33:44:55", "ID reader", true);
        assertTrue(BluetoothManager.connectDevice(reader));
        // Row 4 is now the last group, and with a reader connected it opens card recognition
        // instead of device selection.
        tap(menu, 4);
        assertEquals(AIIDCardRecognizeActivity.class.getName(), opened(activity));

        activity.findViewById(R.id.lly_toolbar_right).performClick();
        assertEquals(AISettingActivity.class.getName(), opened(activity));

        // the last group's row recycled for the first group takes no tap of its own: it expands
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        assertFalse(adapter.getGroupView(0, false, adapter.getGroupView(4, false, null, menu), menu).performClick());
    }

    @Test
    public void aDeniedStorageOrCameraPermissionIsToldButLocationIsNot() {
        AIMainActivity activity = Robolectric.buildActivity(AIMainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request covers exactly four permissions, in a fixed order that the result arrays
        // below follow.
        assertEquals(4, request.requestedPermissions.length);
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

        // Denials at indexes 2 and 3 only give no toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, granted, denied, denied});
        assertNull(ShadowToast.getLatestToast());
        // A denial at index 1 gives the permission toast even with indexes 2 and 3 granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, denied, granted, granted});
        assertEquals(activity.getString(R.string.str_permission_start), ShadowToast.getTextOfLatestToast());
    }
}
