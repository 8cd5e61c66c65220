/*
 * Replaces VpnService.Builder's platform calls under Robolectric. The address, route and DNS
 * methods record nothing and return the real builder, so chained calls keep working. establish
 * opens a file in the app's cache directory as the tun descriptor.
 */
package com.calletro.ocvpnaio;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of VpnService.Builder, which Robolectric can't run: it takes the addresses and
 * routes as given and hands out a tun, here a file standing in for the device.
 */
@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    /**
     * Robolectric fills this with the builder being shadowed, and returning it keeps the builder's
     * fluent chain intact.
     */
    @RealObject VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Every call opens the same tun0 file in the cache directory. MODE_CREATE makes the file
        // on first use, and read-write mode lets the caller both read and write through the
        // descriptor.
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
