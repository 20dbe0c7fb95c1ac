package vlz.volzskydozor;

import android.app.Activity;
import android.widget.TextView;

/** What the screen shows. */
final class TestViews {
    /** The text of the Snackbar on show, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
