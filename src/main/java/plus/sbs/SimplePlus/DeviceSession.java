package plus.sbs.SimplePlus;

import android.content.Context;

/** A device that has no id from its sign-in ends the session at the sign-in screen. */
public class DeviceSession {

    public DeviceSession(Context context, String userKey) {
        // The device id is saved only by a successful sign-in, so its absence means no sign-in has
        // completed on this device.
        if (context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString("KEY_deviceId", null) == null) {
            UserSession.toSignIn(context);
        }
    }
}
