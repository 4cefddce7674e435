/*
 * Walks a member through re-submitting the photos the server lists for retry. onCreate posts to
 * photo_retry_edit.php and fills two parallel lists, photoTypes and photoData, and index 0 of them
 * is the photo on screen. Change, or a tap on the photo, runs the permission check, the gallery
 * pick (request 1), a copy into a temp file, the system crop (request 2) and then uploadPhoto.
 * Delete uploads an empty photo instead. A successful upload sets photoChanged and shows Done,
 * which drops index 0 from both lists and shows the next entry, finishing when none remain.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoRetryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created by uploadPhoto; dismissed by the upload's response listener or by the shared error
     * listener.
     */
    ProgressDialog progressDialog;
    /**
     * Read from preferences in onCreate and sent, with token, as the id and token of both
     * requests.
     */
    String memberId;
    String token;

    Button doneButton;
    Button changeButton;
    Button deleteButton;
    ImageRound photoView;

    /**
     * After a pick this points at the temp copy under the external storage folder; the crop
     * overwrites that file and request 2 decodes and then deletes it.
     */
    private Uri imageUri;
    /**
     * FileProvider content URI for the same file as imageUri, passed to the crop activity as both
     * its input and its EXTRA_OUTPUT, so the crop writes over the copy in place.
     */
    private Uri cropUri;

    /**
     * Cropped image for the next upload; null makes uploadPhoto send an empty photo, and the
     * response then shows the placeholder.
     */
    Bitmap photoBitmap;
    /**
     * True once the current entry has been uploaded successfully; Done reads it to choose between
     * advancing and opening the picker again.
     */
    Boolean photoChanged = false;

    /**
     * Entry i here and in photoData come from the same return_data object; only index 0 is read,
     * and onClick removes both together to keep them aligned.
     */
    ArrayList<String> photoTypes = new ArrayList<String>();
    ArrayList<String> photoData = new ArrayList<String>();

    /**
     * Compresses to JPEG at quality 90 in memory and returns it as Base64 with DEFAULT flags,
     * which wraps lines; a null bitmap yields an empty string.
     */
    public static String encodeBitmap(Bitmap bitmap) {

        if(bitmap == null)
            return "";

        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOS);

        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Opens src and hands it to writeStream, closing the input in the finally whether or not the
     * copy works; an IOException from opening or copying gives false.
     */
    private static boolean copyFile(File src,File dst){

        try{
            InputStream srcStream = new FileInputStream(src);
            try{
                return writeStream(srcStream, dst);
            }finally{
                srcStream.close();
            }
        } catch (IOException e){
            return false;
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, creating or truncating dst; the output is
     * closed in the finally, but the caller owns and closes in. Returns true only after the whole
     * stream is written.
     */
    private static boolean writeStream(InputStream in,File dst){
        try{
            OutputStream out = new FileOutputStream(dst);
            try{
                byte[] buf=new byte[4096];
                for(;;){
                    int r = in.read(buf);
                    if (r < 0){
                        break;
                    }
                    out.write(buf,0,r);
                }
            }finally{
                out.close();
            }
            return true;
        } catch (IOException e){
            return false;
        }
    }

    /**
     * Shared by both requests, so a failure on the initial load and a failed upload both close the
     * screen, with an upload's progress dialog.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The load request shows no dialog, so progressDialog can still be null when that
                // request fails.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                finish();
            }
        };
    }

    /**
     * On API 23 and up, if either storage permission is missing, both are requested with code 9
     * and the method returns; onRequestPermissionsResult then calls pickImage. Earlier versions go
     * straight to the picker.
     */
    private void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            for(String permission : permissions)
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 9);
                    return;
                }
        }

        pickImage();
    }

    private void pickImage() {

        // Request code 1 matches case 1 of onActivityResult, which turns the returned URI into a
        // file path.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("vnd.android.cursor.dir/image");
        startActivityForResult(galleryIntent, 1);
    }

    private void uploadPhoto() {


        // Indeterminate and not cancelable, so it stays up until the response or error listener
        // dismisses it.
        progressDialog = ProgressDialog.show(PhotoRetryActivity.this, "", getResources().getString(R.string.msg_photo_update_waiting), true, false);

        // No entries left means nothing to upload against, so the screen closes.
        if(photoTypes.size() == 0) {
            finish();
            return;
        }

        StringRequest uploadRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/photo_retry_edit_ok.php"),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        try {
                            if(progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            String jsonString = (String) response;
                            JSONObject jsonObject = new JSONObject(jsonString);

                            // return_code arrives as a string; 0 means success. A non-numeric
                            // value throws NumberFormatException, which the last catch turns into
                            // a toast.
                            int resultCode = Integer.parseInt(jsonObject.getString("return_code"));
                            String resultMsg = jsonObject.getString("return_msg");

                            if (resultCode == 0) {

                                // A null bitmap means the upload sent an empty photo, so the view
                                // gets a null URL and then the local placeholder drawable.
                                if(photoBitmap == null) {
                                    Bitmap placeholderBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_photo_select);
                                    photoView.setImageUrl(null, null);
                                    photoView.setImageBitmap(placeholderBitmap);
                                }
                                else {
                                    photoView.setImageBitmap(photoBitmap);
                                }

                                // Lets Done advance to the next entry instead of reopening the
                                // picker.
                                photoChanged = true;
                                doneButton.setVisibility(View.VISIBLE);
                            } else {

                                CommonUtils.createMessageDialog(PhotoRetryActivity.this, resultMsg, getResources().getString(R.string.common_done), null).show();
                            }

                        } catch (JSONException e) {

                            CommonUtils.createMessageDialog(PhotoRetryActivity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done), null).show();
                            e.printStackTrace();

                        } catch(Exception e) {

                            Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                createErrorListener()) {
            @Override
            protected Map<String, String> getParams() {

                // Volley calls getParams when it sends the request, so photoBitmap is encoded at
                // that moment, not when uploadPhoto was called.
                String photo = "";

                if(photoBitmap == null)
                    photo = "";
                else
                    photo = encodeBitmap(photoBitmap);

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", memberId);
                params.put("token", token);

                params.put("photo", photo);
                // The photo type of entry 0 tells the server which listed photo this upload
                // replaces.
                params.put("photo_type", photoTypes.get(0));

                params.put("language", CommonUtils.getLanguage(getBaseContext()));

                return params;
            }
        };

        StartApplication.getInstance().addToRequestQueue(uploadRequest);
    }

    /**
     * Loads entry 0's URL through the shared ImageLoader, hides Delete when its type is "1" and
     * hides Done until an upload succeeds. With no entries it closes the screen.
     */
    final void showCurrentPhoto() {

        if(photoTypes.size() == 0) {
            finish();
            return;
        }

        ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();
        photoView.setImageUrl(photoData.get(0), imageLoader);

        if(photoTypes.get(0).equals("1"))
            deleteButton.setVisibility(View.GONE);
        else
            deleteButton.setVisibility(View.VISIBLE);

        changeButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {

            // Cases 0 and 1 break out of the switch into the crop request below, case 1 once its
            // copy is made. Cases 2 and default return before it.
            if (resultCode == RESULT_OK) {

                switch (requestCode) {

                case 0: {

                    // crop the image already at imageUri
                    break;
                }

                case 1: {

                    // data.getData() is the picked image's URI; when it is null, the query below
                    // falls back to the whole external images table, sorted newest by
                    // DATE_MODIFIED.
                    imageUri = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // The local copy takes the fallback so the field keeps the value returned by
                    // the picker.
                    Uri imageUri = this.imageUri;

                    if (imageUri == null) {

                        imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }

                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " desc");

                    File image = null;

                    try {
                        // Only the first row is used, which with the fallback is the most recently
                        // modified image; an empty or null cursor leaves image null.
                        if (cursor != null && cursor.getCount() > 0) {

                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                            cursor.moveToFirst();

                            String imageFilePath = cursor.getString(columnIndex);

                            image = new File(imageFilePath);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    // The millisecond clock keeps each temp name distinct between picks.
                    String fileName = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";

                    // The folder is created first so the FileOutputStream in writeStream has a
                    // parent directory.
                    File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doodoo");

                    if(!path.exists())
                        path.mkdirs();

                    path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doodoo/", fileName);

                    // From here on the field points at the copy, which the crop request and case 2
                    // both use.
                    this.imageUri = Uri.fromFile(path);
                    // A copy that fails opens no crop screen.
                    if (!copyFile(image, new File(this.imageUri.getPath()))) {
                        Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        return;
                    }

                    break;
                }

                case 2: {

                    // Reads the file the crop was told to write through cropUri.
                    photoBitmap = BitmapFactory.decodeFile(this.imageUri.getPath());
                    // A crop that wrote no image uploads nothing: an empty photo would delete this
                    // one.
                    if (photoBitmap == null) {
                        new File(imageUri.getPath()).delete();
                        Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // upload photo to server. continue in the requested result of uploading photo
                    uploadPhoto();

                    File tempFile = new File(imageUri.getPath());
                    if (tempFile.exists())
                        tempFile.delete();

                    return;
                }

                default:
                    return;
                }

                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws and the catch below shows a toast.
                this.cropUri = FileProvider.getUriForFile(PhotoRetryActivity.this, "com.alvolia.android.dating.doodoo", new File(this.imageUri.getPath()));
                // Grants access to the camera package by name, besides the flags on the intent, so
                // it can read and write the content URI.
                grantUriPermission("com.android.camera", this.cropUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(this.cropUri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Asks for an 800 by 800 square written to cropUri, with no bitmap returned in the
                // result.
                intent.putExtra("outputX", 800);
                intent.putExtra("outputY", 800);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("crop", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cropUri);
                intent.putExtra("return-data", false);

                startActivityForResult(intent, 2);

                return;
            }


            // Reached only when the result is not OK, such as a cancelled pick or crop; it removes
            // the temp copy left by the pick step.
            if (imageUri != null) {

                File tempFile = new File(imageUri.getPath());
                if (tempFile.exists())
                    tempFile.delete();
            }

        } catch(Exception e) {

            // Covers failures such as a null data intent in case 1 or a path that cannot be
            // copied.
            Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_change:
            case R.id.img_photo1:

                // Both the Change button and a tap on the photo start the same pick-and-crop
                // chain.
                checkStoragePermission();
                break;

            case R.id.btn_delete:

                // A null bitmap makes uploadPhoto send an empty photo.
                photoBitmap = null;
                uploadPhoto();
                break;

            case R.id.btn_done:

                // Done with no successful upload for this entry opens the picker again instead of
                // skipping it.
                if(!photoChanged) {
                    checkStoragePermission();
                    break;
                }

                // Both lists drop index 0 together, so the next entry moves to index 0.
                photoTypes.remove(0);
                photoData.remove(0);

                if(photoTypes.size() == 0) {
                    finish();
                    break;
                }

                showCurrentPhoto();
                // Reset after showCurrentPhoto so the new entry needs its own upload before Done
                // advances.
                photoChanged = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_photo_retry);

        // Missing preferences give empty strings, which are sent as they are.
        memberId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");


        doneButton = (Button) findViewById(R.id.btn_done);
        changeButton = (Button) findViewById(R.id.btn_change);
        deleteButton = (Button) findViewById(R.id.btn_delete);

        photoView = (ImageRound) findViewById(R.id.img_photo1);

        doneButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        photoView.setOnClickListener(this);

        // get photo data
        StringRequest loadRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/photo_retry_edit.php"),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        try {

                            String jsonString = (String) response;
                            JSONObject jsonObject = new JSONObject(jsonString);

                            int resultCode = Integer.parseInt(jsonObject.getString("return_code"));
                            String resultMsg = jsonObject.getString("return_msg");

                            if (resultCode == 0) {

                                // Each element of return_data adds one entry to both lists; an
                                // empty array makes showCurrentPhoto close the screen.
                                JSONArray jsonArray = jsonObject.getJSONArray("return_data");
                                JSONObject extraData = jsonObject.getJSONObject("extra_data");

                                String photoMessage = extraData.getString("photo_message");

                                TextView photoMessageView = (TextView) findViewById(R.id.tvw_photo_guide);

                                for(int i = 0; i < jsonArray.length(); i ++) {

                                    JSONObject photoObject = jsonArray.getJSONObject(i);

                                    String photoType = photoObject.getString("photo_type");
                                    String photo = photoObject.getString("photo");

                                    photoTypes.add(photoType);
                                    photoData.add(photo);
                                }

                                photoMessageView.setText(photoMessage);

                                showCurrentPhoto();

                            } else {

                                // A non-zero return_code closes the screen, since there is nothing
                                // to show.
                                Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                finish();
                            }

                        } catch (JSONException e) {

                            Toast.makeText(PhotoRetryActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                            finish();

                            e.printStackTrace();
                        }
                    }
                },
                createErrorListener()) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", memberId);
                params.put("token", token);

                params.put("language", CommonUtils.getLanguage(getBaseContext()));

                return params;
            }
        };

        StartApplication.getInstance().addToRequestQueue(loadRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 9 matches checkStoragePermission. Only the first result, the read permission, is
        // checked before opening the picker.
        if (requestCode == 9) {

            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getApplicationContext(), R.string.msg_permissions_save_not, Toast.LENGTH_SHORT).show();
                return;
            }

            pickImage();
        }
    }
}
