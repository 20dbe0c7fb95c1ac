/*
 * Robolectric tests that start UserInfoActivity with a name and a password as intent extras, then
 * read the text its views display. Each test builds the activity through start and reads the views
 * through text.
 */
package vlz.volzskydozor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    private UserInfoActivity start(String name, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra(UserInfoActivity.NAME_USER, name)
                .putExtra(UserInfoActivity.PSSW_USER, password);
        // setup() takes the activity through create, start and resume, so its views are filled
        // before a test reads them.
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    private static String text(UserInfoActivity activity, int id) {
        // The id must name a TextView in the activity's layout, or the cast or getText call
        // throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameAndPassword() {
        UserInfoActivity activity = start("userName1", "secret");
        assertEquals("Пользователь: userName1", text(activity, R.id.textViewInfoUserName));
        assertEquals("Пароль: secret", text(activity, R.id.textViewInfoUserPassword));
    }

    @Test
    public void withoutNameShowsNotRegistered() {
        // Both extras are put as null, so the activity receives no name or password.
        UserInfoActivity activity = start(null, null);
        assertEquals("", text(activity, R.id.textViewInfoUserName));
        assertEquals(activity.getString(R.string.donconnected), text(activity, R.id.textViewInfoOpis));
    }
}
