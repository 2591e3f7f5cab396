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
        // passes when the device offers each of the required services (none required: every
        // device); UUIDs compare without regard to case
        if (requiredServices == null) {
            return true;
        }
        for (String required : requiredServices) {
            boolean offered = false;
            for (String service : services) {
                offered |= service.equalsIgnoreCase(required);
            }
            if (!offered) {
                return false;
            }
        }
        return true;
    }
}
