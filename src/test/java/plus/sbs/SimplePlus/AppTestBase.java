/*
 * Base class for Robolectric tests of the app against a local ShopServer. Before each test it
 * starts the server on a free port and writes its URL to the app's "MyPref" preferences; after
 * each test it stops the server. waitFor pumps the main looper until a condition holds, and the
 * other helpers build on it: signing in and reaching home, tapping list entries and starting the
 * screens they ask for, touching RecyclerView cells, and reading dialogs and errors. post and
 * login talk to the server directly with the app's encrypted body format, so tests can seed data
 * without the UI.
 */
package plus.sbs.SimplePlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/** Runs the app against a fresh server stand-in on a loopback port, signed in as the user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so the real address is known only through
        // server.url() once the server has started.
        server = new ShopServer(0);
        server.start();
        // commit writes synchronously, so KEY_url is in place before any activity built in the
        // test reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit().putString("KEY_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while Volley talks to the server. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline is only checked while the condition is false, so an already true
        // condition returns after a single idle.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // idle runs the main-looper tasks that network callbacks have posted. The short sleep
            // gives background threads time to produce their replies.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // This final idle flushes work posted by the step that made the condition true. Callers
        // pass () -> true to get only this flush.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent waitForStarted(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // in the array; the lambda cannot assign a local variable.
        waitFor("a screen to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    public static String waitForToast() {
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup takes the activity through its lifecycle until it is visible, so its views and
        // listeners exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public FakeActivity signInScreen(String user, String password) {
        FakeActivity signIn = Robolectric.buildActivity(FakeActivity.class).setup().get();
        type(signIn, R.id.input_user, user);
        type(signIn, R.id.input_pass, password);
        signIn.findViewById(R.id.btn_sign_in).performClick();
        return signIn;
    }

    /** Signs in with the seeded dealer account and opens the home screen it leads to. */
    public SecondActivity home() {
        // The sign-in click must start SecondActivity. Starting home with that same intent carries
        // the user key it was given.
        FakeActivity signIn = signInScreen(ShopServer.DEALER, ShopServer.DEALER_PASSWORD);
        Intent intent = waitForStarted(signIn);
        assertEquals(SecondActivity.class.getName(), intent.getComponent().getClassName());
        return start(SecondActivity.class, intent);
    }

    /** Taps the home entry with this label and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(SecondActivity home, String label, Class<T> screen) throws Exception {
        Intent intent = tap(home, R.id.list_home, label);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /**
     * Compares the label with String.valueOf of each adapter item and clicks the first match.
     * performItemClick needs a row view, so one is built from the adapter. The returned intent is
     * null if the click starts nothing. A missing label fails the test.
     */
    public static Intent tap(Activity activity, int listId, String label) {
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + label);
    }

    public static String text(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    /** The latest dialog's button: dialogs of the app are plain Dialogs or AlertDialogs. */
    public static void click(android.app.Dialog dialog, int id) {
        // Clicks the view by id, then only flushes the main looper.
        dialog.findViewById(id).performClick();
        waitFor("the click to settle", () -> true);
    }

    /** Fills the PIN of the shared PIN/NID/sender dialog and confirms it. */
    public static void confirmPin(String pin) {
        android.app.Dialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_pinRequired)).setText(pin);
        click(dialog, R.id.btn_confirm);
    }

    public static android.app.Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    public static android.app.AlertDialog latestAlert() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
    }

    /** Taps the cell of a list that shows this text, as a finger would. */
    public static void tapCell(android.support.v7.widget.RecyclerView list, String label) {
        // Cells have no size or position until the list is laid out, so tapping earlier would
        // miss.
        waitFor("the list to be laid out", () -> list.getHeight() > 0);
        View cell = find(list, label);
        android.graphics.Rect rect = new android.graphics.Rect(0, 0, cell.getWidth(), cell.getHeight());
        list.offsetDescendantRectToMyCoords(cell, rect);
        // The cell's rectangle is moved into the list's coordinates. Its centre, less the list's
        // scrollY, is where the touch lands.
        float x = rect.centerX(), y = rect.centerY() - list.getScrollY();
        long now = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart count as a tap rather than a drag.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the tap to settle", () -> true);
    }

    /**
     * Depth-first in child order. Returns the first TextView whose whole text equals the label, or
     * null.
     */
    static View find(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The error a TextInputLayout shows under its field, or null. */
    public static String errorOf(Activity activity, int layoutId) {
        return errorOf(activity.getWindow().getDecorView(), layoutId);
    }

    public static String errorOf(View root, int layoutId) {
        android.view.ViewGroup layout = root.findViewById(layoutId);
        // The error text is taken to be the layout's last child. It counts only when that child is
        // not the EditText and is visible; otherwise the result is null.
        View last = layout.getChildAt(layout.getChildCount() - 1);
        return last instanceof android.widget.EditText || last.getVisibility() != View.VISIBLE ? null : ((TextView) last).getText().toString();
    }

    /** Posts to the server stand-in as the app does: form fields and an encrypted "{K=v, ...}" text. */
    public org.json.JSONObject post(String path, String userKey, java.util.Map<String, String> data) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        http.setDoOutput(true);
        // The map is copied into a HashMap so KEY_DATA uses HashMap's "{K=v, ...}" toString, in
        // HashMap's order. It is then encrypted and encoded into the form body.
        String body = "KEY_USERKEY=" + userKey + "&KEY_DEVICE=test&KEY_DATA="
                + CipherUtil.encode(new CipherUtil().encrypt(new java.util.HashMap<>(data).toString()));
        http.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String reply = new String(http.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // The reply body is decrypted as a whole and parsed as a JSON object.
        return new org.json.JSONObject(new String(new CipherUtil().decrypt(reply), java.nio.charset.StandardCharsets.UTF_8));
    }

    public String login(String user, String password) throws Exception {
        // Login sends an empty user key and returns the "key" field of the reply for later posts.
        return post("/login", "", java.util.Map.of("KEY_USERNAME", user, "KEY_PASSWORD", password)).getString("key");
    }
}
