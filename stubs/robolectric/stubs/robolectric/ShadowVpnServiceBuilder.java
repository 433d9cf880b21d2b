// Stands in for the device's TUN interface under Robolectric, which has no shadow for
// VpnService.Builder: establish() there reaches the system's VPN manager and returns nothing usable.
// For tests and the start command only.
//
// establish() hands out a real descriptor for the native tunnel stand-in to read: a named pipe
// opened through ParcelFileDescriptor.open, the one kind of descriptor Robolectric's
// ShadowParcelFileDescriptor backs for real (ParcelFileDescriptor.createSocketPair gives fd -1
// there, and a JDK socket cannot be wrapped so that getFd() works). The test's end of it is
// lastPeer: bytes written into lastPeer are what the stand-in reads from the service's descriptor.
// Both ends are opened read-write, so neither blocks the other while opening.
//
// As on a device, establish() returns null while the app is not prepared (VpnService.prepare gives an
// Intent; a test grants consent with ShadowVpnService.setPrepareResult(null)). The application lists
// are kept here because the real methods look packages up through a package manager Robolectric does
// not provide; unknown packages still throw NameNotFoundException.
//
// ParcelFileDescriptor.getFd() reads FileDescriptor.fd by reflection in Robolectric, so the JVM
// needs --add-opens java.base/java.io=ALL-UNNAMED.
package stubs.robolectric;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The test's end of the descriptor the last establish() returned; null before any. */
    public static volatile ParcelFileDescriptor lastPeer;

    @RealObject private VpnService.Builder realBuilder;
    private List<String> allowedApplications;
    private List<String> disallowedApplications;

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (disallowedApplications != null) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        verifyApplication(packageName);
        if (allowedApplications == null) allowedApplications = new ArrayList<>();
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (allowedApplications != null) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        verifyApplication(packageName);
        if (disallowedApplications == null) disallowedApplications = new ArrayList<>();
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        try {
            File pipe = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile(),
                    "tun-" + UUID.randomUUID());
            Process mkfifo = new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start();
            if (mkfifo.waitFor() != 0) throw new IOException("mkfifo failed for " + pipe);
            ParcelFileDescriptor device = ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE);
            ParcelFileDescriptor previous = lastPeer;
            lastPeer = ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_READ_WRITE);
            if (previous != null) previous.close();
            return device;
        } catch (IOException e) {
            throw new IllegalStateException("TUN stand-in could not be created", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Resetter
    public static void reset() {
        ParcelFileDescriptor peer = lastPeer;
        lastPeer = null;
        if (peer != null) {
            try {
                peer.close();
            } catch (IOException ignored) {
                // Already closed by the test.
            }
        }
    }

    private static void verifyApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }
}
