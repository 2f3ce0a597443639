/*
 * Stand-in: the service binding as Android makes it. Robolectric calls onServiceDisconnected when an
 * app unbinds; Android calls it only when the service's process dies, never on unbindService.
 * Not app code. Registered in robolectric.properties.
 */
package standin;

import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        // the connection just ends: no callback
    }
}
