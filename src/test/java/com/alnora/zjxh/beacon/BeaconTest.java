/*
 * Checks the beacon path against installed stub packages. The first test covers when the LE scan
 * callback is registered, the second that known beacons are narrated, and the third how
 * advertisements are stored in FloatWindowService.mLeDevices. The scan helper delivers a built
 * advertisement to the registered callback, so each test starts the guide before scanning.
 */
package com.alnora.zjxh.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alnora.zjxh.MyApp;
import com.alnora.zjxh.TestSupport;
import com.alnora.zjxh.floatwindow.FloatWindowService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** The Bluetooth LE scan that FloatWindowService.startBeacon registers, and the beacon tour. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String UUID_TEXT = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";

    @Before
    public void setUp() throws Exception {
        // Clears statics left by an earlier test in the same process, such as the beacon list and
        // the service flags.
        TestSupport.reset();
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor. */
    private static byte[] record(int minor) {
        UUID uuid = UUID.fromString(UUID_TEXT);
        // 9 prefix bytes, 16 for the UUID, 2 for the major and 2 for the minor, plus 1 trailing
        // byte, make 30 and fill the buffer exactly. The values are big-endian, ByteBuffer's
        // default, and the major is always 10001.
        return ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 10001).putShort((short) minor).put((byte) -59).array();
    }

    private static void scan(String address, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("beacon " + address);
        // Hands the record to the app's scan callback, as if the device had just been seen at this
        // signal strength.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, record);
    }

    @Test
    public void guideScansOnlyWhenTheDownloadedDataUseBeacons() throws Exception {
        // With only the type-0 package installed, starting the guide registers no LE callback.
        TestSupport.install("hangzhou.json", 1, 0);
        TestSupport.startGuide();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // reset does not run between the two starts, so the first package stays installed when the
        // type-2 package is added and the guide is started again.
        TestSupport.install("lingyin.json", 2, 2);
        TestSupport.startGuide();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void knownBeaconsAreNarratedStrongestFirst() throws Exception {
        TestSupport.install("lingyin.json", 2, 2);
        TestSupport.startGuide();
        // The scans run inside the wait condition, so the beacons keep advertising on every looper
        // step until three lines have been spoken.
        TestSupport.waitFor("both spots, the beacons advertising all along", () -> {
            scan("00:00:00:00:00:01", -70, record(1));
            scan("00:00:00:00:00:02", -60, record(2));
            return TestSupport.spoken().size() >= 3;
        });
        // The first line is the area title, then one line per spot, the spot of the stronger
        // beacon (-60) expected before that of the weaker one (-70).
        assertEquals(Arrays.asList("Lingyin Temple", "The Hall of the Heavenly Kings greets every visitor.",
                "Feilai Peak, the peak that flew here."), TestSupport.spoken());
    }

    @Test
    public void beaconsAreParsedRefreshedFilteredAndDroppedWhenUnseen() throws Exception {
        TestSupport.install("lingyin.json", 2, 2);
        TestSupport.startGuide();
        // A reading of -90 is stored in the device list, but it is expected to be too weak for the
        // play list.
        scan("00:00:00:00:00:01", -90, record(1));
        iBeaconClass.iBeacon beacon = FloatWindowService.mLeDevices.get(0);
        assertEquals(UUID_TEXT, beacon.getProximityUuid());
        assertEquals(1, beacon.getMinor());
        assertTrue("below rssi_min", MyApp.getInstance().getPointPlayList_beacon(FloatWindowService.mLeDevices).isEmpty());

        // A repeat from the same address updates the stored beacon in place, so the list keeps one
        // entry and the earlier reference now reads -50.
        scan("00:00:00:00:00:01", -50, record(1));
        assertEquals(1, FloatWindowService.mLeDevices.size());
        assertEquals(-50, beacon.getRssi());
        // Neither the beacon with minor 9 nor the record cut to 20 bytes, which ends inside the
        // UUID, is expected to add an entry.
        scan("00:00:00:00:00:03", -50, record(9));
        scan("00:00:00:00:00:04", -50, Arrays.copyOf(record(2), 20));
        assertEquals(1, FloatWindowService.mLeDevices.size());

        // With no further scans, the service is expected to drop the beacon once it goes unseen;
        // waitFor advances the looper until that happens or fails after 20 s.
        TestSupport.waitFor("the unseen beacon to drop", () -> FloatWindowService.mLeDevices.isEmpty());
    }
}
