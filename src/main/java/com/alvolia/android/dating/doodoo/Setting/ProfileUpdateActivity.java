/*
 * Loads the profile of the user whose id and token sit in preferences, shows it, and lets the user
 * change five photo slots, the wanted-keyword list and the introduction. onCreate posts the id and
 * token to profile_edit and fills the text views, the photo views and the photoSet flags from the
 * reply. Tapping a photo slot records photoIndex and selectedPhotoView, then a list dialog offers
 * update or delete. Update runs storage permission, gallery pick (request 1), a copy into a temp
 * file, a square crop (request 2) and a Base64 JPEG upload. Delete posts an empty photo. Popup
 * results 13 and 11 post the keyword codes, guarded by keywordPending; result 12 only changes the
 * introduction text on screen.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
import com.alvolia.android.dating.doodoo.Other.PopupIntroductionActivity;
import com.alvolia.android.dating.doodoo.Other.PopupKeywordActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ProfileUpdateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Slots 1 to 5 in screen order; photoView1 is the main photo, which the dialog never offers to
     * delete.
     */
    ImageRound photoView1, photoView2, photoView3, photoView4, photoView5;
    TextView profileView, sexView, birthdayView, wantView, introView;
    /**
     * Read once in onCreate, with "" as the default, and sent as id and token in every request on
     * this screen.
     */
    String userId, userToken;
    /**
     * One-based slot number, 1 to 5, set in onClick before the dialog opens. It is sent as
     * photo_type and indexes photoSet as photoIndex - 1, so slot 3 uses photoSet[2].
     */
    int photoIndex;
    /**
     * True while a keyword save is in flight. The response listener or the shared error listener
     * sets it back to false.
     */
    Boolean keywordPending = false;
    /**
     * Held in a field so the upload's response listener and the shared error listener can both
     * dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Whether each slot holds a photo, with index 0 for slot 1. onCreate, a successful upload and
     * a successful delete update it, and onClick reads it to decide whether the delete choice is
     * offered.
     */
    Boolean[] photoSet = {false, false, false, false, false};

    /**
     * The view of the slot being changed and the cropped image meant for it. Both must be set
     * before the upload or delete reply arrives, because the listeners write into them.
     */
    ImageRound selectedPhotoView;
    Bitmap selectedBitmap;

    /**
     * File URI of the temp copy under the doodoo folder in external storage. The crop writes its
     * output back into this same file through cropUri, so case 2 decodes photoUri's path.
     */
    private Uri photoUri;
    /**
     * content URI that FileProvider makes for the photoUri file, so the crop activity can read and
     * write it.
     */
    private Uri cropUri;

    /**
     * JPEG at quality 90, then Base64.DEFAULT, which wraps the text with line breaks. A null
     * bitmap yields "".
     */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Returns false on any IOException. A null src makes the FileInputStream constructor throw
     * NullPointerException, which is not an IOException, so it passes up to onActivityResult's
     * outer catch.
     */
    private static boolean copyFile(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            try {
                // The input is closed in the finally below whether the copy succeeds or throws.
                // copyStream closes only its output.
                return copyStream(in, dst);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates or overwrites dst and copies until read returns -1. Returns false if opening,
     * reading or writing fails, and the output is still closed in that case.
     */
    private static boolean copyStream(InputStream input, File dst) {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = input.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                return true;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shared by every request on this screen. Any network failure clears keywordPending, so a
     * failed keyword save does not lock out later ones, and closes a photo upload's progress
     * dialog.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                keywordPending = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    CommonUtils.createMessageDialog(ProfileUpdateActivity.this,
                            getResources().getString(R.string.msg_service_connect_fail),
                            getResources().getString(R.string.common_done), null).show();
                } catch (Exception e) {
                    Toast.makeText(ProfileUpdateActivity.this,
                            R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * The result comes back to onActivityResult as request code 1.
     */
    final void openGallery() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType(MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(i, 1);
    }

    /**
     * which is the position in the list dialog: 0 is update and 1 is delete, matching the items
     * array in onClick. Slot 1 gets a one-entry list, so it can only yield 0.
     */
    private DialogInterface.OnClickListener createPhotoDialogListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Runtime permissions exist only from Android M. Earlier versions go straight
                    // to the gallery.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] dangerousPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        for (int i = 0; i < dangerousPermissions.length; i++) {
                            // If either storage permission is missing, both are requested together.
                            if (ActivityCompat.checkSelfPermission(ProfileUpdateActivity.this, dangerousPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                                // Request code 9 is handled in onRequestPermissionsResult, which
                                // opens the gallery if the grant succeeds. Dismissing and
                                // returning here keeps the gallery from opening twice.
                                ActivityCompat.requestPermissions(ProfileUpdateActivity.this, dangerousPermissions, 9);
                                dialog.dismiss();
                                return;
                            }
                        }
                    }
                    openGallery();
                } else if (which == 1) {
                    // Delete is the upload request with an empty photo value for this slot's
                    // photo_type.
                    StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(),
                            "/setting/profile_edit_photo_ok.php"),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jObject = new JSONObject(response);
                                        // return_code arrives as a string. A non-numeric value
                                        // throws NumberFormatException, which the catch below
                                        // turns into a toast.
                                        int returnCode = Integer.parseInt(jObject.getString("return_code"));
                                        String returnMsg = jObject.getString("return_msg");
                                        if (returnCode == 0) {
                                            Toast.makeText(ProfileUpdateActivity.this, returnMsg, Toast.LENGTH_LONG).show();
                                            // On success the slot shows the placeholder again and
                                            // its flag clears, so the next tap offers update only.
                                            selectedPhotoView.setImageResource(R.drawable.ic_photo_select);
                                            photoSet[photoIndex - 1] = false;
                                        } else {
                                            CommonUtils.createMessageDialog(ProfileUpdateActivity.this, returnMsg, getResources().getString(R.string.common_done), null).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(ProfileUpdateActivity.this,
                                                R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, createErrorListener()) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", userId);
                            params.put("token", userToken);
                            params.put("photo", "");
                            params.put("photo_type", String.valueOf(photoIndex));

                            return params;
                        }
                    };

                    StartApplication.getInstance().addToRequestQueue(request);
                }

                // Reached after the delete branch, and after the update branch once permissions
                // are already held.
                dialog.dismiss();
            }
        };
    }

    /**
     * Two stages. The first switch drives the photo pipeline for codes 0, 1 and 2 inside a
     * catch-all. The second handles the popup codes 11, 12 and 13, and only for RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        try {
            // Any non-OK result, including a cancelled popup, deletes the file at photoUri's path
            // if there is one, so a cancelled crop leaves no temp copy. The return also skips the
            // popup stage, which needs RESULT_OK anyway.
            if (resultCode != Activity.RESULT_OK) {
                if (photoUri != null) {
                    File file = new File(photoUri.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                return;
            }

            switch (requestCode) {
                case 1:
                    // photoUri briefly holds the gallery's content URI here. It is replaced by the
                    // temp file URI below before anything else reads it.
                    photoUri = imageReturnedIntent.getData();
                    Uri originalUri = photoUri;

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // With no URI returned, the query runs on all external images sorted by newest
                    // first, so the newest image is taken.
                    if (originalUri == null)
                        originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null,
                            MediaStore.Images.Media.DATE_MODIFIED + " desc");
                    File selectedFile = null;

                    try {
                        // An empty or null cursor leaves selectedFile null. copyFile then throws,
                        // and the outer catch shows a toast.
                        if (cursor != null && cursor.getCount() > 0) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String imagePath = cursor.getString(columnIndex);
                            selectedFile = new File(imagePath);
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    // For example, at millisecond time 1700000000000 the copy is
                    // tmp_1700000000000.jpg in the doodoo folder of external storage.
                    String filename = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
                    File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/doodoo");
                    // The folder is made on first use so that FileOutputStream can create the file
                    // inside it.
                    if (!dir.exists())
                        dir.mkdirs();
                    photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/doodoo/", filename));
                    // A copy that fails opens no crop screen.
                    if (!copyFile(selectedFile, new File(photoUri.getPath()))) {
                        Toast.makeText(this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        break;
                    }

                // Case 1 falls through on purpose. After copying the picked image into the temp
                // file, it goes on into case 0 and opens the crop screen on that file. A direct
                // case 0 result relies on photoUri being set already.
                case 0:
                    // The authority string must match the FileProvider that the app declares, or
                    // getUriForFile throws and the outer catch shows a toast.
                    cropUri = FileProvider.getUriForFile(this, "com.alvolia.android.dating.doodoo", new File(photoUri.getPath()));
                    // Grants the package named com.android.camera read and write on the URI. The
                    // intent flags below grant the same to whatever activity handles the crop.
                    grantUriPermission("com.android.camera", cropUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(cropUri, "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Asks for a square 800 by 800 result written to cropUri rather than returned
                    // as data, so case 2 reads it from the file.
                    intent.putExtra("outputX", 800);
                    intent.putExtra("outputY", 800);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    intent.putExtra("crop", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                    intent.putExtra("return-data", false);
                    startActivityForResult(intent, 2);
                    break;
                case 2:
                    // Decodes the crop's output from the temp file into memory. The upload encodes
                    // this bitmap, not the file.
                    selectedBitmap = BitmapFactory.decodeFile(photoUri.getPath());
                    // A crop that wrote no image uploads nothing: an empty photo would delete the
                    // slot.
                    if (selectedBitmap == null) {
                        new File(photoUri.getPath()).delete();
                        Toast.makeText(this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Not cancelable by the user. It stays until the response listener or the
                    // error listener dismisses it.
                    progressDialog = ProgressDialog.show(ProfileUpdateActivity.this, "", getResources().getString(R.string.msg_photo_update_waiting), true, false);
                    StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(),
                            "/setting/profile_edit_photo_ok.php"),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        // Dismissed before parsing, so a bad reply does not leave
                                        // the dialog up.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        JSONObject jObject = new JSONObject(response);
                                        int returnCode = Integer.parseInt(jObject.getString("return_code"));
                                        String returnMsg = jObject.getString("return_msg");
                                        if (returnCode == 0) {
                                            CommonUtils.createMessageDialog(ProfileUpdateActivity.this, returnMsg, getResources().getString(R.string.common_done), null).show();
                                            // The slot shows the new bitmap and is marked as set
                                            // only on return_code 0. On any other code the old
                                            // image and flag stay.
                                            selectedPhotoView.setImageBitmap(selectedBitmap);
                                            photoSet[photoIndex - 1] = true;
                                        } else {
                                            CommonUtils.createMessageDialog(ProfileUpdateActivity.this, returnMsg, getResources().getString(R.string.common_done), null).show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(ProfileUpdateActivity.this,
                                                R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            }, createErrorListener()) {
                        @Override
                        protected Map<String, String> getParams() {
                            // Encoded when Volley builds the body, so selectedBitmap must still
                            // hold this crop at that moment.
                            String base64Photo = encodeBitmap(selectedBitmap);

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", userId);
                            params.put("token", userToken);
                            params.put("photo", base64Photo);
                            params.put("photo_type", String.valueOf(photoIndex));

                            return params;
                        }
                    };

                    StartApplication.getInstance().addToRequestQueue(request);

                    // Safe to remove once the request is queued, because the image is already
                    // decoded into selectedBitmap.
                    File selectedPhotoFile = new File(photoUri.getPath());
                    if (selectedPhotoFile.exists()) {
                        selectedPhotoFile.delete();
                    }

                    break;
            }
        } catch (Exception e) {
            Toast.makeText(this,
                    R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 13 comes from the keyword popup and changes the list first. Code 11 falls
                // into the same path and only posts the codes already stored in wantView's tag.
                case 13:
                case 11:
                    // A save already in flight makes this result return without sending. Code 13
                    // then leaves its new text and tag unset as well.
                    if (keywordPending)
                        return;

                    keywordPending = true;

                    if (requestCode == 13) {
                        // result_data is the text shown on screen and result_code is the code list
                        // stored in the tag. The tag is what gets sent.
                        wantView.setText(imageReturnedIntent.getStringExtra("result_data"));
                        wantView.setTag(imageReturnedIntent.getStringExtra("result_code"));
                    }

                    StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(),
                            "/setting/profile_edit_keyword_ok.php"),
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Cleared before parsing, so a malformed reply still allows
                                    // the next save.
                                    keywordPending = false;
                                    try {
                                        JSONObject jObject = new JSONObject(response);
                                        int returnCode = Integer.parseInt(jObject.getString("return_code"));
                                        String returnMsg = jObject.getString("return_msg");
                                        if (returnCode != 0) {
                                            CommonUtils.createMessageDialog(ProfileUpdateActivity.this, returnMsg, getResources().getString(R.string.common_done), null).show();
                                        }
                                    } catch (JSONException jsonEx) {
                                        Toast.makeText(ProfileUpdateActivity.this,
                                                R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                                    } catch (WindowManager.BadTokenException winEx) {
                                    }
                                }
                            }, createErrorListener()) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", userId);
                            params.put("token", userToken);
                            // code_type 1 matches the code_type extra that onClick passes to
                            // PopupKeywordActivity.
                            params.put("code_type", "1");
                            params.put("keyword", wantView.getTag().toString());
                            params.put("language", CommonUtils.getLanguage(getBaseContext()));

                            return params;
                        }
                    };

                    StartApplication.getInstance().addToRequestQueue(request);

                    break;
                case 12:
                    // Only the text on screen changes. This screen sends no request for the
                    // introduction.
                    introView.setText(imageReturnedIntent.getStringExtra("result_data"));

                    break;
            }
        }
    }

    /**
     * items offers update and delete, and items_select offers only update. The list chosen decides
     * which which-values the photo dialog listener can receive.
     */
    public void onClick(View view) {
        final String[] items;
        final String[] items_select;

        items = new String[]{getResources().getString(R.string.setting_select_photo_update),
                getResources().getString(R.string.setting_select_photo_delete)};
        items_select = new String[]{getResources().getString(R.string.setting_select_photo_update)};

        switch (view.getId()) {
            case R.id.tvw_introduction:
                Intent popup = new Intent(this, PopupIntroductionActivity.class);
                popup.putExtra("introduction_data", introView.getText().toString());
                // The current text goes to the popup, and the edited text comes back as request
                // 12.
                startActivityForResult(popup, 12);

                return;
            case R.id.tvw_want:
                popup = new Intent(this, PopupKeywordActivity.class);
                // The tag holds the selected keyword codes. It is null until onCreate's reply sets
                // it, and then "" is passed.
                String keyword_code = wantView.getTag() != null ? wantView.getTag().toString() : "";
                popup.putExtra("select_data", keyword_code);
                popup.putExtra("code_type", "1");
                // The popup is told to accept between 3 and 10 selections. Its result comes back
                // as request 13.
                popup.putExtra("min_count", 3);
                popup.putExtra("max_count", 10);
                startActivityForResult(popup, 13);

                return;
            case R.id.img_photo1: // the main photo can only be replaced, never deleted
                // photoIndex and selectedPhotoView are set before the dialog, because the dialog
                // listener and the later upload read them.
                photoIndex = 1;
                selectedPhotoView = (ImageRound) findViewById(R.id.img_photo1);
                CommonUtils.createListDialog(ProfileUpdateActivity.this,
                        items_select, createPhotoDialogListener()).show();
                return;
            case R.id.img_photo2:
                photoIndex = 2;
                selectedPhotoView = (ImageRound) findViewById(R.id.img_photo2);
                // The delete choice appears only when photoSet marks this slot as holding a photo.
                CommonUtils.createListDialog(ProfileUpdateActivity.this,
                        photoSet[photoIndex - 1] ? items : items_select, createPhotoDialogListener()).show();

                return;
            case R.id.img_photo3:
                photoIndex = 3;
                selectedPhotoView = (ImageRound) findViewById(R.id.img_photo3);
                CommonUtils.createListDialog(ProfileUpdateActivity.this,
                        photoSet[photoIndex - 1] ? items : items_select, createPhotoDialogListener()).show();

                return;
            case R.id.img_photo4:
                photoIndex = 4;
                selectedPhotoView = (ImageRound) findViewById(R.id.img_photo4);
                CommonUtils.createListDialog(ProfileUpdateActivity.this,
                        photoSet[photoIndex - 1] ? items : items_select, createPhotoDialogListener()).show();

                return;
            case R.id.img_photo5:
                photoIndex = 5;
                selectedPhotoView = (ImageRound) findViewById(R.id.img_photo5);
                CommonUtils.createListDialog(ProfileUpdateActivity.this,
                        photoSet[photoIndex - 1] ? items : items_select, createPhotoDialogListener()).show();

                return;
            default:
                return;
        }
    }

    /**
     * Binds views and click listeners, then asks the server for the current profile. Every photo
     * and popup flow above relies on the id, token and flags set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting_profile_update);

        // Both fall back to "" when nothing is stored. The empty values are then sent as they are.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        userToken = PreferenceUtils.getString(getBaseContext(), "token", "");

        photoView1 = (ImageRound) findViewById(R.id.img_photo1);
        photoView2 = (ImageRound) findViewById(R.id.img_photo2);
        photoView3 = (ImageRound) findViewById(R.id.img_photo3);
        photoView4 = (ImageRound) findViewById(R.id.img_photo4);
        photoView5 = (ImageRound) findViewById(R.id.img_photo5);
        profileView = (TextView) findViewById(R.id.tvw_profile);
        sexView = (TextView) findViewById(R.id.tvw_sex);
        birthdayView = (TextView) findViewById(R.id.tvw_birthday);
        wantView = (TextView) findViewById(R.id.tvw_want);
        introView = (TextView) findViewById(R.id.tvw_introduction);

        wantView.setOnClickListener(this);
        introView.setOnClickListener(this);

        photoView1.setOnClickListener(this);
        photoView2.setOnClickListener(this);
        photoView3.setOnClickListener(this);
        photoView4.setOnClickListener(this);
        photoView5.setOnClickListener(this);

        // Reply fields are read inside return_data. A missing key throws JSONException before any
        // setText runs, so the screen keeps its layout values and shows a toast.
        StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(),
                "/setting/profile_edit.php"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObject = new JSONObject(response);
                            JSONObject data = jObject.getJSONObject("return_data");
                            String profile = data.getString("profile");
                            String sex = data.getString("sex");
                            String birthday = data.getString("birthday");
                            String introduction = data.getString("introduction");
                            String want = data.getString("want");
                            String want_code = data.getString("want_code");
                            String keyword = data.getString("keyword");
                            String keyword_code = data.getString("keyword_code");
                            String photo_1 = data.getString("photo1");
                            String photo_2 = data.getString("photo2");
                            String photo_3 = data.getString("photo3");
                            String photo_4 = data.getString("photo4");
                            String photo_5 = data.getString("photo5");

                            profileView.setText(profile);
                            // Only "2" shows female; any other value, including an empty one,
                            // shows male.
                            sexView.setText(sex.equals("2") ? getResources().getString(R.string.common_female) :
                                    getResources().getString(R.string.common_male));
                            birthdayView.setText(birthday);
                            introView.setText(introduction);
                            wantView.setText(want);
                            // The tag keeps the code list that the keyword popup and the keyword
                            // save read.
                            wantView.setTag(want_code);

                            ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();
                            // Slot 1 is always loaded and flagged, even when its URL is empty, so
                            // it never offers delete. Slots 2 to 5 are loaded and flagged only
                            // when their URL is non-empty.
                            photoView1.setImageUrl(photo_1, imageLoader);
                            photoSet[0] = true;

                            if (!photo_2.equals("")) {
                                photoView2.setImageUrl(photo_2, imageLoader);
                                photoSet[1] = true;
                            }

                            if (!photo_3.equals("")) {
                                photoView3.setImageUrl(photo_3, imageLoader);
                                photoSet[2] = true;
                            }

                            if (!photo_4.equals("")) {
                                photoView4.setImageUrl(photo_4, imageLoader);
                                photoSet[3] = true;
                            }

                            if (!photo_5.equals("")) {
                                photoView5.setImageUrl(photo_5, imageLoader);
                                photoSet[4] = true;
                            }
                        } catch (JSONException jsonEx) {
                            Toast.makeText(ProfileUpdateActivity.this,
                                    R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                            jsonEx.printStackTrace();
                        } catch (Exception e) {
                            Toast.makeText(ProfileUpdateActivity.this,
                                    R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                }, createErrorListener()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", userToken);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));

                return params;
            }
        };

        StartApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Adds nothing to the base behaviour. Queued requests and the progress dialog are not
     * cancelled here.
     */
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9:
                // Checks just the first result, which is READ_EXTERNAL_STORAGE in the order
                // requested. On denial it shows a fixed toast and does not open the gallery.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    Toast.makeText(getApplicationContext(), "저장 권한을 허용하셔야 해당 기능을 이용하실 수 있습니다.", Toast.LENGTH_SHORT).show();
                }

                return;
        }
    }
}
