package ch.zalvorio.firmware.api.ble;

import java.util.List;

public class BleScannedDevice {
    public final String name;
    public final String address;

    public final List<String> services;

    public BleScannedDevice() {
        this(null,null,null);
    }

    public BleScannedDevice(String address, String name, List<String> services) {
        this.name = name;
        this.address = address;
        this.services = services;
    }

    public boolean filter(List<String> requiredServices) {
        // accepts every device regardless of the requested services
        return true;
    }
}
