// Extends Robolectric's ShadowVpnService for the TUN stand-in (ShadowVpnServiceBuilder), for tests and
// the start command only. Robolectric answers VpnService.protect(Socket) with true but leaves
// protect(int) to the framework, whose native call does nothing there and returns false; the native
// transport stand-in protects its sockets by descriptor, so protect(int) answers true as well.
// Register it together with ShadowVpnServiceBuilder; prepare() and setPrepareResult() are inherited.
package stubs.robolectric;

import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }
}
