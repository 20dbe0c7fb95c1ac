/*
 * Registers the phone user with a web service on a background thread. It sends a form-encoded POST
 * holding a service key, a fixed user name and the password passed as the task's only argument,
 * then reads the whole reply body. The result goes to the linked MainActivity. Link must be called
 * before execute for RegStarted and ReadRegister to be called, and onPostExecute unlinks the
 * activity once the result is delivered.
 */
package vlz.volzskydozor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class RegisterUser extends AsyncTask<String, Integer, Void> {
    private String TextOut;
    private String ErrMsg;
    /**
     * Stays -1 when no HTTP status was received, so a connection failure is reported as "-1 : "
     * followed by the exception message.
     */
    private int constatus=-1;
    private MainActivity ActivFrom=null;
    private static final String TAG = "DOZOR";

    /**
     * UnLink drops the reference so a finished task no longer holds the activity.
     */
    void Link(MainActivity main){
        ActivFrom=main;
    }

    void UnLink(){
        ActivFrom=null;
    }

    @Override
    protected Void doInBackground(String... params) {
        URL url;
        String MyPass="";
        String mess="";
        // With zero or several arguments, an empty password is sent.
        if (params.length==1) {
            MyPass=params[0];
        }
        Log.i(TAG, "doInBackground:5 regg!");
        HttpURLConnection urlConnection=null;
        try{
            // Each value is URL-encoded so characters such as '&' or '=' in the password cannot
            // break the form fields.
            String link="key="+ URLEncoder.encode("YOUR_SERVICE_KEY", "UTF-8");
            link+="&userName="+ URLEncoder.encode("userName", "UTF-8");
            link+="&password="+ URLEncoder.encode(MyPass, "UTF-8");
            String baseUrl="https://registry.example/dozor/RegisterPhoneUser/";
            url=new URL(baseUrl);
            // The key and password go in the body of an HTTPS POST, so the address holds neither
            Log.i(TAG, baseUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            urlConnection.setRequestProperty("Accept-Language", "ru-ru,ru");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Writing the body opens the connection implicitly; getResponseCode then sends the
            // request and waits for the status.
            urlConnection.getOutputStream().write(link.getBytes("UTF-8"));

            constatus=urlConnection.getResponseCode();
            Log.i(TAG, "Conn Stat Regg: "+constatus);

            // getInputStream throws IOException on error statuses such as 404, so TextOut stays
            // null and the exception message is reported instead of the body.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            mess = response.toString();
            Log.d(TAG, "Response Regg string: " + response.toString());
            urlConnection.disconnect();
            Log.i(TAG, mess);
            TextOut=mess;
        }catch (IOException ex){
            ex.printStackTrace();
            Log.d(TAG, "IOException : "+ ex.getMessage());
            ErrMsg= ex.getMessage();
        }catch (Exception e){
            Log.d(TAG, "IOException : "+ e.getMessage());
            ErrMsg= e.getMessage();
        }finally {
            if (urlConnection!=null) urlConnection.disconnect();
        }
        return null;
    }
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (ActivFrom!=null) {
            Log.i(TAG, "Return Otvet  "+TextOut+" ErrMsg  "+ErrMsg);
            // Three outcomes: with no body, ReadRegister gets "status : error"; a body with a
            // non-200 status gives "status : body"; a body with status 200 is passed unchanged.
            if (TextOut==null) {
                ActivFrom.ReadRegister(String.valueOf(constatus)+" : "+ErrMsg);
            }else if (constatus!=HttpURLConnection.HTTP_OK){
                ActivFrom.ReadRegister(String.valueOf(constatus)+" : "+TextOut);
            }else{
                ActivFrom.ReadRegister(TextOut);
            }
        }
        UnLink();
    }
    protected void onPreExecute() {
        super.onPreExecute();
        if (ActivFrom!=null){
            Log.i(TAG, "onPreExecute");
            ActivFrom.RegStarted();
        }
    }

}
