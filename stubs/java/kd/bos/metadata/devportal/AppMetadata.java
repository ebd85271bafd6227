// Stand-in for the host platform's app metadata: its function groups.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetadata {
    private final List<AppFunctionPacketElement> appFunctionPackets;

    public AppMetadata(List<AppFunctionPacketElement> appFunctionPackets) {
        this.appFunctionPackets = appFunctionPackets;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }
}
