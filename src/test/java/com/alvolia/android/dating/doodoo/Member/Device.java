package com.alvolia.android.dating.doodoo.Member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import apiserver.ApiServer;

/** What the user's phone does for a photo pick: grants storage, answers the gallery pick and the crop. */
final class Device {

    private Device() {
    }

    /** The user picks a photo of this colour in the gallery and crops it; returns the cropped JPEG. */
    static byte[] pickAndCrop(Activity screen, int rgb) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        if (pick.intent.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS")) {
            // the app asked for storage first: the user allows it
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            pick = shadow.getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // the gallery's photo, which the media provider finds by the picked uri
        final File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo" + rgb + ".jpg");
        photo.getParentFile().mkdirs();
        write(new FileOutputStream(photo), ApiServer.sampleJpeg(rgb));
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[] {photo.getAbsolutePath()});
                return cursor;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "image/jpeg"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + rgb)));

        // the crop app writes its square to the output uri it was given, the FileProvider's
        // "doodoo" path under external storage
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        byte[] cropped = ApiServer.sampleJpeg(rgb);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alvolia.android.dating.doodoo", output.getAuthority());
        write(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath())), cropped);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return cropped;
    }

    /** The view shows a photo of ApiServer.sampleJpeg's size (the placeholder is smaller). */
    static boolean showsPhoto(ImageView view) {
        Drawable shown = view.getDrawable();
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null
                && ((BitmapDrawable) shown).getBitmap().getWidth() == 96;
    }

    private static void write(OutputStream out, byte[] bytes) throws Exception {
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
