/*
 * Shows a user name and password passed as intent extras under NAME_USER and PSSW_USER, each after
 * a label string; when the name extra is absent, both fields are cleared and a fixed status
 * message appears instead.
 */
package vlz.volzskydozor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UserInfoActivity  extends AppCompatActivity
{
    public static final String NAME_USER = "info_name_user";
    public static final String PSSW_USER = "info_pass_user";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        TextView UV = findViewById(R.id.textViewInfoUserName);
        TextView PV = findViewById(R.id.textViewInfoUserPassword);
        TextView Opis = findViewById(R.id.textViewInfoOpis);

        Intent intn = getIntent();
        // With no intent or no extras, nothing is set, so all three views keep their layout text.
        if (intn != null)
        {
            Bundle b = intn.getExtras();
            if (b != null)
            {
                // The cast throws ClassCastException if a non-String value is stored under this
                // key.
                String str = (String) b.get(NAME_USER);
                if (str != null)
                {
                    UV.setText(getString(R.string.textusername) + " " + str);
                    str = (String) b.get(PSSW_USER);
                    PV.setText(getString(R.string.textuserpassw) + " " + str);
                }
                else
                {
                    UV.setText("");
                    PV.setText("");
                    Opis.setText(R.string.donconnected);
                }
            }
        }
    }
}
