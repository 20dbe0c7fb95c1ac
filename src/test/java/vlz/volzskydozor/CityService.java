package vlz.volzskydozor;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts stubs/city_service.py once for the test JVM and points the app at it, as a phone's
 * proxy setting and user certificate would: the addresses in the code stay.
 */
final class CityService {
    static final File DATA = new File("target/city-service");

    static synchronized void start() throws Exception {
        // A system property, not a static field: each Robolectric sandbox loads this class anew
        if (System.getProperty("https.proxyPort") == null) {
            Process process = new ProcessBuilder("python3", "stubs/city_service.py", DATA.getPath())
                    .redirectError(new File("target/city-service.log"))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String port = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().split(" ")[1];
            System.setProperty("javax.net.ssl.trustStore", new File(DATA, "truststore.p12").getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", port);
        }
        // AsyncTasks run in place when executed; their results still wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Registers a user as RegisterUser does and gives the name that the service made. */
    static String register() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://registry.example/dozor/RegisterPhoneUser/").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("key=k&userName=tester&password=p".getBytes());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            return new JSONObject(in.readLine()).getString("resultText");
        }
    }

    static List<String> messages() throws Exception {
        File file = new File(DATA, "messages.jsonl");
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }

    static JSONObject lastMessage() throws Exception {
        List<String> lines = messages();
        return new JSONObject(lines.get(lines.size() - 1));
    }

    /** The photo kept for this message. */
    static byte[] photo(JSONObject message) throws Exception {
        String name = message.getString("AuthorId") + "-f-" + message.getString("ImgPath");
        return Files.readAllBytes(new File(DATA, "photos/" + name).toPath());
    }

    /** Waits for the work handed to AsyncTask.execute, which runs it in turn, then runs what the main looper holds. */
    static void idle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
