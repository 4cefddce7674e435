/*
 * Simulates the phone side of user input in Robolectric tests: the birthday date picker and the
 * whole photo pick. pickAndCrop answers, in order, the intents the screen starts for a result: an
 * optional permission request, the gallery pick, then the crop. Each result it delivers makes the
 * screen start the next step, so it must be called right after the tap that starts a pick.
 * pickDate drives the dialog the birthday field opens, and showsPhoto tells a loaded sample photo
 * from the placeholder by its width.
 */
package com.alvolia.android.dating.doodoo.Member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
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

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import apiserver.ApiServer;

/** What the user's phone does: the date picker, and for a photo pick the storage grant, the gallery and the crop. */
public final class Device {

    private Device() {
    }

    /** The user allows storage, picks a photo of this colour in the gallery and crops it. */
    public static void pickAndCrop(Activity screen, int rgb) throws Exception {
        // The gallery photo's own sample bytes become the crop output, so the screen receives a
        // valid image.
        pickAndCrop(screen, rgb, ApiServer.sampleJpeg(rgb));
    }

    /** The same, but the crop app leaves these bytes as its output (none when it wrote no image). */
    public static void pickAndCrop(Activity screen, int rgb, byte[] cropped) throws Exception {
        ShadowActivity shadow = shadowOf(screen);
        // The request is only answered when the permission is not yet granted; the results array
        // always holds two GRANTED entries, however many permissions were asked for.
        if (screen.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            next(shadow, "android.content.pm.action.REQUEST_PERMISSIONS");
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        // Consumes the gallery pick intent so that the crop lookup below starts after it.
        Intent pick = next(shadow, Intent.ACTION_PICK);

        TestSupport.forgetFileProviderRoots();

        // the gallery's photo, which the media store finds by the picked uri
        final File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), ApiServer.sampleJpeg(rgb));
        // A provider for the media authority whose query returns one row with the DATA column set
        // to the written file, whatever uri or projection is asked; the other operations do
        // nothing.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                row.addRow(new Object[] {photo.getAbsolutePath()});
                return row;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "image/jpeg"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // The gallery result carries a content uri under that authority, so the screen resolves it
        // through the provider above before starting the crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // the crop app writes its square to the output uri it was given: the FileProvider's
        // "doodoo" path under external storage
        Intent crop = next(shadow, "com.android.camera.action.CROP");
        // The output must be a Uri under the app's own authority, and its path is used as-is as a
        // path under external storage.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alvolia.android.dating.doodoo", output.getAuthority());
        // An empty array leaves an empty file, which is how a crop that produced no image is
        // modelled.
        Files.write(new File(Environment.getExternalStorageDirectory(), output.getPath()).toPath(), cropped);
        // as on a phone, a file that holds no image decodes to no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The crop result carries no data intent, so the screen has only the output file to read.
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // Drops any queued started activities so that later nextStarted calls see only what
        // follows.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** The next activity started for a result with this action (screens opened before are passed over). */
    private static Intent next(ShadowActivity shadow, String action) {
        // Each call removes one queued entry, so intents with other actions are discarded for
        // good; if the queue runs out without a match, the test fails.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }

    /** The user taps the birthday field and sets this date in the date picker (month from 0). */
    static void pickDate(Activity screen, int year, int month, int day) {
        screen.findViewById(R.id.tvw_calender).performClick();
        // The tapped field must open a DatePickerDialog as the latest dialog, otherwise the cast
        // fails.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 as in Calendar, so 1995, 5, 15 is stored as 1995-06-15.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted on the main looper, so the screen has handled the date before this
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** The view shows a photo of ApiServer.sampleJpeg's size (the placeholder is smaller). */
    public static boolean showsPhoto(ImageView view) {
        Drawable shown = view.getDrawable();
        // 96 is compared with the sample JPEG's width; a missing bitmap or a smaller placeholder
        // fails the check.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null
                && ((BitmapDrawable) shown).getBitmap().getWidth() == 96;
    }
}
