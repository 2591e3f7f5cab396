/*
 * STAND-IN part of the radio: Robolectric shadows createRfcommSocketToServiceRecord but not the
 * insecure variant that BluetoothClassicTransmission calls. This shadow gives that call a socket of
 * its own and hands it to the stand-in device at the address (StandInDevice.rfcommSocket).
 */
package ch.zalvorio.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInDevice.rfcommSocket(device.getAddress(), socket);
        return socket;
    }
}
