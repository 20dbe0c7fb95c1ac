/*
 * Runs the app's main screen, which registers the phone, starts a new report and opens the user's
 * data. A register click makes a random password and hands it to a RegisterUser task. ReadRegister
 * takes the service's JSON answer and, on success, stores the returned name with that password in
 * private preferences. A new report is two steps chained through onActivityResult: the map picks a
 * place, then SendActivity gets that place and the stored name, and its result text is shown in a
 * Snackbar. The data screen reads the same preferences.
 */
package vlz.volzskydozor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Главная активность: регистрация телефона, новое замечание, данные пользователя
 */
public class MainActivity extends AppCompatActivity {
    static final String PREFS = "vlz.volzskydozor.user";  //хранилище данных пользователя
    static final String KeyName = "name";                 //имя, выданное службой
    static final String KeyPassword = "password";         //пароль, с которым регистрировались

    private final static int PICK_PLACE = 1;    //выбор места на карте
    private final static int SEND_PROBLEM = 2;  //отправка замечания

    private Button BtnRegister;
    /**
     * Kept between ClickRegister and ReadRegister, since only a successful answer stores it. While
     * RegStarted keeps the button off, no second click can replace it.
     */
    private String NewPassword;     //пароль текущей регистрации

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BtnRegister = findViewById(R.id.buttonRegister);
    }

    //регистрация телефона с новым паролем
    public void ClickRegister(View view) {
        // Masking with Long.MAX_VALUE clears the sign bit, so the base-36 text has no minus sign
        // and is 1 to 13 characters of 0-9 and a-z.
        NewPassword = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
        RegisterUser task = new RegisterUser();
        task.Link(this);
        task.execute(NewPassword);
    }

    public void RegStarted() {
        BtnRegister.setEnabled(false);
    }

    //ответ службы: isOk==1 - имя пользователя в resultText, иначе показываем текст как есть
    public void ReadRegister(String answer) {
        BtnRegister.setEnabled(true);
        try {
            JSONObject json = new JSONObject(answer);
            // A missing isOk reads as 0 and the answer is shown raw. If resultText is missing,
            // getString throws before anything is stored, so the raw answer is shown then as well.
            if (json.optInt("isOk") == 1) {
                String name = json.getString("resultText");
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putString(KeyName, name)
                        .putString(KeyPassword, NewPassword)
                        .apply();
                answer = getString(R.string.registered, name);
            }
        } catch (JSONException e) {
            //не ответ службы - ошибка соединения
        }
        Snackbar.make(BtnRegister, answer, Snackbar.LENGTH_LONG).show();
    }

    //новое замечание: сначала место на карте, затем отправка
    public void ClickNewProblem(View view) {
        startActivityForResult(new Intent(this, MapYanActivity.class), PICK_PLACE);
    }

    public void ClickMyData(View view) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra(UserInfoActivity.NAME_USER, prefs.getString(KeyName, null));
        intent.putExtra(UserInfoActivity.PSSW_USER, prefs.getString(KeyPassword, null));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled map or send screen, or one that returns no data, ends the flow with nothing
        // shown.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_PLACE) {
            Intent intent = new Intent(this, SendActivity.class);
            // An unregistered phone sends an empty name, and a place without coordinate extras
            // sends 0 for each.
            intent.putExtra(SendActivity.KeyUserID, getSharedPreferences(PREFS, MODE_PRIVATE).getString(KeyName, ""));
            intent.putExtra(SendActivity.KeyLatitudMsg, data.getDoubleExtra(MapYanActivity.KeyLatud, 0));
            intent.putExtra(SendActivity.KeyLongitudMsg, data.getDoubleExtra(MapYanActivity.KeyLong, 0));
            intent.putExtra(SendActivity.KeyAdressMsg, data.getStringExtra(MapYanActivity.KeyAdress));
            startActivityForResult(intent, SEND_PROBLEM);
        } else if (requestCode == SEND_PROBLEM) {
            Snackbar.make(BtnRegister, data.getStringExtra(SendActivity.KeyResult), Snackbar.LENGTH_LONG).show();
        }
    }
}
