package com.alvolia.android.dating.doodoo.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Other.PopupIntroductionActivity;
import com.alvolia.android.dating.doodoo.Other.PopupKeywordActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateActivityTest {

    private Member me;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        me = TestSupport.server().createMember("g-bo", "Bo", "1", "1990-07-08")
                .photo(ApiServer.sampleJpeg(0x0000ff)).photo(ApiServer.sampleJpeg(0xff0000))
                .introduction("Hello there").want("W01", "W02", "W03");
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
    }

    private ProfileUpdateActivity openLoaded() {
        final ProfileUpdateActivity a = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.profileView.getText().length() > 0 && showsServerPhoto(a.photoView2);
            }
        });
        return a;
    }

    private static boolean showsServerPhoto(ImageView view) {
        // the server's photos are 96 px wide, the empty slot's picture 48
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 48;
    }

    @Test
    public void aPhotoSlotPicksCropsAndUploadsAndAFilledSlotOffersChangeOrDelete() throws Exception {
        final ProfileUpdateActivity a = openLoaded();
        assertEquals("Bo, " + java.time.Period.between(java.time.LocalDate.parse("1990-07-08"), java.time.LocalDate.now()).getYears(),
                a.profileView.getText().toString());
        assertEquals(a.getString(R.string.common_male), a.sexView.getText().toString());
        assertEquals("1990-07-08", a.birthdayView.getText().toString());
        assertEquals(1, itemsOffered(a, R.id.img_photo1));  // the main photo: change only
        assertEquals(2, itemsOffered(a, R.id.img_photo2));  // a filled slot: change or delete
        assertEquals(1, itemsOffered(a, R.id.img_photo3));  // an empty slot: change only

        // first use: the storage permission is asked for, then the gallery opens
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity screen = shadowOf(a);
        assertEquals(9, screen.getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(9, screen.getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // the gallery answers with a picture of its own, the crop screen writes its output
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        TestSupport.forgetFileProviderRoots();
        Uri picked = galleryPicture(ApiServer.sampleJpeg(0x00ff00));
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // (written through the file that the app's FileProvider path "doodoo/" names: closing a provider's stream fails here)
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alvolia.android.dating.doodoo", output.getAuthority());
        OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        out.write(ApiServer.sampleJpeg(0xffff00));
        out.close();
        screen.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        waitForMessage("Your photo has been saved.");
        assertFalse(me.photoUrls().get(2).isEmpty());
        assertTrue(showsServerPhoto(a.photoView3));
        InputStream stored = new URL(me.photoUrls().get(2)).openStream();
        int rgb = ImageIO.read(stored).getRGB(48, 48) & 0xffffff;
        stored.close();
        assertTrue("the crop's yellow is sent, not the picked green: " + Integer.toHexString(rgb),
                (rgb >> 16) > 0xe0 && (rgb >> 8 & 0xff) > 0xe0 && (rgb & 0xff) < 0x40);

        final ProfileUpdateActivity again = openLoaded();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showsServerPhoto(again.photoView3);
            }
        });

        // now filled, slot 3 offers delete
        assertEquals(2, itemsOffered(a, R.id.img_photo3));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.photoUrls().get(2).isEmpty() && "Your photo has been deleted.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(showsServerPhoto(a.photoView3));
        assertEquals(1, itemsOffered(a, R.id.img_photo3));
    }

    @Test
    public void theIntroductionPopupSavesThroughTheServerOrStaysOpenWithItsRefusal() {
        final ProfileUpdateActivity a = openLoaded();
        assertEquals("Hello there", a.introView.getText().toString());
        a.introView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PopupIntroductionActivity.class.getName(), open.intent.getComponent().getClassName());
        final PopupIntroductionActivity popup = Robolectric.buildActivity(PopupIntroductionActivity.class, open.intent).setup().get();
        EditText text = (EditText) popup.findViewById(R.id.edt_introduction);
        assertEquals("Hello there", text.getText().toString());

        text.setText("   ");
        popup.findViewById(R.id.btn_save).performClick();
        waitForMessage("Please write an introduction.");
        assertFalse(popup.isFinishing());
        assertEquals("Hello there", me.introduction());

        text.setText("I like long walks.");
        popup.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return popup.isFinishing();
            }
        });
        assertEquals("I like long walks.", me.introduction());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertEquals("I like long walks.", a.introView.getText().toString());
        assertEquals("I like long walks.", openLoaded().introView.getText().toString());
    }

    @Test
    public void theKeywordPopupSavesItsCodesWithinTheirCounts() {
        final ProfileUpdateActivity a = openLoaded();
        assertEquals("#Music #Travel #Movies ", a.wantView.getText().toString());
        a.wantView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("W01,W02,W03", open.intent.getStringExtra("select_data"));
        final PopupKeywordActivity popup = Robolectric.buildActivity(PopupKeywordActivity.class, open.intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.texts(popup.findViewById(R.id.lin_list)).size() == 16;
            }
        });

        tap(popup, "Movies");  // two left
        popup.findViewById(R.id.btn_save).performClick();
        assertEquals("Choose at least 3 keywords.", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isFinishing());

        tap(popup, "Cooking", "Sports", "Reading", "Coffee", "Hiking", "Games", "Art", "Pets", "Dancing");
        assertEquals("You can choose up to 10 keywords.", ShadowToast.getTextOfLatestToast());  // the eleventh
        popup.findViewById(R.id.btn_save).performClick();
        assertTrue(popup.isFinishing());
        Intent result = shadowOf(popup).getResultIntent();
        assertEquals("W01,W02,W04,W05,W06,W07,W08,W09,W10,W11", result.getStringExtra("result_code"));

        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, result);
        assertEquals("#Music #Travel #Cooking #Sports #Reading #Coffee #Hiking #Games #Art #Pets ", a.wantView.getText().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return me.want().size() == 10;
            }
        });
        assertEquals("W01,W02,W04,W05,W06,W07,W08,W09,W10,W11", String.join(",", me.want()));
        assertEquals(a.wantView.getText().toString(), openLoaded().wantView.getText().toString());
    }

    /** Taps the keyword buttons with these names. */
    private static void tap(PopupKeywordActivity popup, String... names) {
        ViewGroup rows = (ViewGroup) popup.findViewById(R.id.lin_list);
        for (String name : names) {
            for (int r = 0; r < rows.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) rows.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    if (((Button) row.getChildAt(i)).getText().toString().equals(name)) row.getChildAt(i).performClick();
                }
            }
        }
    }

    /** Waits for a message dialog with this text. */
    private static void waitForMessage(final String message) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }

    /** Taps the slot and counts the choices its dialog offers. */
    private static int itemsOffered(ProfileUpdateActivity a, int slot) {
        a.findViewById(slot).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length;
    }

    /** A picture in the device's gallery, found through the media provider as the app asks it. */
    private Uri galleryPicture(byte[] jpeg) throws Exception {
        final File file = new File(app.getExternalFilesDir(null), "DCIM_1.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg);
        out.close();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                c.addRow(new Object[] {file.getAbsolutePath()});
                return c;
            }

            @Override
            public String getType(Uri uri) {
                return "image/jpeg";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        return Uri.parse("content://media/external/images/media/1");
    }
}
