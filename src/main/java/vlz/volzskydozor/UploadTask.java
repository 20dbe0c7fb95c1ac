/*
 * Sends a problem report from the phone in the background: an optional image is first posted as
 * multipart form data, then the text is posted as a URL-encoded form, and the JSON reply becomes a
 * result code and text for the linked SendActivity. The caller passes up to seven strings to
 * execute, in the order title, body, author id, longitude, latitude, address and image path. Link
 * has to be called before the task runs for the image to be sent, because the content resolver
 * comes from that activity. Images whose reported size is over 1,000,000 bytes are downsampled and
 * recompressed to JPEG in a temporary file, and that file is sent instead. Progress stages and the
 * final result reach the activity through SetProgress and FinalSending on the main thread, after
 * which the task unlinks itself.
 */
package vlz.volzskydozor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The worker thread fills TextOut and ResultKod, and onPostExecute reads them on the main thread;
 * AsyncTask makes those writes visible there, so no return value is used.
 */
class UploadTask extends AsyncTask<String, Integer, Void> {


    private final static String twoHyphens = "--";
    private final static String lineEnd = "\r\n";
    private final static String TAG = "DOZOR";
    /**
     * Each part starts with a line of two hyphens plus this boundary, and the body ends with the
     * boundary followed by two more hyphens, so this text must not occur inside any part.
     */
    private final static String boundary = "----DozoRFormBoundaryVlZ56fghyruvdfeDFrt";

    /**
     * Stays null until Link is called; while it is null the image upload is skipped and the result
     * is not delivered.
     */
    private SendActivity ActivFrom = null;
    private String TextOut;
    /**
     * Set to -1 at the start of each run and only replaced by the server's isOk value, so it stays
     * -1 after any exception.
     */
    private Integer ResultKod;

    void Link(SendActivity Link) {
        ActivFrom = Link;
    }

    void UnLink() {
        ActivFrom = null;
    }

    @Override
    protected Void doInBackground(String... params) {
        String result = "";
        InputStream is = null;
        // Any exception before the reply is parsed leaves this value at -1 for FinalSending.
        ResultKod = -1;
        String ImageFilePath = "";
        {


            String TitleMessage = "";
            String BodyMessage = "";
            String AuthorId = "";
            String Longitude = "";
            String Latitude = "";
            String Address = "";

            try {
                Log.i(TAG, "doInBackground: 1 ");

                ImageFilePath = "";
                // Title and body are read only as a pair, so a single argument leaves both empty.
                if (params.length > 1) {
                    TitleMessage = params[0];
                    BodyMessage = params[1];
                }

                Log.i(TAG, "doInBackground: 2 ");

                if (params.length > 2) {
                    AuthorId = params[2];
                }
                if (params.length > 3) {
                    Longitude = params[3];
                }
                if (params.length > 4) {
                    Latitude = params[4];
                }
                if (params.length > 5) {
                    Address = params[5];
                }
                if (params.length > 6) {
                    ImageFilePath = params[6];
                }


                Log.i(TAG, "doInBackground:3 ");

                // The time is taken once, so the image name and the message's ImgPath carry the
                // same timestamp.
                long yourmilliseconds = System.currentTimeMillis();
                // The format uses Latin digits whatever the device's locale, as writeBytes sends
                // one byte a character. The result is used both as the image name and as ImgPath.
                SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd_HHmmss", Locale.US);
                Date resultdate = new Date(yourmilliseconds);
                // The pattern yields 15 characters: two-digit year, month and day joined by
                // hyphens, an underscore, then hours, minutes and seconds.
                String DateTm = sdf.format(resultdate);
                Log.i(TAG, "doInBackground:44 ");

                // Response code of the image upload; without an image the message is sent directly
                int uploadCode;
                // With no image path, or with no activity to supply a content resolver, the upload
                // is skipped and the code is set to 200 so that the message is still sent.
                if (ImageFilePath.isEmpty() || ActivFrom == null) {
                    result = "";
                    uploadCode = HttpURLConnection.HTTP_OK;
                } else {

                    Log.i(TAG, "u1: ");
                    URL url = new URL("https://service.example/dozor/CityProblemImageUploadPhone");
                    Log.i(TAG, "u2: ");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    Log.i(TAG, "u3: ");

                    conn.setRequestMethod("POST");


                    conn.setUseCaches(false);

                    // The same string serves as a content URI for the resolver and as a file path
                    // for decodeFile below.
                    Uri fileUri = Uri.parse(ImageFilePath);

                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    byte[] buffer = null;
                    int bytesRead;

                    Log.i(TAG, "1: ");
                    DataOutputStream output = new DataOutputStream(conn.getOutputStream());

                    output.writeBytes(twoHyphens + boundary + lineEnd);
                    output.writeBytes("Content-Disposition: form-data; name=\"UploadImagePath\"" + lineEnd);
                    output.writeBytes("Content-Type: text/plain" + lineEnd);
                    output.writeBytes(lineEnd);
                    // For author id 42, UploadImagePath is "42-f-" followed by DateTm.
                    output.writeBytes(AuthorId + "-f-" + DateTm);
                    output.writeBytes(lineEnd);

                    output.writeBytes(twoHyphens + boundary + lineEnd);
                    output.writeBytes("Content-Disposition: form-data; name=\"AuthorId\"" + lineEnd);
                    output.writeBytes("Content-Type: text/plain" + lineEnd);
                    output.writeBytes(lineEnd);
                    output.writeBytes(AuthorId);
                    output.writeBytes(lineEnd);
                    output.writeBytes(twoHyphens + boundary + lineEnd);
                    output.writeBytes("Content-Disposition: form-data; name=\"ImgPath\"" + lineEnd);
                    output.writeBytes("Content-Type: text/plain" + lineEnd);
                    output.writeBytes(lineEnd);
                    output.writeBytes(DateTm);
                    output.writeBytes(lineEnd);

                    // The extension comes from the path text, while the MIME type comes from the
                    // content resolver and takes precedence.
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(ImageFilePath);
                    String mimeType = ActivFrom.getContentResolver().getType(Uri.parse(ImageFilePath));
                    Log.i(TAG, "4: (" + fileExt + ") (" + mimeType + ") " + ImageFilePath);

                    // Examples: resolver type null and path ending in ".png" gives "image/png";
                    // null and no extension gives "image/jpeg" and "jpg"; "image/webp" from the
                    // resolver gives extension "webp"; an empty type becomes "image/jpeg" and
                    // therefore extension "jpeg".
                    if (mimeType == null) {
                        if (fileExt == null || fileExt.isEmpty()) {
                            mimeType = "image/jpeg";
                            fileExt = "jpg";
                        } else {
                            mimeType = "image/" + fileExt;
                        }
                    } else {
                        if (mimeType.isEmpty()) mimeType = "image/jpeg";
                        String[] types = mimeType.split("/");
                        if (types.length > 1) {
                            fileExt = types[1];
                        } else {
                            fileExt = "jpg";
                        }
                    }


                    output.writeBytes(twoHyphens + boundary + lineEnd);
                    // The millisecond suffix gives every upload a new file name, such as ImgDozor
                    // plus the current time plus ".png".
                    output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=" +
                            '"' + "ImgDozor" + Long.toString(System.currentTimeMillis()) + "." + fileExt + '"' + lineEnd);
                    output.writeBytes("Content-Type: " + mimeType + lineEnd);


                    Log.i(TAG, "5: ");
                    int maxBufferSize = 1024 * 1024;
                    int bytesAvailable;
                    File fl = null;
                    InputStream inpFile = null;

                    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                    bmpFactoryOptions.inJustDecodeBounds = true;

                    // This width is only logged; the stream decode below overwrites outWidth.
                    BitmapFactory.decodeFile(ImageFilePath, bmpFactoryOptions);
                    int imageWidth = bmpFactoryOptions.outWidth;
                    Log.e(TAG, "SizeBMP 1:W=S " + imageWidth + " " + ImageFilePath);
                    publishProgress(1);
                    try {
                        inpFile = ActivFrom.getContentResolver().openInputStream(fileUri);

                        long available;
                        // The code takes available() as the image size in bytes, and the 1,000,000
                        // threshold and the halving loop rest on that number.
                        if (inpFile != null)
                            available = inpFile.available();
                        else available = 0;
                        Log.e(TAG, "SizeBMP 2.5:available= " + available);
                        // With inJustDecodeBounds set, only the size and type are read, but the
                        // stream is consumed, which is why both branches below close it and open
                        // the URI again.
                        BitmapFactory.decodeStream(inpFile, null, bmpFactoryOptions);

                        imageWidth = bmpFactoryOptions.outWidth;
                        int imageHeight = bmpFactoryOptions.outHeight;
                        Log.e(TAG, "SizeBMP 2:W=S " + imageWidth + " " + imageHeight + " " + bmpFactoryOptions.outMimeType);

                        if (available > 1000000) {
                            Log.e(TAG, "SizeBMP 3 Resize!! " + available + "  " + 1000000);
                            int DivFact = 1;
                            inpFile.close();
                            bmpFactoryOptions.inSampleSize = DivFact;
                            InputStream bmpsmall = ActivFrom.getContentResolver().openInputStream(fileUri);

                            bmpFactoryOptions.inJustDecodeBounds = false;
                            BitmapFactory.Options bmpFactoryOptions2 = new BitmapFactory.Options();
                            bmpFactoryOptions2.inSampleSize = DivFact;
                            // Double the sample size until the estimated size fits the limit
                            while (available > 1000000) {
                                DivFact *= 2;
                                bmpFactoryOptions2.inSampleSize = DivFact;
                                available /= 2;
                            }
                            Log.i(TAG, "Scale: " + bmpFactoryOptions2.inSampleSize + " : " + available);
                            bmpFactoryOptions2.inJustDecodeBounds = false;
                            // The decode uses the second options object; setting inSampleSize on
                            // the first one does not affect it.
                            Bitmap bmp = BitmapFactory.decodeStream(bmpsmall, null, bmpFactoryOptions2);

                            OutputStream fOut = null;
                            Uri urif = null;
                            // RELATIVE_PATH exists only from Android 10, so newer systems create a
                            // new MediaStore image under DCIM/volzskydozor, named with a
                            // timestamp.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                String timeStamp = new android.icu.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                String imageFileName = "tttmp" + timeStamp + ".jpg";
                                ContentResolver resolver = ActivFrom.getContentResolver();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName);
                                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + "volzskydozor");
                                urif = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                if (urif != null) {
                                    Log.e(TAG, "urif!=null");
                                    String FlPath = urif.getPath();
                                    Log.e(TAG, "urif: " + urif.toString());
                                    Log.e(TAG, "FlPath: " + FlPath);
                                    fOut = ActivFrom.getContentResolver().openOutputStream(urif);
                                } else {
                                    Log.e(TAG, "urif =null!!!!!!");
                                }
                            } else {
                                // Older systems write a fixed tttmp.jpg in the external storage
                                // root; each resized upload overwrites it, and it is deleted after
                                // sending.
                                String folderToSave = Environment.getExternalStorageDirectory().toString();
                                fl = new File(folderToSave, "tttmp" + ".jpg");
                                fOut = new FileOutputStream(fl);
                                Log.e(TAG, "folderToSave: " + folderToSave);
                            }
                            // The smaller bitmap is written as JPEG at quality 80; if no output
                            // stream could be opened, nothing is written.
                            if (fOut != null) {
                                if (bmp != null) {
                                    Log.e(TAG, "bmp.compress");
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                                }
                                fOut.flush();
                                fOut.close();
                            }
                            // The recompressed file, not the original, becomes the stream that is
                            // sent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                if (urif != null) {
                                    inpFile = ActivFrom.getContentResolver().openInputStream(urif);
                                }
                            }else{
                                inpFile = new FileInputStream(fl);
                            }

                            if (bmpsmall != null) bmpsmall.close();

                        } else {
                            // The bounds decode consumed the original stream, so the small image
                            // is sent from a new stream.
                            if (inpFile != null) inpFile.close();
                            inpFile = ActivFrom.getContentResolver().openInputStream(fileUri);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "inpFileERR: " + e.getMessage());
                        // Without the image nothing is sent, and the error is reported below
                        throw e;
                    }


                    // This value goes into the part's Content-Length header; the loop below still
                    // sends everything up to the end of the stream.
                    if (inpFile != null) bytesAvailable = inpFile.available();
                    else bytesAvailable = 0;

                    Log.i(TAG, "bytesAvailable: " + bytesAvailable);

                    // Chunks are at most 1,048,576 bytes each.
                    buffer = new byte[maxBufferSize];


                    output.writeBytes("Content-Length: " + bytesAvailable + lineEnd);
                    output.writeBytes(lineEnd);

                    int uploaded = 0;

                    if (inpFile != null) {
                        bytesRead = inpFile.read(buffer, 0, maxBufferSize);
                        // Stage 2 is reported once, after the first chunk has been read.
                        publishProgress(2);
                        // Reads go on until the end of the stream (-1), whatever available()
                        // reports on the way.
                        while (bytesRead > 0) {
                            output.write(buffer, 0, bytesRead);
                            output.flush();
                            // The running total is only logged.
                            uploaded += bytesRead;
                            bytesRead = inpFile.read(buffer, 0, maxBufferSize);

                        }
                        inpFile.close();
                    }
                    // On Android 10 and later fl stays null, so nothing is deleted here and the
                    // MediaStore image remains.
                    if (fl != null) fl.delete();
                    Log.i(TAG, "was send : " + uploaded);
                    // The blank line ends the file part, and the boundary with trailing hyphens
                    // closes the whole body.
                    output.writeBytes(lineEnd);
                    output.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    output.flush();


                    Log.i(TAG, "6: ");

                    // Reading the code sends the request and waits for the reply; anything other
                    // than 200 skips the message request below.
                    uploadCode = conn.getResponseCode();
                    Log.i(TAG, "responseCode" + uploadCode);

                    Log.i(TAG, "8: ");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Log.i(TAG, "9: ");
                    is = conn.getInputStream();
                    Log.i(TAG, "10: ");
                    byte[] byteBuffer = new byte[8192];
                    int bytesRead2;
                    while ((bytesRead2 = is.read(byteBuffer)) != -1) {
                        baos.write(byteBuffer, 0, bytesRead2);
                    }

                    // If the message is not sent afterwards, this upload reply is what gets parsed
                    // as JSON.
                    result = baos.toString("UTF-8");
                    Log.i(TAG, result);

                    is.close();
                    baos.close();
                    output.close();
                    conn.disconnect();


                }

                Log.i(TAG, "doInBackground:5 ");


                // The message is sent only after a successful upload, or at once when there is no
                // image to upload.
                if (uploadCode == HttpURLConnection.HTTP_OK) {
                    URL url = new URL("https://service.example/dozor/sendmessage");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setUseCaches(false);


                    // ImgPath repeats DateTm, which ties the message to the image uploaded under
                    // the same timestamp.
                    String urlParameters = "TitleProblem=" + URLEncoder.encode(TitleMessage, "UTF-8") +
                            "&btnSubmit=1" +
                            "&AuthorId=" + URLEncoder.encode(AuthorId, "UTF-8") +
                            "&ImgPath=" + URLEncoder.encode(DateTm, "UTF-8") +
                            "&TextProblem=" + URLEncoder.encode(BodyMessage, "UTF-8");
                    // These fields start as empty strings, so they are always appended, with empty
                    // values when not given.
                    if (Longitude != null)
                        urlParameters += "&" + "Longitude=" + URLEncoder.encode(Longitude, "UTF-8");
                    if (Latitude != null)
                        urlParameters += "&" + "Latitude=" + URLEncoder.encode(Latitude, "UTF-8");
                    if (Address != null)
                        urlParameters += "&" + "Address=" + URLEncoder.encode(Address, "UTF-8");

                    Log.i(TAG, urlParameters);
                    con.setRequestProperty("Content-Length", urlParameters.getBytes().length + "");
                    // URL-encoded text is ASCII only, so the byte count sent in Content-Length
                    // matches the UTF-8 body.
                    con.getOutputStream().write(urlParameters.getBytes(StandardCharsets.UTF_8));



                    int responseCode = con.getResponseCode();
                    Log.i(TAG, "responseCode" + responseCode);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    is = con.getInputStream();
                    byte[] byteBuffer = new byte[8192];
                    int bytesRead2;
                    while ((bytesRead2 = is.read(byteBuffer)) != -1) baos.write(byteBuffer, 0, bytesRead2);
                    result = baos.toString("UTF-8");
                    Log.i(TAG, result);
                    is.close();
                    baos.close();
                    con.disconnect();

                }


                Log.i(TAG, result);
                // An empty or non-JSON reply throws JSONException and ends with the "fail" text
                // and code -1.
                JSONObject dataJsonObj = new JSONObject(result);
                // A missing isOk keeps 100, which counts as failure.
                int resK = 100;
                if (dataJsonObj.has("isOk")) resK = dataJsonObj.getInt("isOk");
                String resultText = "";
                if (dataJsonObj.has("resultText")) resultText = dataJsonObj.getString("resultText");
                String ResultMessage = "";
                if (dataJsonObj.has("Message")) ResultMessage = dataJsonObj.getString("Message");
                Log.i(TAG, "isOk" + " =" + resK + " - " + resultText + " " + ResultMessage);

                TextOut = resultText + " " + ResultMessage;
                // Example: {"isOk":1,"resultText":"Saved"} gives "Saved" and code 1;
                // {"isOk":0,"resultText":"Bad","Message":"x"} gives "ERROR: Bad x" and code 0.
                if (resK == 1) {
                    TextOut = resultText;
                } else {
                    TextOut = "ERROR: " + TextOut;
                }
                ResultKod = resK;


            } catch (JSONException e) {
                Log.e(TAG, "Error parsing data " + e.toString());
                TextOut = "fail " + e.toString();

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString());
                TextOut = "Недопустимый символ. " + e.getMessage();
            } catch (Exception e) {
                Log.e(TAG, "err: " + e.toString());
                TextOut = e.toString() + " " + e.getMessage();
            } finally {

                // This closes a reply stream left open by an exception, and a failure to close
                // replaces the message text.
                try {
                    if (is != null) is.close();
                } catch (Exception e) {
                    TextOut = e.getMessage();
                }

            }

        }

        // The result travels in TextOut and ResultKod instead of the return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The activity gets the code and text only if it is still linked; the task then drops its
        // reference so the activity is not held after completion.
        if (ActivFrom != null) {
            ActivFrom.FinalSending(ResultKod, TextOut);
        }
        UnLink();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (ActivFrom != null) {
            // The activity receives stage 1 before the image is read and stage 2 once sending
            // starts.
            ActivFrom.SetProgress(values);
        }
    }

}
