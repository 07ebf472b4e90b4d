/*
 * Base of the Robolectric tests. Each test gets a fresh MockWebServer acting as an https proxy,
 * the application object, and helpers that drive screens as a user does and then idle the main
 * looper, where the app's callbacks and broadcasts run. Network answers are set per test in
 * answers before the request is made. Network calls finish on other threads, so tests wait for
 * their effect with await or settle. Rows are stored straight through DatabaseManager, bypassing
 * the screens.
 */
package zensator.com.kcrdateforecaster;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import zensator.com.kcrdateforecaster.model.Notification;
import zensator.com.kcrdateforecaster.sql.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup: the app as the manifest starts it, and a local server on 127.0.0.1 set as the
 * JVM's https proxy: it opens each CONNECT tunnel, speaks TLS with the stand-in key that the build
 * makes and the test JVM trusts (pom.xml), and answers each request whose URL holds a key of
 * {@link #answers}. {@link #requests} holds the requests that came through the tunnels.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A new server for each test instance; stopServer shuts it down after each test.
     */
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, MockResponse> answers = new LinkedHashMap<>();
    /**
     * Filled from the server's threads while the test thread reads it, hence the copy-on-write
     * list.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected Application app;
    /** The year after this one, so that stored appointments lie ahead. */
    protected static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

    @Before
    public void startServer() throws Exception {
        System.setProperty("http.keepAlive", "false");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // This answers the proxy handshake: an empty 200 lets the client start TLS through
                // the tunnel. CONNECT is not added to requests, though server.takeRequest still
                // returns it.
                if (request.getMethod().equals("CONNECT")) {
                    return new MockResponse();
                }
                requests.add(request);
                for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                    // Paths are matched by substring in insertion order, and the first hit wins.
                    // If "/notifications" were put before "/notifications/key1", a DELETE to
                    // "/notifications/key1" would get the first answer. Unmatched paths get 404
                    // with "{}".
                    if (request.getPath().contains(answer.getKey())) {
                        return answer.getValue();
                    }
                }
                return json(404, "{}");
            }

            @Override
            public MockResponse peek() {
                // MockWebServer reads this for the socket policy of the response about to go out.
                // UPGRADE_TO_SSL_AT_END makes it start TLS after the CONNECT answer, which turns
                // the plain exchange into a TLS tunnel.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        KeyStore key = KeyStore.getInstance("PKCS12");
        // The trust store given to the test JVM also holds the server's private key, so the same
        // file serves as key material here. It must be a PKCS12 file with this store password.
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            key.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), true);
        // Port 0 lets the system pick a free port, so the proxy properties can only be set after
        // start, once getPort is known.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // The application the manifest names, fresh for each test.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Any status code goes through as given, e.g. json(404, "{}") for a mail deletion that fails.
     */
    protected static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the screen that {@code from} asked for with its own intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> activity) {
        // Fails unless the last screen that from started is of the expected class. It then starts
        // that screen with the very intent from used, extras included.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return start(activity, intent);
    }

    /**
     * Stores a 10:30 row on 15 January of NEXT_YEAR, with key "key1", doctor "Who", comment
     * "fasting" and an empty date. It returns the stored object with its new id, or null if the
     * insert fails.
     */
    protected static Notification stored(boolean alert, boolean mail) {
        Notification n = new Notification("me@example.com", "trial 7", NEXT_YEAR, 0, 15, 10, 30, "key1", "Who",
                "fasting", alert, mail, "");
        return DatabaseManager.getInstance().addNotification(n, RuntimeEnvironment.getApplication());
    }

    protected static List<Notification> rows() {
        return DatabaseManager.getInstance().getAllNotifications();
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Waits ten seconds at most. The condition is checked before each idle, so a condition
        // that is already true returns at once without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for answers that may still arrive. */
    protected static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        // Reuses await with a condition that turns true after 1.5 s, so the looper keeps running
        // in the meantime.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Clicks the view that shows this text, as a user would. */
    protected static void click(Activity activity, int text) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(text));
        // A click on a hidden or disabled view fails the test instead of being silently dropped.
        assertTrue(view != null && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped and the search is depth first, so the first visible match in
        // layout order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Title and message of the dialog on screen, or null. */
    protected static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Joined as "title: message", e.g. "Delete appointment: Are you sure?".
        return ((TextView) dialog.findViewById(R.id.title)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.message)).getText();
    }

    protected static void clickDialog(int button) {
        // Expects a dialog to exist; button is a view id inside it, such as R.id.btn_p.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns a picker of AppointmentDateActivity as a user's scroll does. */
    protected static void pick(NumberPicker.OnValueChangeListener activity, int id, int value) {
        NumberPicker picker = (NumberPicker) ((Activity) activity).findViewById(id);
        int old = picker.getValue();
        // setValue alone does not call the value listener, so the listener is called by hand with
        // the old and new values.
        picker.setValue(value);
        activity.onValueChange(picker, old, value);
    }
}
