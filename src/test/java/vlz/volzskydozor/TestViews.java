package vlz.volzskydozor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

/** What the screen shows. */
final class TestViews {
    /** The text of the Snackbar on show, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Lets the Snackbar on show time out. While one shows, the host keeps the next only weakly,
     * and a garbage collection then loses it.
     */
    static void clear() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
