package vlz.volzskydozor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Tests the report form against the local city service, with a fresh user registered before each
 * test. It covers a plain report and photos from the gallery, the camera and a streaming provider.
 * It also covers a picture gone before sending, re-encoding of a large photo, checks of title and
 * text, a refusal for an unknown user, and keeping the form and a running send across recreation.
 * Each send is a click followed by CityService.idle, which runs the send task and delivers its
 * result. The service writes what it keeps to files, which lastMessage and photo read back.
 */
@RunWith(RobolectricTestRunner.class)
public class SendActivityTest {
    /**
     * Plain text bytes well under a million; the tests expect the service to keep them byte for
     * byte, so photos this small go out as they are.
     */
    private static final byte[] PICTURE = "picture of a pothole".getBytes();

    private String user;

    @Before
    public void setUp() throws Exception {
        CityService.start();
        user = CityService.register();
    }

    /** The next test's first Snackbar would wait on this test's last one, which the host no longer times out. */
    @After
    public void tearDown() {
        TestViews.clear();
    }

    /**
     * Sends the place and address as extras, and setup runs the activity through create, start and
     * resume.
     */
    private ActivityController<SendActivity> start(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendActivity.class)
                .putExtra(SendActivity.KeyUserID, userId)
                .putExtra(SendActivity.KeyLatitudMsg, 48.7858)
                .putExtra(SendActivity.KeyLongitudMsg, 44.7797)
                .putExtra(SendActivity.KeyAdressMsg, "улица Мира, 1");
        return Robolectric.buildActivity(SendActivity.class, intent).setup();
    }

    private static void write(SendActivity activity, String title, String text) {
        ((EditText) activity.findViewById(R.id.editTextTitle)).setText(title);
        ((EditText) activity.findViewById(R.id.editTextMsg)).setText(text);
    }

    private static void send(SendActivity activity) throws Exception {
        // Lets the last Snackbar time out, so the one read afterwards is this send's.
        TestViews.clear();
        activity.findViewById(R.id.buttonSend).performClick();
        CityService.idle();
    }

    /** Writes a picture into a MediaStore row of the host's, as a camera does. */
    private static Uri picture(Uri uri, byte[] bytes) throws Exception {
        // Writes through the content resolver, so the same helper fills a gallery row and the
        // camera's output URI.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    /** A picture in the gallery. */
    private static Uri picture(byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        // The row gets a name and a JPEG type; its content is whatever bytes are written next.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "pothole.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        return picture(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values), bytes);
    }

    /** Picks the picture in the gallery that the activity opens. */
    private static void pick(SendActivity activity, Uri picture) {
        activity.findViewById(R.id.buttonAddFoto).performClick();
        // The add-photo button opens a chooser wrapping an ACTION_PICK intent; the result goes to
        // the chooser's request with the picture as data.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        // A picked picture shows its preview.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void sendsTheReport() throws Exception {
        SendActivity activity = start(user).get();
        write(activity, "Яма на дороге", "Глубокая яма у остановки");
        send(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject kept = CityService.lastMessage();
        // The result text has the number the service gave and the title in quotes, and says no
        // photo was sent.
        assertEquals("Замечание №" + kept.getInt("Number") + " «Яма на дороге» принято, без фото",
                shadowOf(activity).getResultIntent().getStringExtra(SendActivity.KeyResult));
        assertEquals("Яма на дороге", kept.getString("TitleProblem"));
        assertEquals("Глубокая яма у остановки", kept.getString("TextProblem"));
        assertEquals(user, kept.getString("AuthorId"));
        // Coordinates reach the service as text.
        assertEquals("48.7858", kept.getString("Latitude"));
        assertEquals("44.7797", kept.getString("Longitude"));
        assertEquals("улица Мира, 1", kept.getString("Address"));
    }

    @Test
    public void sendsAPhotoFromTheGalleryAndOneFromTheCamera() throws Exception {
        SendActivity activity = start(user).get();
        pick(activity, picture(PICTURE));
        write(activity, "Свалка", "Мусор во дворе");
        send(activity);
        JSONObject kept = CityService.lastMessage();
        assertTrue(kept.getBoolean("Photo"));
        assertArrayEquals(PICTURE, CityService.photo(kept));

        // the screen is recreated while the camera is open, as on a rotation
        byte[] shot = "shot by the camera".getBytes();
        // A new controller, so recreate can rebuild the screen that opened the camera.
        ActivityController<SendActivity> controller = start(user);
        controller.get().findViewById(R.id.buttonCamera).performClick();
        IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes into the URI the activity put in EXTRA_OUTPUT.
        picture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shot);
        activity = controller.recreate().get();
        // The camera returns no data, so the recreated screen has to find the picture from the URI
        // it kept across recreation.
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        write(activity, "Фонарь", "Не горит фонарь");
        send(activity);
        kept = CityService.lastMessage();
        assertEquals("Фонарь", kept.getString("TitleProblem"));
        assertArrayEquals(shot, CityService.photo(kept));

        // a provider that streams the picture tells no size before its end
        Uri streamed = Uri.parse("content://vlz.volzskydozor.test/pothole.jpg");
        // available() returns 0 here, so the picture is sent whole only if the activity reads to
        // the end of the stream rather than trusting that count.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(streamed,
                () -> new ByteArrayInputStream(PICTURE) {
                    @Override
                    public synchronized int available() {
                        return 0;
                    }
                });
        activity = start(user).get();
        pick(activity, streamed);
        write(activity, "Люк", "Открытый люк");
        send(activity);
        assertArrayEquals(PICTURE, CityService.photo(CityService.lastMessage()));
    }

    @Test
    public void reportsAPictureRemovedBeforeSending() throws Exception {
        // The message count before sending, to prove that a failed send keeps nothing.
        int kept = CityService.messages().size();
        SendActivity activity = start(user).get();
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/pothole.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PICTURE);
        // A FileProvider URI for a file that is deleted after picking, so opening it at send time
        // throws.
        pick(activity, FileProvider.getUriForFile(activity, "vlz.volzskydozor.fileprovider", file));
        assertTrue(file.delete());
        write(activity, "Яма", "Яма во дворе");
        send(activity);

        // The exception's text shows, the button is usable again and the screen stays open.
        assertTrue(TestViews.snackbar(activity).startsWith("java.io.FileNotFoundException"));
        assertTrue(activity.findViewById(R.id.buttonSend).isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(kept, CityService.messages().size());
    }

    @Test
    public void reencodesAPhotoAboveAMillionBytesAsJpeg() throws Exception {
        // Seeded random pixels make the same 700 by 500 image on each run; noise barely
        // compresses, so its PNG is checked to pass a million bytes.
        Bitmap noise = Bitmap.createBitmap(new Random(1).ints(700 * 500).toArray(), 700, 500, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertTrue(png.size() > 1000000);
        SendActivity activity = start(user).get();
        pick(activity, picture(png.toByteArray()));
        write(activity, "Граффити", "Надписи на стене");
        send(activity);

        byte[] sent = CityService.photo(CityService.lastMessage());
        assertTrue(sent.length < 1000000);
        // 0xFFD8 is the JPEG start-of-image marker, so the large PNG went out re-encoded as a JPEG
        // under a million bytes.
        assertEquals(0xFFD8, (sent[0] & 0xFF) << 8 | sent[1] & 0xFF);
    }

    @Test
    public void checksTitleThenTextAndShowsARefusal() throws Exception {
        int kept = CityService.messages().size();
        // An ID the service never registered, so a valid report is refused.
        SendActivity activity = start("nobody").get();
        write(activity, "", "");
        send(activity);
        // With both fields empty the title is checked first; only once there is a title is the
        // empty text reported.
        assertEquals(activity.getString(R.string.Not_Fil_Title), TestViews.snackbar(activity));
        write(activity, "Яма", "");
        send(activity);
        assertEquals(activity.getString(R.string.Not_fil_msg), TestViews.snackbar(activity));
        // Neither check reaches the service.
        assertEquals(kept, CityService.messages().size());

        write(activity, "Яма", "Яма во дворе");
        send(activity);
        // The service's refusal text is shown as it came, and the form stays open for another try.
        assertEquals("ERROR:  Пользователь не зарегистрирован", TestViews.snackbar(activity));
        assertTrue(activity.findViewById(R.id.buttonSend).isEnabled());
        assertFalse(activity.isFinishing());
        assertEquals(kept, CityService.messages().size());
    }

    @Test
    public void keepsTheReportAndTheRunningSendWhenRecreated() throws Exception {
        ActivityController<SendActivity> controller = start(user);
        SendActivity activity = controller.get();
        pick(activity, picture(PICTURE));
        write(activity, "Лужа", "Большая лужа");
        List<Runnable> running = new ArrayList<>();
        // The send is queued, not run, so recreation happens while it is still pending.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        activity.findViewById(R.id.buttonSend).performClick();

        activity = controller.recreate().get();
        assertEquals("Лужа", ((EditText) activity.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("Большая лужа", ((EditText) activity.findViewById(R.id.editTextMsg)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        // The recreated screen keeps the button off while the queued send is pending.
        assertFalse(activity.findViewById(R.id.buttonSend).isEnabled());

        // Running the queued send now must deliver its result to the recreated activity, which
        // then has RESULT_OK.
        running.forEach(Runnable::run);
        CityService.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject kept = CityService.lastMessage();
        assertEquals("Лужа", kept.getString("TitleProblem"));
        assertArrayEquals(PICTURE, CityService.photo(kept));
    }
}
