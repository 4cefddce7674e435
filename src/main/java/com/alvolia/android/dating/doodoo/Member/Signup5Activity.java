/*
 * Runs the profile-photo step of signup. On start it posts id and token to the photo-info endpoint
 * to show any saved photo and guide text. It then lets the user pick a gallery image, copies it to
 * a temporary JPEG in external storage, hands that file to the system crop activity, and uploads
 * the cropped result as Base64. onActivityResult drives the chain: request 1 (gallery) falls
 * through to the crop launch, and request 2 (crop) decodes and uploads, so photoUri must still
 * point at the temporary file when the crop returns. hasPhoto is set by either the info response
 * or a successful upload, and it decides whether the signup button posts the step and opens
 * Signup6Activity or starts picking a photo instead.
 */
package com.alvolia.android.dating.doodoo.Member;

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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageRound;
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

/**
 * 회원가입 5단계 프로필사진
 */
public class Signup5Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Read from preferences in onCreate and sent as "id" with every request here; token is sent
     * alongside it as "token".
     */
    String userId;
    String token;

    /**
     * Shown during the photo upload and the signup post, and dismissed by the success listener, by
     * createErrorListener, or by the catch in onActivityResult.
     */
    ProgressDialog progressDialog;

    /**
     * After a gallery result this is replaced by the file URI of the temporary copy, so the crop
     * writes into that file and case 2 decodes the same path.
     */
    private Uri photoUri;
    /**
     * Content URI for the same temporary file, built through FileProvider so the crop activity can
     * read and write it.
     */
    private Uri cropUri;

    ImageRound photoView;
    /**
     * The decoded crop is kept in memory because the upload body is built from it later, after the
     * temporary file has been deleted.
     */
    Bitmap photoBitmap;

    /**
     * 종료처리용
     */
    private boolean exitPending = false;
    /**
     * Clears exitPending when message 0 arrives, which onBackPressed posts with a 2000 ms delay.
     */
    Handler handler = new Handler() {
    	@Override
    	public final void handleMessage(Message msg){
    		if(msg.what == 0 )exitPending = false;
    	}
    };

    /**
     * Becomes true when the info response carries a photo URL or an upload returns code 0; the
     * signup button checks it.
     */
    Boolean hasPhoto = false;
    /**
     * Filled from photo1_message in the info response; when it is not empty it is shown in a
     * dialog before picking starts.
     */
    String photoMessage = "";

    public static String encodeBitmap(Bitmap bitmap) {
    	// A null bitmap gives an empty string, so the photo1 parameter is sent empty rather than
    	// throwing.
    	if ( bitmap == null ) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        // JPEG at quality 90, Base64 with the DEFAULT flag, which wraps the output with line
        // breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    // source 를 destination 에 복사하는 static 함수.
    private static boolean copyFile(File source, File destination) {
        // Returns false when the source cannot be opened or the copy fails, and closes the input
        // in finally even when copyStream throws or fails.
        boolean result = false;
        try {
            InputStream in = new FileInputStream(source);
            try {
                result = copyStream(in, destination);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    // InputStream 을 받아서 File 에 복사하는 static 함수.
    private static boolean copyStream(InputStream input, File destination) {
        // Creates or overwrites destination, and returns true only once the output has closed
        // without an IOException.
        boolean result = false;
        try {
            OutputStream output = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[4096];
                // 4k 씩 덩어리로 읽음.
                int read;
                // read returns -1 at end of stream, so the loop ends there; a zero-length read
                // writes nothing and reads again.
                while((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
            }
            result = true;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    // 서버와의 접속실패시 발생되는 메소드
    private Response.ErrorListener createErrorListener() {
        // Shared by the upload and the signup post, so it dismisses whichever progress dialog is
        // showing.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if ( progressDialog != null && progressDialog.isShowing() )
                {
                    progressDialog.dismiss();
                }

                // 응답 오류메시지 표시
                try {
                    CommonUtils.createMessageDialog(Signup5Activity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done),null).show();
                }
                catch(Exception e)
                {
                	// Used only when building or showing the dialog throws.
                	Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private void openGallery()
	{
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        // Request code 1 routes the pick back to case 1 of onActivityResult.
        startActivityForResult(intent, 1);
	}

    // Android 6(M) 추가 권한관련 처리
	public void checkPermissionsAndPick() {

	    // Below Android 6 storage permissions come with installation, so the code goes straight to
	    // the gallery.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			String[] permissions = {
				android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			};

			boolean need_request_permission = false;
			for( String permission : permissions ) {
				if ( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					need_request_permission = true;
					break;
				}
			}

			// If any permission is missing, both are requested, and the answer arrives in
			// onRequestPermissionsResult under request code 9 instead of the gallery opening now.
			if ( need_request_permission ) {
				// Permission is not granted
				ActivityCompat.requestPermissions(this,permissions, 9);
				return;
	        }
	    }

		// 권한 요청이 없는 플랫폼일 경우 또는 권한 요청이 이미 처리 된 경우
	    openGallery();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A cancelled gallery or crop result deletes the file at photoUri, if one exists, and
            // stops the chain.
            if (resultCode != RESULT_OK ) {
                    // 실패시...
                    // 사진을 취소하면 임시 파일 삭제
                    if ( photoUri != null ) {
                    	File file_tmp = new File(photoUri.getPath());
                        if ( file_tmp.exists() ) file_tmp.delete();
                    }

                return;
            }

            switch( requestCode )
            {
                // Code 0 breaks out of the switch just like case 1, so it also reaches the crop
                // launch with whatever photoUri holds.
                case 0:
                	break;
	            case 1:
	            {
	            	// 갤러리 사진 가져오기

	            	photoUri = data.getData();

	                Uri contentUri = photoUri;
	                String[] proj = {MediaStore.Images.Media.DATA};
	                // With no URI from the picker, the query runs on the whole external image
	                // table sorted newest first, so the most recently modified image becomes the
	                // first row.
	                if( contentUri == null ) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	                Cursor cursor = getContentResolver().query(contentUri, proj, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED+" desc");
	                // data.getData() 에는 갤러리에서 선택한 사진의 Uri가 넘어옵니다.

	                File file_photo = null;

	                // Only the first row's DATA path is used. If no row comes back, file_photo
	                // stays null. The cursor is closed either way.
	                try {
	                	if(cursor != null && cursor.getCount() > 0){
	                		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                		cursor.moveToFirst();
	                		String imgPath = cursor.getString(column_index);
	                		file_photo = new File(imgPath);
	                	}
	                } finally {
	                	if(cursor!=null){
	                		cursor.close();
	                	}
	                }

	                /*
	                 휴대폰 원본 이미지 파일을 app 에서 접근가능한 폴더로 임시 복사함, 예) / sdcard / doodoo / tmp_123456789.jpg 파일
	                */
	                // 파일명...
	                String strFileName = String.valueOf(System.currentTimeMillis());
	                // The millisecond timestamp makes each temporary name distinct, so a new pick
	                // does not overwrite an earlier copy.
	                String file_temp_name = "tmp_"+strFileName+".jpg";

	                String folder_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/doodoo";
	                File folder = new File(folder_path);
	                if(!folder.exists()) folder.mkdirs();
	                // photoUri now holds the file URI of the copy instead of the gallery URI; the
	                // crop launch and case 2 both depend on this.
	                photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/doodoo/", file_temp_name));

	                // 원본복사...
	                File file_tmp = new File(photoUri.getPath());
	                // A copy that fails opens no crop screen.
	                if (!copyFile(file_photo,file_tmp)) {
	                	Toast.makeText(this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
	                	return;
	                }
	   			// Leaving the switch runs the crop launch below it.
	   			break;
              }

	            case 2:
	            {

	   		 	// 크롭 실행이후 여기를 한번더 호출함...
                photoBitmap = BitmapFactory.decodeFile(photoUri.getPath());
	            // A crop that wrote no image uploads nothing.
	            if (photoBitmap == null) {
	            	new File(photoUri.getPath()).delete();
	            	Toast.makeText(this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
	            	return;
	            }

	   		 	// 가져온 사진을 서버로 업로드...

	   		 	// 서버로 사진 전송전에 로딩 메시지 표시
	            progressDialog = ProgressDialog.show(this, "",getResources().getString(R.string.msg_photo_update_waiting), true, false);

	   		 	// 네트워크 전송
	        	StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup5_photo_edit.php"),
	    			// 성공시 콜백 메소드
	        	    new Response.Listener<String>() {
	    	            @Override
	    	            public void onResponse(String response) {

	    	    			try {

	    	    				if ( progressDialog != null && progressDialog.isShowing() )
	    	    				{
	    	    					progressDialog.dismiss();
	    	    				}

	    	    				JSONObject object = new JSONObject(response);

	    	    				// return_code arrives as a string; a value that is not numeric
	    	    				// throws NumberFormatException and ends in the generic toast.
	    	    				int returnCode = Integer.parseInt(object.getString("return_code"));
	    	    				String returnMsg = object.getString("return_msg");

	    	    				if ( returnCode == 0 )
	    	    				{
	    	    				    // 뷰에표시
	    	    					photoView.setImageBitmap(photoBitmap);
	    	    					// Set only after the server accepts the upload, so a failed
	    	    					// upload still leaves signup blocked.
	    	    					hasPhoto = true;
	    	    				}
	    	    				else
	    	    				{
	    	    					// 오류(오류메시지가 있으면 표시해준다)
	    	    					CommonUtils.createMessageDialog(Signup5Activity.this, returnMsg, getResources().getString(R.string.common_done),null).show();
	    		                    return;
	    	    				}

	    	    			} catch (JSONException e) {
	    	    				Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
	    	    				e.printStackTrace();
	    	    			} catch(Exception e) {
	    	    				Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
	    	    			}

	    	            }
	                },
	                // 실패시 콜백 메소드
	                createErrorListener())
		         // 전송할 파라메터 추가
	            {
	    		@Override
	            protected Map<String, String> getParams() {

	            	// Bitmap 파일을 스트링데이터로 Base64 encoding
	            	String photo1 = encodeBitmap(photoBitmap);

	                // 전송 파라메터 설정/
	                Map<String, String> params = new HashMap<String, String>();
	                params.put("id", userId);
	                params.put("token", token);
	                params.put("photo1", photo1);

	                params.put("language", CommonUtils.getLanguage(getBaseContext()));

	                return params;
	            }
	    		};

	            // Request를 추가한다.
	            StartApplication.getInstance().addToRequestQueue(request);


	   		 	// 업로드용 파일 삭제
	   		 	File file = new File(photoUri.getPath());
	            if ( file.exists() ) file.delete();

	            return;
            	}

            // Other request codes return here and never reach the crop launch.
            default:
                return;
        }

            // 선택한 사진을 CROP 해서 동일한 파일 이름으로 저장함
            // FileProvider 를 통해 접근을 한다.
            cropUri = FileProvider.getUriForFile(this, "com.alvolia.android.dating.doodoo",new File(photoUri.getPath()));
            // Gives the com.android.camera package read and write access to cropUri so it can
            // write the crop back into the temporary file.
            grantUriPermission("com.android.camera", cropUri , Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(cropUri, "image/*");
            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Asks for an 800 by 800 square crop, written to cropUri instead of returned in the
            // result intent, which is what case 2 expects.
            cropIntent.putExtra("outputX", 800);
            cropIntent.putExtra("outputY", 800);
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("crop", true);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,cropUri);

            cropIntent.putExtra("return-data", false);
            // The cropped result comes back under request code 2.
            startActivityForResult(cropIntent, 2);
    } catch (Exception e) {

    	// Any exception in this flow, for example no activity handling the crop action or a null
    	// result intent, is logged to Crashlytics and reported with a toast.
    	Crashlytics.logException(e);

    	// 서버와의 접속처리 실패
    	if ( progressDialog != null && progressDialog.isShowing() )
    	{
    		progressDialog.dismiss();
    	}

    	Toast.makeText(this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
    }

	}

    /**
     * 백버튼 입력 처리
     */
    @Override
    public void onBackPressed() {
    	// The first press shows a toast and arms the flag; a second press within 2000 ms, before
    	// the handler clears it, calls super and leaves.
    	if ( exitPending == false ) {
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
            handler.sendEmptyMessageDelayed(0, 2000);
    	} else {
    		super.onBackPressed();
    	}
	}

    /**
     * 뷰 clicklistner
     */
    @Override
	public void onClick(View view) {

        switch (view.getId()) {
            // With a photo on record it posts id and token to the step endpoint; without one it
            // starts photo picking.
            case R.id.btn_signup: {

            	// 응답값 확인하여 정상이면 다음페이지로...
            	if ( hasPhoto ) {

            	        	 // 서버로 사진 전송전에 로딩 메시지 표시
	    		            progressDialog = ProgressDialog.show(this, "",getResources().getString(R.string.msg_photo_update_waiting), true, false);

		       		 	// 네트워크 전송
		        	StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup5.php"),
		    			// 성공시 콜백 메소드
		        	    new Response.Listener<String>() {
		    	            @Override
		    	            public void onResponse(String response) {

		    	    			try {

		    	    				if ( progressDialog != null && progressDialog.isShowing() )
		    	    				{
		    	    					progressDialog.dismiss();
		    	    				}

		    	    				JSONObject object = new JSONObject(response);

		    	    				int returnCode = Integer.parseInt(object.getString("return_code"));
		    	    				String returnMsg = object.getString("return_msg");

		    	    				if ( returnCode == 0 )
		    	    				{
		    	    				    // 다음 단계로 이동
		    	    					Intent intent = new Intent(getApplicationContext(), Signup6Activity.class);
                                        startActivity(intent);
                                        // Finishing keeps Back from returning to this step after
                                        // moving on.
                                        finish();
		    	    				}
		    	    				else
		    	    				{
		    	    					// 오류(오류메시지가 있으면 표시해준다)
		    	    					CommonUtils.createMessageDialog(Signup5Activity.this, returnMsg, getResources().getString(R.string.common_done),null).show();
		    		                    return;
		    	    				}

		    	    			} catch (JSONException e) {
		    	    				CommonUtils.createMessageDialog(Signup5Activity.this, getResources().getString(R.string.msg_service_connect_fail), getResources().getString(R.string.common_done),null).show();
		    	    			} catch(Exception e) {
		    	    				Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
		    	    			}

		    	            }
		                },
		                // 실패시 콜백 메소드
		                createErrorListener())
				         // 전송할 파라메터 추가
		            {
		    		@Override
		            protected Map<String, String> getParams() {

		                // 전송 파라메미터 설정
		                Map<String, String> params = new HashMap<String, String>();
		                params.put("id", userId);
		                params.put("token", token);

		                return params;
		            }
		    		};

		            // Request를 추가한다.
		            StartApplication.getInstance().addToRequestQueue(request);

            	} else {
            		// A non-empty photoMessage is shown first, and picking starts only when the
            		// dialog button is pressed.
            		if ( !photoMessage.equals("") ) {
            			CommonUtils.createMessageDialog(this, photoMessage, getResources().getString(R.string.common_done),new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							checkPermissionsAndPick();
    						}
    					}).show();
            		}
            		else checkPermissionsAndPick();
            	}

            } break;
            case R.id.img_photo1: {

            	// 사진선택
            	if ( photoMessage.equals("") ) {
            		// With no message to show, tapping the photo starts picking at once.
            		checkPermissionsAndPick();
            	} else {
            		CommonUtils.createMessageDialog(this, photoMessage, getResources().getString(R.string.common_done),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							checkPermissionsAndPick();
						}
					}).show();
            	}

            } break;

        }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_signup5);

        // Both default to an empty string when they are not stored, and are then sent empty.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        // 컨트롤 처리
        Button btn_signup = (Button) findViewById(R.id.btn_signup);
        photoView = (ImageRound) findViewById(R.id.img_photo1);
        btn_signup.setOnClickListener(this);
        photoView.setOnClickListener(this);

        // 네트워크 전송
		StringRequest request = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/member/signup5_photo_info.php"),
			// 성공시 콜백 메소드
		    new Response.Listener<String>() {
	            @Override
	            public void onResponse(String response) {

	    			try {

	    				JSONObject object = new JSONObject(response);
	    				int returnCode = Integer.parseInt(object.getString("return_code"));
	    				String returnMsg = object.getString("return_msg");

	    				if ( returnCode == 0 )
	    				{
	    				    // 뷰에표시
	    					TextView tvw_photo_guide = (TextView)findViewById(R.id.tvw_photo_guide);

                            JSONObject returnData = object.getJSONObject("return_data");
                            String photo1 = returnData.getString("photo1");
                            photoMessage = returnData.getString("photo1_message");
                            String photo_guide = returnData.getString("photo_guide");

                            // An empty guide keeps the layout's own text, and an empty photo1
                            // leaves hasPhoto false.
                            if ( !photo_guide.equals("") )
                            	tvw_photo_guide.setText(photo_guide);
                            if ( !photo1.equals("") ) {
                            		ImageLoader imgLoader = StartApplication.getInstance().getImageLoader();
                            		// Loads the saved photo from its URL through the shared
                            		// ImageLoader.
                            		photoView.setImageUrl(photo1, imgLoader);
                            		hasPhoto = true;
                            }
	    				}
	    				else
	    				{
	    					// 오류시 화면 종료
	    					Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                            finish();
	    				}

	    			} catch (JSONException e) {
	    				Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        finish();
	    				e.printStackTrace();
	    			}

	            }
            },
            // 실패시 콜백 메소드
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 응답 오류메시지 표시
                	Toast.makeText(Signup5Activity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                    finish();
                }
            })
	         // 전송할 파라메터 추가
        {
		@Override
        protected Map<String, String> getParams() {

            // 전송 파라메미터 설정/
            Map<String, String> params = new HashMap<String, String>();
            params.put("id", userId);
            params.put("token", token);

            params.put("language", CommonUtils.getLanguage(getBaseContext()));

            return params;
        }
		};

        // Request를 추가한다.
        StartApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
   	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
   		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

   		switch (requestCode) {
   			case 9: {
   				// If request is cancelled, the result arrays are empty.
   				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

   					openGallery();

   				} else {

	   				// 권한 부여가 되지 않은 상태
	   				Toast.makeText(getApplicationContext(), R.string.msg_permissions_save_not, Toast.LENGTH_SHORT).show();


   				}
				return;
			}
   		}
   	}
}
