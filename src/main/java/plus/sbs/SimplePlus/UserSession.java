package plus.sbs.SimplePlus;

import android.content.Context;
import android.content.Intent;

/** A screen opened without the signed-in user's key ends the session at the sign-in screen. */
public class UserSession {

    public UserSession(Context context, String userKey) {
        // A null or empty key opens FakeActivity in a cleared task, so Back cannot return here.
        if (userKey == null || userKey.isEmpty()) {
            toSignIn(context);
        }
    }

    static void toSignIn(Context context) {
        Intent intent = new Intent(context, FakeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
