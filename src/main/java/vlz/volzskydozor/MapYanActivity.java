/*
 * Shows a MapKit map on which the user picks a point, either a tapped spot or the device's
 * location. The point is marked with a placemark, its street address is looked up in the
 * background, and latitude, longitude and address go back to the caller as the activity result.
 * onCreate seeds PointMessage and the camera from the best last known location, then asks for one
 * fresh GPS fix. The location listener, the tap listener and both buttons all read or write the
 * shared PointMessage and AdresMesg fields. obrapPoint redraws the marker and starts getAdresM on
 * a background thread, which fills AdresMesg and shows it in a Snackbar.
 */
package vlz.volzskydozor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapYanActivity extends AppCompatActivity {

    /**
     * Extra names under which the chosen latitude and longitude (doubles) and the address (string)
     * are put into the result Intent; the caller must read the result with these same keys.
     */
    public static final String KeyLatud="KEY_LATITUD";
    public static final String KeyLong="KEY_LONGITUD";
    public static final String KeyAdress="KEY_ADRESS";

    private static final String TAG = "DOZOR";
    /**
     * Street address of PointMessage as text; it is reset to empty at the start of each lookup and
     * filled from a background thread.
     */
    private String AdresMesg;
    /**
     * Static, so the last fix is shared across instances of this activity; both onCreate and the
     * location listener write it.
     */
    private static Location imHere=null;
    private static final String MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY";

    private LocationManager locationManager;
    /**
     * The currently selected point; it is null until a location is known or the map is tapped, and
     * every reader checks it for null first.
     */
    private Point PointMessage;
    private MapView mapview;
    /**
     * A tap replaces the selected point and redraws the marker; a long tap only logs.
     */
    private final InputListener inplist = new InputListener() {

        @Override
        public void onMapTap(Map map, Point point) {
            PointMessage = point;
            obrapPoint(map);
        }

        @Override
        public void onMapLongTap(Map map, Point point) {
            Log.i(TAG, "onMapLongTap " + point.getLatitude());
        }
    };


    /**
     * Both location permissions, requested at runtime on Android 6.0 and later.
     */
    private final String permissions[]={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Receives the single GPS update requested in onCreate; each fix becomes the new selection and
     * the camera moves to it at zoom 17.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.i(TAG, "onLocationChanged");
            imHere = location;
            if (imHere != null) {
                Log.i(TAG, "locationManager.getLastKnownLocation " + imHere.getLatitude());
                double lati = imHere.getLatitude();
                double longi = imHere.getLongitude();
                // This overwrites any point the user tapped before the fix arrived.
                PointMessage= new Point(lati, longi);
                float zoom = 17.0f;
                // The null check covers a callback that comes before mapview has been assigned.
                if (mapview!=null){
                    mapview.getMap().move(
                            new CameraPosition(new Point(lati, longi), zoom, 0.0f, 0.0f),
                            new Animation(Animation.Type.SMOOTH, 0),
                            null);
                    if (PointMessage!=null) {
                        obrapPoint(mapview.getMap());
                    }
                }
            }
        }

        public void onProviderDisabled(String provider) {
            Log.i(TAG, "onProviderDisabled");
        }

        public void onProviderEnabled(String provider) {
            Log.i(TAG, "onProviderEnabled");
            // Reads the provider's last location only when fine location is granted, or below
            // Android 6.0, where permissions are granted at install.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)||
                    (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
            ){
                locationManager.getLastKnownLocation(provider);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "onStatusChanged");
            if (provider.equals(LocationManager.GPS_PROVIDER)){
                Log.i(TAG, "Status: " + status);
            }else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Log.i(TAG, "Status: " + status);
            }
        }
    };

    /**
     * Reverse-geocodes PointMessage into "street, house number" text, off the UI thread. If there
     * is no point, no geocoder service, no result or no street name, AdresMesg stays empty and
     * nothing is shown. Example: thoroughfare "Main Street" with sub-thoroughfare "5" gives "Main
     * Street, 5"; a null sub-thoroughfare gives just "Main Street".
     */
    private void getAdresM(){
        AdresMesg="";
        if (PointMessage==null){return;}
        Address myadr;
        Geocoder coder;
        try{
            coder=new Geocoder(this, Locale.getDefault());
            if (Geocoder.isPresent()) {
                // Asks for at most one address, and only the first is used.
                List<Address> adr = coder.getFromLocation(PointMessage.getLatitude(), PointMessage.getLongitude(), 1);
                Log.i(TAG, "getFromLocation : lat:"+PointMessage.getLatitude()+" long:" +PointMessage.getLongitude());
                if (adr!=null){
                    Log.i(TAG, "Kol adres :" +adr.size());
                    if (adr.size()>0){
                        myadr=adr.get(0);
                        if (myadr.getThoroughfare()!=null) {
                            AdresMesg=myadr.getThoroughfare()+
                                    (myadr.getSubThoroughfare()==null?"":", " +myadr.getSubThoroughfare());
                        }
                    }
                }
            }else{
                Log.i(TAG, "getFromLocation : not support ");
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }catch(Exception exc){
            Log.d(TAG, "GEOCODER EXCEPTION");
            exc.printStackTrace();
        }
        if (!AdresMesg.isEmpty()) {
            if (mapview!=null) {
                // Copied to a final local for the lambda, which runs later on the UI thread, where
                // the Snackbar has to be shown.
                final String adres=AdresMesg;
                runOnUiThread(() -> Snackbar.make(mapview, adres, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show());
            }
        }

    }

    /**
     * Redraws the map so it holds only the placemark at PointMessage, then starts the address
     * lookup. The tap listener and the location listener call it, and onCreate calls it when a
     * starting point is known. The anchor (0.5, 1) puts the bottom centre of the icon on the
     * point, so the pin's tip marks the spot.
     */
    private void obrapPoint(Map mymap) {
        if (mymap==null){return;}
        if (PointMessage==null){return;}
        // Clearing first keeps a single marker; without it each tap would add another one.
        mymap.getMapObjects().clear();
        // decodeResource returns null if the drawable cannot be decoded; then no marker is drawn,
        // but the address lookup still runs.
        Bitmap bmap = BitmapFactory.decodeResource(getResources(),R.drawable.place_msg);
        if (bmap!=null) {
            mymap.getMapObjects()
                    .addPlacemark(PointMessage,
                            ImageProvider.fromBitmap(bmap),
                            new IconStyle()
                                    .setFlat(false)
                                    .setRotationType(RotationType.NO_ROTATION)
                                    .setScale(1f)
                                    .setAnchor(new PointF(0.5f, 1f)));
        }else{
            Log.i(TAG, "myB is null ");
        }
        // The geocoder may go to the network, so the address is looked up off the UI thread
        AsyncTask.execute(this::getAdresM);
        Log.i(TAG, "Adres is : "+AdresMesg);
    }

    /**
     * Picks the starting camera. With a usable last known location it centres there at zoom 17 and
     * preselects that point; otherwise it uses the fixed default centre at zoom 13 with no point
     * selected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MapKit needs its key set and must be initialized before the layout holding the MapView
        // is inflated.
        MapKitFactory.setApiKey(MAPKIT_API_KEY);
        MapKitFactory.initialize(this);
        setContentView(R.layout.activity_map_yan);
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission reply arrives later, so the check below sees the state from before
            // the user answers.
            checkPermissions();
        }
        // Stays true below Android 6.0, where location permission is granted at install.
        boolean canGetLocation = true;

        if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
            if (  ActivityCompat.   checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                canGetLocation=false;
            }
            Log.i(TAG, "locationManager.requestLocationUpdates");
        }

        // Default map centre and zoom, used when no location is known
        double latti=48.798243012;
        double longi=44.745957738;
        float zoom = 13.0f;
        if (canGetLocation) {
            Log.i(TAG, "canGetLoc ");
            if (locationManager != null) {
                imHere = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Log.i(TAG, "locationManager not NULL ");
                if (imHere == null) imHere = getLastKnownLocation(); //нет GPS - лучшая из других
                if (imHere != null) {
                    // locum holds the best candidate so far; its accuracy and time start from
                    // imHere and are the values to beat.
                    Location locum = imHere;
                    float myacc = imHere.getAccuracy();
                    long checkTime = imHere.getTime();
                    try {
                        // Pick the most accurate last known location among all providers
                        for (String provider : locationManager.getAllProviders()) {
                            Log.i(TAG, "provider  " + provider);
                            Location l = locationManager.getLastKnownLocation(provider);
                            if (l != null) {
                                float accuracy = l.getAccuracy();
                                long time = l.getTime();
                                Log.i(TAG, "accuracy  " + accuracy + "  time " + time);
                                // A provider's fix wins only when its time is positive and its
                                // accuracy radius is smaller. Example: starting at 30 m, a 20 m
                                // network fix replaces it, and a later 25 m fix does not.
                                if (time > 0 && accuracy < myacc) {
                                    locum = l;
                                    myacc = accuracy;
                                    checkTime = time;
                                } else if (time < 0 && myacc == Float.MAX_VALUE && time > checkTime) {
                                    locum = l;
                                    checkTime = time;
                                }
                            }
                        }
                    }catch (Exception ex){
                        Log.i(TAG, "Exception: "+ex.getMessage());
                    }
                    imHere=locum;
                    if (imHere != null) {
                        Log.i(TAG, "locationManager.getLastKnownLocation " + imHere.getLatitude());
                        latti = imHere.getLatitude();
                        longi = imHere.getLongitude();
                        PointMessage = new Point(latti, longi);

                        zoom = 17.0f;
                    }else{
                        Log.i(TAG, "getLastKnownLocation");
                        imHere=getLastKnownLocation();
                        if (imHere != null) {
                            Log.i(TAG, "locationManager.getLastKnownLocation " + imHere.getLatitude());
                            latti = imHere.getLatitude();
                            longi = imHere.getLongitude();
                            PointMessage = new Point(latti, longi);
                            zoom = 17.0f;
                        }else{
                            latti = 48.798243012;
                            longi = 44.745957738;
                            zoom = 13.0f;
                        }
                    }
                }
                // Asks for one fresh GPS fix whether or not a last location was found; with a null
                // looper the callback comes on the calling thread's looper, here the main thread.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
            }else{
                latti = 48.798243012;
                longi = 44.745957738;
                zoom = 13.0f;
            }
        }
        // The map is moved only after the location search, so it opens at the chosen centre and
        // zoom.
        mapview = findViewById(R.id.mapyan);
        mapview.getMap().move(
                new CameraPosition(new Point(latti, longi), zoom, 0.0f, 0.0f),
                new Animation(Animation.Type.SMOOTH, 0),
                null);

        if (PointMessage!=null) {
            obrapPoint(mapview.getMap());
        }
        // From here on, each tap replaces the selected point.
        mapview.getMap().addInputListener(inplist);
        FloatingActionButton nextsend = findViewById(R.id.nextsend);
        // Returns RESULT_OK with the point and address; if no point is selected, the Intent has no
        // extras and the caller has to check for them.
        nextsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent=new Intent();
                if (PointMessage!=null) {
                    myintent.putExtra(KeyLatud,PointMessage.getLatitude());
                    myintent.putExtra(KeyLong,PointMessage.getLongitude());
                    myintent.putExtra(KeyAdress,AdresMesg);
                }
                setResult(RESULT_OK,myintent);
                finish();
            }
        });

        Button MyBNext=findViewById(R.id.buttonNext);
        // Does the same as the floating button.
        MyBNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myintent=new Intent();
                if (PointMessage!=null) {
                    myintent.putExtra(KeyLatud, PointMessage.getLatitude());
                    myintent.putExtra(KeyLong, PointMessage.getLongitude());
                    myintent.putExtra(KeyAdress, AdresMesg);
                }
                setResult(RESULT_OK,myintent);
                finish();
            }
        });



    }

    /**
     * When fine location is not granted, requests both location permissions with request code 100;
     * the answer comes asynchronously.
     */
    private void checkPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    100);
        }
    }

    /**
     * Returns the fix with the smallest accuracy radius among enabled providers. Returns null when
     * there is no manager, neither location permission is held, or no provider has a fix.
     */
    private Location getLastKnownLocation(){
        Location myLocation=null;
        if (locationManager!=null){
            List<String> providers=locationManager.getProviders(true);
            Location bestloc=null;
            if ( (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    ||( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            )
            {
                for (String provider:providers){
                    Location location=locationManager.getLastKnownLocation(provider);
                    if (location==null){continue;}
                    if (bestloc==null || location.getAccuracy() <bestloc.getAccuracy()){
                        bestloc=location;
                    }
                }
            }

            myLocation=bestloc;
        }
        return myLocation;
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The MapView and MapKit are told of stop and start so they run only while the activity is
        // visible.
        mapview.onStop();
        MapKitFactory.getInstance().onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending single-update request so no fix arrives while the activity is paused.
        locationManager.removeUpdates(locationListener);
    }
    @Override
    protected void onStart() {
        super.onStart();
        mapview.onStart();
        MapKitFactory.getInstance().onStart();
    }


    /**
     * Only logs the action and the "extra" string of each broadcast it receives.
     */
    public class Receiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            Log.d(TAG, "extra = " + intent.getStringExtra("extra"));
        }
    }
}
