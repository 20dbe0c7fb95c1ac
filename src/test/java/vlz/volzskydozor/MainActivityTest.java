/*
 * Tests the main screen end to end under Robolectric against the local city service that
 * CityService starts. It covers registering, showing the stored name and password, a failed
 * registration that stores nothing, and a full report from map to sent message. The activities a
 * click starts are not run by the host, so next builds each from the last started intent. back
 * feeds a finished activity's result into MainActivity.onActivityResult. The StreetGeocoder shadow
 * gives the map a street without a network.
 */
package vlz.volzskydozor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapYanActivityTest.StreetGeocoder.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        CityService.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The next test's first Snackbar would wait on this test's last one, which the host no longer times out. */
    @After
    public void tearDown() {
        TestViews.clear();
    }

    /** Registers, with the button off while RegisterUser runs. */
    private String register() throws Exception {
        List<Runnable> running = new ArrayList<>();
        // Queued rather than run, so the click returns with RegisterUser still pending and the
        // disabled button can be checked. The run-in-place executor is then put back before the
        // queued work runs.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        main.findViewById(R.id.buttonRegister).performClick();
        assertFalse(main.findViewById(R.id.buttonRegister).isEnabled());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        running.forEach(Runnable::run);
        // Delivers ReadRegister's call, which waits on the main looper, so the button is back on
        // afterwards.
        CityService.idle();
        assertTrue(main.findViewById(R.id.buttonRegister).isEnabled());
        // Null when the registration failed, as nothing was stored then.
        return main.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).getString(MainActivity.KeyName, null);
    }

    /** Starts the activity that the last one asked for, as the host does. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        TestViews.clear();
        // Peeks rather than takes, and the intent is passed on so its extras reach the new
        // activity.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void back(Activity from, Activity finished) throws Exception {
        TestViews.clear();
        // Matches the finished activity's intent to the request that started it, so
        // onActivityResult sees the right request code with its result code and data.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        CityService.idle();
    }

    @Test
    public void registersAndShowsTheUsersData() throws Exception {
        String name = register();
        // The local service makes names with this prefix.
        assertTrue(name.startsWith("userName"));
        assertEquals(main.getString(R.string.registered, name), TestViews.snackbar(main));

        main.findViewById(R.id.buttonMyData).performClick();
        UserInfoActivity info = next(main, UserInfoActivity.class);
        assertEquals("Пользователь: " + name, ((TextView) info.findViewById(R.id.textViewInfoUserName)).getText().toString());
        String password = main.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).getString(MainActivity.KeyPassword, "");
        assertFalse(password.isEmpty());
        assertEquals("Пароль: " + password, ((TextView) info.findViewById(R.id.textViewInfoUserPassword)).getText().toString());
    }

    @Test
    public void withNoServerShowsTheErrorAndKeepsNothing() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Binding port 0 gets a free port; once it is closed, a proxy there refuses connections,
        // so RegisterUser gets no answer from the service.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            assertNull(register());
        } finally {
            // Restored because CityService.start sets the proxy port only once per JVM, and later
            // tests must reach the service again.
            System.setProperty("https.proxyPort", port);
        }
        // The connection error is not JSON, so ReadRegister shows it as it came.
        assertTrue(TestViews.snackbar(main).startsWith("-1 : "));

        main.findViewById(R.id.buttonMyData).performClick();
        UserInfoActivity info = next(main, UserInfoActivity.class);
        // With nothing stored, the data screen gets a null name and password and shows this text.
        assertEquals(main.getString(R.string.donconnected), ((TextView) info.findViewById(R.id.textViewInfoOpis)).getText().toString());
    }

    @Test
    public void sendsANewProblemFromTheMap() throws Exception {
        String name = register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.7858);
        here.setLongitude(44.7797);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The map starts on this GPS fix, so buttonNext hands it back unchanged.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        main.findViewById(R.id.buttonNewProblem).performClick();
        MapYanActivity map = next(main, MapYanActivity.class);
        map.findViewById(R.id.buttonNext).performClick();
        back(main, map);

        SendActivity send = next(main, SendActivity.class);
        ((EditText) send.findViewById(R.id.editTextTitle)).setText("Яма");
        ((EditText) send.findViewById(R.id.editTextMsg)).setText("Яма на перекрёстке");
        send.findViewById(R.id.buttonSend).performClick();
        CityService.idle();
        back(main, send);

        JSONObject kept = CityService.lastMessage();
        assertEquals(name, kept.getString("AuthorId"));
        assertEquals("48.7858", kept.getString("Latitude"));
        assertEquals("44.7797", kept.getString("Longitude"));
        // StreetGeocoder names the street from the latitude times 10000, rounded: 48.7858 gives
        // 487858.
        assertEquals("улица 487858, 1", kept.getString("Address"));
        // The Snackbar shows SendActivity's own result text, passed back through onActivityResult.
        assertEquals(shadowOf(send).getResultIntent().getStringExtra(SendActivity.KeyResult), TestViews.snackbar(main));
    }
}
