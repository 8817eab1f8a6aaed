/*
 * Holds Bluetooth LE sightings of iBeacons. setBeaconByData takes the name, address, signal and
 * time from the scan, and reads UUID, major and minor from the raw record when the frame is found.
 * setBeaconDevice refreshes a known beacon from a newer sighting. The spot field links the beacon
 * to the tour item it marks.
 */
package com.alnora.zjxh.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class iBeaconClass {

    /** A beacon seen by the Bluetooth LE scan. */
    public static class iBeacon {
        private String name = "";
        private String bluetoothAddress = "";
        private String proximityUuid = "";
        private int major;
        private int minor;
        private int rssi;
        /**
         * Time of the last sighting, in milliseconds.
         */
        public long timeStamp;
        private iBeaconSpot iBeaconSpot;

        /**
         * Reads the iBeacon frame of a scan record: Apple's company id 0x004C, type 0x02, length
         * 0x15, then the UUID, major and minor; a record without it leaves the UUID empty.
         */
        public void setBeaconByData(BluetoothDevice device, int rssi, byte[] scanRecord) {
            name = device.getName() == null ? "" : device.getName();
            bluetoothAddress = device.getAddress();
            this.rssi = rssi;
            timeStamp = System.currentTimeMillis();
            // The bound keeps all 24 bytes from i in range: 4 header bytes, a 16-byte UUID, and 2
            // bytes each for major and minor. A 30-byte record tries i up to 6.
            for (int i = 0; scanRecord != null && i + 24 <= scanRecord.length; i++) {
                if ((scanRecord[i] & 0xff) == 0x4c && scanRecord[i + 1] == 0x00
                        && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
                    StringBuilder hex = new StringBuilder();
                    for (int j = 0; j < 16; j++) {
                        // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 digit groups.
                        if (j == 4 || j == 6 || j == 8 || j == 10) {
                            hex.append('-');
                        }
                        hex.append(String.format(Locale.US, "%02X", scanRecord[i + 4 + j] & 0xff));
                    }
                    proximityUuid = hex.toString();
                    // Big-endian 16-bit values; the masks stop sign extension, so bytes 0x80 0x01
                    // give 32769, not a negative number.
                    major = (scanRecord[i + 20] & 0xff) << 8 | (scanRecord[i + 21] & 0xff);
                    minor = (scanRecord[i + 22] & 0xff) << 8 | (scanRecord[i + 23] & 0xff);
                    return;
                }
            }
        }

        /** Takes the signal and time of a newer sighting of this beacon. */
        public void setBeaconDevice(iBeacon newer) {
            // Name, address and identifiers are kept; only the signal and time change.
            rssi = newer.rssi;
            timeStamp = newer.timeStamp;
        }

        public String getName() {
            return name;
        }

        public String getBluetoothAddress() {
            return bluetoothAddress;
        }

        public String getProximityUuid() {
            return proximityUuid;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getRssi() {
            return rssi;
        }

        public iBeaconSpot getiBeaconSpot() {
            return iBeaconSpot;
        }

        public void setiBeaconSpot(iBeaconSpot iBeaconSpot) {
            this.iBeaconSpot = iBeaconSpot;
        }

        public String getPrintInfo() {
            return name + " " + bluetoothAddress + " " + proximityUuid + " " + major + " " + minor + " rssi=" + rssi;
        }
    }
}
