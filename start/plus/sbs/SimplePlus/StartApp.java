package plus.sbs.SimplePlus;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/**
 * The start: Robolectric hosts the app, the shop's server stand-in listens on a loopback port, the
 * launcher signs in with the seeded dealer account, and the home screen's entries are printed with
 * the screen each one opens. Not a test: `mvn test` leaves it out; the README's start command runs it.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        SecondActivity home = home();
        ListView entries = home.findViewById(R.id.list_home);
        System.out.println("Signed in as dealer at " + server.url() + "; home screen entries:");
        for (int i = 0; i < entries.getCount(); i++) {
            String label = String.valueOf(entries.getItemAtPosition(i));
            Intent intent = tap(home, R.id.list_home, label);
            // Starting each entry's screen checks that it resolves to a launchable activity. One
            // that fails to start throws and ends the listing.
            Activity screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            System.out.println("  " + label + " -> " + screen.getClass().getSimpleName());
        }
    }
}
