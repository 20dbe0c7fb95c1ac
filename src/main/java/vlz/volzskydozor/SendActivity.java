/*
 * Lets the user write a problem report with a title, a body and an optional picture, then passes
 * those fields to an UploadTask together with the user id, coordinates and address that arrived in
 * the starting intent. A picture comes either from the gallery picker or from the camera, which
 * writes into a Uri prepared by generateFileUri; onActivityResult stores the outcome in
 * selectedImage and shows it in the ImageView. On recreation the running task is detached and
 * handed over through onRetainCustomNonConfigurationInstance, then linked again in onCreate, while
 * onSaveInstanceState keeps the typed text, the chosen picture and any pending camera Uri. A send
 * that reports code 1 finishes the activity with RESULT_OK and the result string under KeyResult.
 */
package vlz.volzskydozor;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Активность для создания сообщения о проблеме
 */
public class SendActivity extends AppCompatActivity implements TextView.OnEditorActionListener {
    /**
     * Extra keys under which the caller supplies data in the starting intent; onCreate reads all
     * four from the intent extras.
     */
    static final String KeyUserID = "vlz.volzskydozor.idUser";           //ключ для id пользователя
    static final String KeyLongitudMsg = "vlz.volzskydozor.LongitudMsg"; //ключ долготы
    static final String KeyLatitudMsg = "vlz.volzskydozor.LatitudMsg";   //ключ широты
    static final String KeyAdressMsg = "vlz.volzskydozor.AdressMsg";     //ключ адреса проблемы

    /**
     * Key of the extra that carries the result string back to the caller when FinalSending
     * receives code 1.
     */
    static final String KeyResult = "vlz.volzskydozor.KodResultSend";    //коды возврата

    /**
     * These four keep their defaults when the intent has no extras at all; the two doubles become
     * strings only at send time.
     */
    private String id_User = "";            //идентификатор пользователя
    private double LongitudM = 0;           //долгота проектируемого сообщения
    private double LatitudM = 0;            //широта сообщения
    private String AdressMsg = "";          //адрес проблемы,если был указан
    private EditText TytleZam;              //заголовок замечани
    private EditText TextZam;               //текст замечания
    private Button BtnSendProblem;          //Кнопка
    private ImageView imageView;            //картинка

    /**
     * Camera target Uri made by generateFileUri just before the camera launches and cleared once
     * the shot is handled or cancelled; it is saved in instance state because the activity can be
     * recreated while the camera is open.
     */
    private Uri makedFoto=null;          //хранил полный путь на созданное фото
    /**
     * The picture attached to the report, whether picked from the gallery or taken with the
     * camera; its string form becomes the seventh upload argument and is saved under KEY_IMG.
     */
    private Uri selectedImage=null;      //хранил полный путь на  выбранное заранее фото
    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result.
     */
    private final static int PICK_IMAGE_PROBLEM = 10;   //флаг выбора стандартным приложением
    private final static int PICK_CAMERA_FOTO=11;       //флаг выбора - сделать фото в другой активности

    /**
     * Non-null while a send is running or has been handed over from a previous instance;
     * FinalSending sets it back to null, so the next press creates a fresh task.
     */
    private UploadTask sendTask=null;           //задача - параллельный процесс
    private static final String KEY_TITLE = "TITLE_PR"; //ключ для сохранения полей и чтения сохраненных полей

    /**
     * KEY_IMG holds the picture Uri as a string, or an empty string when there is none; KEY_FOTO
     * holds the pending camera Uri as a Parcelable; KEY_MSG holds the report text.
     */
    private static final String KEY_IMG = "TITLE_IMG";
    private static final String KEY_FOTO = "TITLE_FOTO";
    private static final String KEY_MSG = "TITLE_MSG";


    //по нажатию на кнопку - запускается отправка замечания
    public void ClickSend(View view)
    {
        // Both fields must be non-empty before anything is sent; an empty field shows its own hint
        // anchored to the title field and returns without touching the task.
        String SendProblemTutle = TytleZam.getText().toString(); //считаем заголовка
        String SendProblemText = TextZam.getText().toString(); //считаем текст замечания
        if(SendProblemTutle.isEmpty()) {//Пустой заголовок - подумать
            Snackbar.make(TytleZam, R.string.Not_Fil_Title, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return;
        }
        if(SendProblemText.isEmpty()) {//Пустой текст замечания
            Snackbar.make(TytleZam, R.string.Not_fil_msg, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            return;
        }

        Log.i("DOZOR","Button1: "+SendProblemTutle);
        // Reuses a task already held, for example one handed over after rotation, and otherwise
        // creates one; Link attaches it to this activity.
        if(sendTask==null)
            sendTask = new UploadTask();
        sendTask.Link(this);
        // The button stays disabled until FinalSending re-enables it, so a second press cannot
        // start another send while this one runs.
        BtnSendProblem.setEnabled(false);
        // Coordinates are sent as decimal strings, so 48.75 becomes "48.75"; they are "0.0" when
        // the intent carried none.
        String str_Longitud = Double.toString(LongitudM);
        String str_Latitud=Double.toString(LatitudM);

        // Without a picture the task gets six arguments, and with one the picture Uri string is
        // appended as a seventh; the order title, text, user id, longitude, latitude, address must
        // stay in step with what the task expects.
        if( selectedImage==null)
        {
            Log.i("DOZOR","Button1: "+SendProblemTutle);
            sendTask.execute(SendProblemTutle, SendProblemText,id_User,str_Longitud, str_Latitud, AdressMsg);
        }else{
            Log.i("DOZOR","Button1: "+SendProblemTutle);
            sendTask.execute(SendProblemTutle, SendProblemText,id_User,str_Longitud, str_Latitud, AdressMsg,selectedImage.toString());
        }



    }//finish clickButton

     //Показать продвижение отправки - первое число
    public void SetProgress(Integer ... percent) {
        // Only the first value is shown. SetProgress(40, 7) shows "40", and a call with no values
        // shows an empty snackbar.
        String str_procc="";
        if(percent.length>=1)
        { str_procc=Integer.toString(percent[0]); }
        Snackbar.make(TytleZam, str_procc, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    // Срабатывает при пересоздании активити - сохраняет и возвращает задачу закачки файла
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Unlinks the task from the activity being destroyed before handing it over; the new
        // instance's onCreate picks it up through getLastCustomNonConfigurationInstance and links
        // it again. Returns null when no send is running.
        if(sendTask !=null)
           { sendTask.UnLink(); }
        return sendTask;
    }

    //Окончание обработки отсылки  - resultKod==1 - все хорошо, иначе показываем сообщение result
    public void FinalSending(Integer resultKod, String result)//пришло от  выполнения отсылки
    {
        // The button comes back in both outcomes, so a failed send can be retried from the same
        // filled-in form.
        BtnSendProblem.setEnabled(true);
        if(sendTask!=null)
        { sendTask.UnLink(); }
        // Dropping the reference makes the next ClickSend build a new task instead of reusing this
        // one.
        sendTask=null;
        //Вернем обратно с условием - ResultOK - Все хорошо
                if(resultKod!=1) {
                    Snackbar.make(TytleZam, result, Snackbar.LENGTH_LONG).setAction("Action", null).show();

                }else {

                    Intent intent = new Intent();
                    intent.putExtra(KeyResult, result);
                    setResult(RESULT_OK, intent);
                    finish();
                }

     }//finish FinalSending


    /**
     * Permissions that checkPermissions tests on API 23 and above; any that are not yet granted
     * are requested together in one call.
     */
    private final String[] permissions = {Manifest.permission.INTERNET,  Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Wires the views and listeners, reads the intent extras, restores saved fields, then relinks
     * a retained task. The restore has to run after findViewById because it writes into those
     * views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        //получим хэндл на поля ввода
        TytleZam = findViewById(R.id.editTextTitle);
        TytleZam.setOnEditorActionListener(this);
        TextZam=findViewById(R.id.editTextMsg);
        TextZam.setOnEditorActionListener(this);
        // Locate the ImageView in activity_send.xml
        imageView = findViewById(R.id.imageView);

        //----------------- Получим данные пользователя и места проблемы, перешедшие сюда----------------
        Intent intent=getIntent();
        if(intent!=null)
        {
            Bundle arguments= intent.getExtras();
            if(arguments!=null)
            {
                // Bundle.getString returns null for a missing key, which replaces the empty
                // default; getDouble returns 0 for a missing key.
                id_User=arguments.getString(KeyUserID);
                LongitudM=arguments.getDouble(KeyLongitudMsg);
                LatitudM=arguments.getDouble(KeyLatitudMsg);
                AdressMsg=arguments.getString(KeyAdressMsg);
            }
        }//Читаем полученные данные

        // Кнопка отправки
        BtnSendProblem=findViewById(R.id.buttonSend);

        //получим хэндл на кнопку вызова камеры
           Button button = findViewById(R.id.buttonCamera);
            // Добавим слушателя (обработчика нажатий)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new target is made on every press, so each camera launch writes into its
                    // own file or MediaStore entry; keeping it in makedFoto tells the result
                    // handler where the shot went.
                    makedFoto=generateFileUri();
                    Log.i("DOZOR","makedFoto: "+String.valueOf(makedFoto));
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT asks the camera to write the full-size image to this Uri;
                    // makedFoto is null if generateFileUri could not create a target.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, makedFoto);
                    Log.i("DOZOR","makedFoto2: "+String.valueOf(makedFoto));
                    startActivityForResult(cameraIntent, PICK_CAMERA_FOTO);
                }
            });

        // выбор фото  - устанавливаем действие по нажатию кнопки
        button = findViewById(R.id.buttonAddFoto);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"),PICK_IMAGE_PROBLEM);

            }
        });

        //Восстановление - если появился ранее сохраненный экземпляр с прежними данными
        //Это нужно при пересоздании при смене ориентации
        if(savedInstanceState!=null)
        {
            //Читаем из ранее сохраненного
            String key_title = savedInstanceState.getString(KEY_TITLE,"");
            // Missing keys give empty strings, so the fields are cleared rather than left with
            // stale text.
            TytleZam.setText(key_title);
            String key_msg = savedInstanceState.getString(KEY_MSG,"");
            TextZam.setText(key_msg);
            // The pending camera Uri is restored so a camera result that arrives after recreation
            // can still find its file.
            makedFoto = savedInstanceState.getParcelable(KEY_FOTO); //камера могла быть открыта

            String key_img = savedInstanceState.getString(KEY_IMG,"");
            // An empty string means no picture, matching what onSaveInstanceState writes.
            // Otherwise the Uri is parsed and the bitmap reloaded; on IOException the bitmap stays
            // null, but the view is still made visible.
            if(!key_img.isEmpty()) {
                Bitmap bitmap = null;
                selectedImage=Uri.parse(key_img);  //для себя запоминаем
                //Загрузим картинку
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Set the bitmap into ImageView
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);

            } //конец считывания и показа картинки
        }//конец проверки на пересоздание

        //проверка - был ли запущен ранее и пересоздается ли сейчас (NULL-не пересоздается)
        sendTask = (UploadTask) getLastCustomNonConfigurationInstance();
        if(sendTask!=null)
        {
            sendTask.Link(this);
            BtnSendProblem.setEnabled(false);
          }

        //Разрешения
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests exist only from API 23; on older systems permissions are
            // granted at install time.
            checkPermissions();
        }

    }//finish onCreate


    /**
     * Collects each entry of the permissions array that is not yet granted and requests only
     * those, in a single call with request code 100; nothing is requested when all are already
     * granted.
     */
    private void checkPermissions() {

        Log.i("DOZOR","checkPermissions");
        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(perm);
            }
        }

        //Если нужно получить разрешения
        if (!listPermissionsNeeded.isEmpty()) {
            //Запрос разрешений

            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), 100);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        //Выбор готовой картинки
        if(requestCode == PICK_IMAGE_PROBLEM) {
            // Gallery branch: on success the returned data Uri becomes the attached picture and is
            // shown in the ImageView; a cancelled pick changes nothing.
            if(resultCode == RESULT_OK){
                Bitmap bitmap = null;
                // Replaces any earlier picture, including one taken with the camera.
                selectedImage = imageReturnedIntent.getData();

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    Log.i("DOZOR","selectedImage: "+selectedImage);
                    Log.i("DOZOR","selectedImage.getPath(): "+selectedImage.getPath());
                    Log.i("DOZOR","selectedImage.mimeType(): "+getContentResolver().getType(selectedImage));

                    // inJustDecodeBounds makes decodeFile fill only the size fields without
                    // allocating pixels; the width read here goes only to the log.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    // Get bitmap info, but notice that bitmap is null now
                    BitmapFactory.decodeFile(selectedImage.getPath(), o);

                    Log.e("DOZOR", "SizeBMP_ss:"+
                            "W=" + "S "+
                            o.outWidth + " "+ selectedImage);

                    // Set the bitmap into ImageView
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);

                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Each decodeFile below tries a different path form built from the Uri and only
                // logs the width it got; no field or view changes in this block.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // Get bitmap info, but notice that bitmap is null now
                if(selectedImage!=null) {
                    BitmapFactory.decodeFile(selectedImage.getPath(), o);
                    Log.e("DOZOR", "SizeBMPS1:" +
                            "W=" + "S " +
                            o.outWidth + " " + selectedImage.getPath());
                    File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    BitmapFactory.decodeFile(picturesDir + selectedImage.getPath(), o);
                    Log.e("DOZOR", "SizeBMPS2:" +
                            "W=" + "S " +
                            o.outWidth + " " + picturesDir + selectedImage.getPath());

                    BitmapFactory.decodeFile(selectedImage.toString(), o);
                    Log.e("DOZOR", "SizeBMPS3:" +
                            "W=" + "S " +
                            o.outWidth + " " + selectedImage.toString());

                    BitmapFactory.decodeFile(selectedImage.getLastPathSegment(), o);
                    Log.e("DOZOR", "SizeBMPS4:" +
                            "W=" + "S " +
                            o.outWidth + " " + selectedImage.getLastPathSegment());

                    BitmapFactory.decodeFile(picturesDir + selectedImage.getLastPathSegment(), o);
                    Log.e("DOZOR", "SizeBMPS5:" +
                            "W=" + "S " +
                            o.outWidth + " " + picturesDir + selectedImage.getLastPathSegment());

                    Log.e("DOZOR", "SizeBMPS6:" +
                            "W=" + "S " +
                            o.outWidth + " " + picturesDir + selectedImage.getLastPathSegment());
                }
            }
        }else if(requestCode== PICK_CAMERA_FOTO)
        {//возврат из камеры
            // On success the picture is taken from one of three sources, depending on what the
            // camera sent back.
            if(resultCode == RESULT_OK)
            {
                String filePath="Sel file0: "+makedFoto;
                Log.e("DOZOR",(filePath=(makedFoto!=null)?filePath+" PATH: "+makedFoto.getPath():filePath+" NULL"));

                Bitmap bitmap = null;

                // No intent came back, so the full image is expected at makedFoto; it is loaded
                // from there and becomes the attached picture.
                if (imageReturnedIntent == null) {
                    Log.d("DOZOR", "Intent is null");
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), makedFoto);
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        selectedImage=makedFoto;
                        filePath="Sel file: "; filePath=(makedFoto!=null)?filePath+makedFoto.getPath():filePath+" NULL";
                        Log.e("DOZOR",filePath+" - "+selectedImage.getPath());

                        // Clearing makedFoto marks the camera request as handled, so a later
                        // instance-state save no longer carries it.
                        makedFoto=null;//закончили с этим значением переводим его в NULL

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }else
                {
                    Log.d("DOZOR", "Photo uri: " + imageReturnedIntent.getData() + " " + imageReturnedIntent.getExtras());

                    // Some camera apps return a small preview bitmap under the "data" extra; it is
                    // shown directly, while the attached picture is still makedFoto, the Uri the
                    // full image was written to.
                    if (imageReturnedIntent.getExtras() != null && imageReturnedIntent.getExtras().get("data") instanceof Bitmap) {

                        Object tmpO = imageReturnedIntent.getExtras().get("data");
                        if (tmpO instanceof Bitmap) {
                            Bitmap bm = (Bitmap) tmpO;
                            Log.d("DOZOR", "bitmap " + bm.getWidth() + " x " + bm.getHeight());
                            // Set the bitmap into ImageView
                            imageView.setImageBitmap(bm);
                            imageView.setVisibility(View.VISIBLE);


                            selectedImage=makedFoto;
                            filePath="Sel file: "; filePath=(makedFoto!=null)?filePath+makedFoto.getPath():filePath+" NULL";
                            Snackbar.make(TytleZam, filePath, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            makedFoto=null;//закончили с этим значением переводим его в NULL
                        }
                    }else
                    {//OOPS bundle is null or holds no preview
                        // The intent is present but holds no preview bitmap, so this falls back to
                        // loading from makedFoto, as in the null-intent case.
                        Log.d("DOZOR", "Bundle is null");
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), makedFoto);
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                            selectedImage=makedFoto;
                            filePath="Sel file: "; filePath=(makedFoto!=null)?filePath+makedFoto.getPath():filePath+" NULL";
                            Log.e("DOZOR",filePath+" - "+selectedImage.getPath());

                            makedFoto=null;//закончили с этим значением переводим его в NULL

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }//конец  разбора других вариантов

                // Get bitmap info, but notice that bitmap is null now
                if(selectedImage!=null) {
                    // As in the gallery branch, these decodes read only bounds for several path
                    // forms and affect nothing but the log.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImage.getPath(), o);
                    Log.e("DOZOR", "SizeBMP1:" +
                            "W=" + "S " +
                            o.outWidth + " " + selectedImage.getPath());
                    File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    BitmapFactory.decodeFile(picturesDir + selectedImage.getPath(), o);
                    Log.e("DOZOR", "SizeBMP2:" +
                            "W=" + "S " +
                            o.outWidth + " " + picturesDir + selectedImage.getPath());

                    BitmapFactory.decodeFile(selectedImage.toString(), o);
                    Log.e("DOZOR", "SizeBMP3:" +
                            "W=" + "S " +
                            o.outWidth + " " + selectedImage.toString());

                    BitmapFactory.decodeFile(selectedImage.getLastPathSegment(), o);
                    Log.e("DOZOR", "SizeBMP4:" +
                            "W=" + "S " +
                            o.outWidth + " " + selectedImage.getLastPathSegment());

                    BitmapFactory.decodeFile(picturesDir + selectedImage.getLastPathSegment(), o);
                    Log.e("DOZOR", "SizeBMP5:" +
                            "W=" + "S " +
                            o.outWidth + " " + picturesDir + selectedImage.getLastPathSegment());
                }
            }
            else if(resultCode == RESULT_CANCELED){
                // Cancel: the placeholder made by generateFileUri is removed so no empty entry is
                // left behind, and makedFoto is cleared whether or not one existed.
                Log.d("DOZOR", "Canceled");
                //снимка нет - убираем заготовленный файл
                if (makedFoto != null) {
                    // Only Uri.fromFile on systems below API 24 produces the file scheme;
                    // FileProvider and MediaStore Uris use the content scheme and are deleted
                    // through the content resolver.
                    if ("file".equals(makedFoto.getScheme())) new File(makedFoto.getPath()).delete();
                    else getContentResolver().delete(makedFoto, null, null);
                }
                makedFoto = null;
            }
        }

    }//finish onActivityResult

    /**
     * Returns false at the first permission that is not granted. Returns true below API 23, for a
     * null context or null array, and for an empty array.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    // Создание Uri для сохранения фото с камеры
    private Uri generateFileUri() {

        // Returns a Uri for the camera to write into, named JPEG_ plus a timestamp plus an
        // underscore, or null when no target could be created.
        Log.d("DOZOR","generateFileUri : ");
        Uri returnsUri=null;
        //Generate an image file name based on time
        String timeStamp;
        String imageFileName;
        //"JPEG_" + timeStamp + "_";
        //get timeStamp
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // android.icu SimpleDateFormat is available only from API 24, so older systems use the
            // millisecond counter, giving a name such as JPEG_ followed by digits.
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        }else {
            timeStamp = String.valueOf(System.currentTimeMillis());
        }
        imageFileName = "JPEG_" + timeStamp + "_";

        File photo = null;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Log.d("DOZOR","SaveToDir: : "+storageDir);

        // Below API 29 a real temporary file is created in the public Pictures directory;
        // createTempFile inserts a generated part between the prefix and .jpg so the name does not
        // clash with an existing file. On IOException, photo stays null and null is returned.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                photo = File. createTempFile(imageFileName, /* prefix */  ".jpg",  /* suffix */ storageDir  /* directory */
                );

            } catch (IOException e) {
                e.printStackTrace();
            }
            // {Check dir}
            if (photo != null) {
                //Returns consistent Uri according to Android API
                Log.d("DOZOR","Photo : "+ photo.getAbsolutePath());
                // Below API 24 a plain file Uri is passed to the camera. From API 24 a file Uri
                // handed to another app is refused, so FileProvider wraps the file as a content
                // Uri under the authority package name plus ".fileprovider", which must match a
                // configured provider.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//For android below 7.0 uri of file can be generated directly via fromFIle
                    Log.d("DOZOR", "Vers <24: " + Build.VERSION.SDK_INT);
                    returnsUri = Uri.fromFile(photo);
                } else {//After Android 7.0
                    Log.d("DOZOR", "Vers >=24: " + Build.VERSION.SDK_INT);


                    returnsUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", photo);
                }
            }
        }else //Новый способ сохранить - вместо файла сразу через MediaStore
        {
                // Determine Uri of camera image to save.
                ContentResolver resolver = getContentResolver();
                // From API 29 a MediaStore entry is inserted under DCIM/volzskydozor and its
                // content Uri is returned for the camera to fill; insert may return null, which
                // reaches the caller as a null target.
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/volzskydozor");
                returnsUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        return returnsUri;
    }//finish generate

    // сохранение состояния: заголовок, текст замечания, выбранное фото
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The super call keeps the framework's own view state; the explicit keys below are what
        // onCreate reads back.
        super.onSaveInstanceState(outState);
        //сохраняем текст заголовка и текст замечания
        outState.putString(KEY_TITLE,TytleZam.getText().toString());
        outState.putString(KEY_MSG,TextZam.getText().toString());
        //выбранное фото
        if(this.selectedImage!=null)
        {
            outState.putString(KEY_IMG, this.selectedImage.toString());
        }else {
            // An empty string stands for no picture, which the restore code in onCreate checks
            // before parsing.
            outState.putString(KEY_IMG, "");
        }
        // Non-null only between launching the camera and handling its result.
        outState.putParcelable(KEY_FOTO, makedFoto); //куда камера пишет снимок
    }


    //{ Убираем клавиатуру }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Next action is handled: the keyboard is hidden for both fields and true
        // consumes the action, so the default focus move does not run. Any other action returns
        // false and gets default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT ) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(TytleZam.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mgr.hideSoftInputFromWindow(TextZam.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

}//finish
