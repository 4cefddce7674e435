/*
 * Drives the profile-edit screen against a running API server and checks both what the screen
 * shows and what the server ends up storing. Each test logs in a fresh member with two photos, an
 * introduction and three keyword codes. It then waits through openLoaded until the screen has
 * drawn that member's data. Taps on photo slots, intent results and popup saves are simulated
 * through Robolectric shadows. Each change is checked twice: on the member object, which reads the
 * server's side, and on a newly opened screen, which must load the same values back.
 */
package com.alvolia.android.dating.doodoo.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Member.Device;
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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateActivityTest {

    /**
     * Handle on the server-side member; its accessors (photoUrls, introduction, want) read what
     * the app has actually sent, so assertions on it prove a request arrived.
     */
    private Member me;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logIn() {
        // Slots 1 and 2 get a photo and slot 3 stays empty, which is why the slot tests below
        // expect one choice for slot 3 and two for slot 2.
        me = TestSupport.server().createMember("g-bo", "Bo", "1", "1990-07-08")
                .photo(ApiServer.sampleJpeg(0x0000ff)).photo(ApiServer.sampleJpeg(0xff0000))
                .introduction("Hello there").want("W01", "W02", "W03");
        // The id and token must be in preferences before any activity is built, because the screen
        // loads its profile with them as soon as setup() runs.
        PreferenceUtils.putString(app, "id", me.id());
        PreferenceUtils.putString(app, "token", me.token());
    }

    /**
     * Builds and starts the screen, then blocks until the asynchronous load has filled the profile
     * line and replaced slot 2's placeholder with a downloaded photo.
     */
    private ProfileUpdateActivity openLoaded() {
        final ProfileUpdateActivity a = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: text alone can appear before the photo download
                // finishes, and the photo check relies on the width rule in showsServerPhoto.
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
        // The expected age is computed from the birthday and today's date, so the assertion holds
        // whenever the test runs.
        assertEquals("Bo, " + java.time.Period.between(java.time.LocalDate.parse("1990-07-08"), java.time.LocalDate.now()).getYears(),
                a.profileView.getText().toString());
        assertEquals(a.getString(R.string.common_male), a.sexView.getText().toString());
        assertEquals("1990-07-08", a.birthdayView.getText().toString());
        assertEquals(1, itemsOffered(a, R.id.img_photo1));  // the main photo: change only
        assertEquals(2, itemsOffered(a, R.id.img_photo2));  // a filled slot: change or delete
        assertEquals(1, itemsOffered(a, R.id.img_photo3));  // an empty slot: change only

        // first use: the storage permission is asked for, then the gallery opens
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The clickOnItem(0) just above acts on slot 3's dialog, because slot 3 was the last slot
        // tapped; item 0 is "change", and pickAndCrop then answers the gallery and crop requests
        // with a yellow image.
        Device.pickAndCrop(a, 0xffff00);

        waitForMessage("Your photo has been saved.");
        // Index 2 of photoUrls is the third slot, the one just filled.
        assertFalse(me.photoUrls().get(2).isEmpty());
        assertTrue(showsServerPhoto(a.photoView3));
        InputStream stored = new URL(me.photoUrls().get(2)).openStream();
        // Pixel (48, 48) is the centre of a 96 px server photo; the mask drops the alpha byte so
        // only RGB is compared.
        int rgb = ImageIO.read(stored).getRGB(48, 48) & 0xffffff;
        stored.close();
        // The thresholds accept a range instead of exactly 0xffff00, because the stored image is
        // compressed and its channels can drift slightly.
        assertTrue("the picked yellow is sent: " + Integer.toHexString(rgb),
                (rgb >> 16) > 0xe0 && (rgb >> 8 & 0xff) > 0xe0 && (rgb & 0xff) < 0x40);

        // A second screen loads everything from the server, which proves the upload was stored and
        // not only shown locally.
        final ProfileUpdateActivity again = openLoaded();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return showsServerPhoto(again.photoView3);
            }
        });

        // now filled, slot 3 offers delete
        assertEquals(2, itemsOffered(a, R.id.img_photo3));
        // Item 1 is "delete", which only a filled slot offers; the dialog is the one opened by
        // itemsOffered just above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the server-side removal and the confirmation toast, since either
                // may land first.
                return me.photoUrls().get(2).isEmpty() && "Your photo has been deleted.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(showsServerPhoto(a.photoView3));
        assertEquals(1, itemsOffered(a, R.id.img_photo3));
    }

    @Test
    public void aCropWithNoImageSendsNothingAndAFailedUploadClosesItsDialog() throws Exception {
        ProfileUpdateActivity a = openLoaded();
        assertEquals(1, itemsOffered(a, R.id.img_photo3));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // An empty byte array as the crop result produces the connection-failure toast, and
        // progressDialog stays null, which shows no upload was ever started.
        Device.pickAndCrop(a, 0xffff00, new byte[0]);
        assertEquals(a.getString(R.string.msg_service_connect_fail), ShadowToast.getTextOfLatestToast());
        assertNull(a.progressDialog);

        // With the server stopped, the next upload reaches the network and fails there instead of
        // being refused locally.
        ApiServer.stop();
        // Slot 3 still offers only "change", because the empty crop above stored nothing.
        assertEquals(1, itemsOffered(a, R.id.img_photo3));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.pickAndCrop(a, 0xffff00);
        waitForMessage(a.getString(R.string.msg_service_connect_fail));
        // The progress dialog exists this time, because the upload really started, but it must be
        // closed once the failure message is shown.
        assertFalse(a.progressDialog.isShowing());
    }

    @Test
    public void theIntroductionPopupSavesThroughTheServerOrStaysOpenWithItsRefusal() {
        final ProfileUpdateActivity a = openLoaded();
        assertEquals("Hello there", a.introView.getText().toString());
        a.introView.performClick();
        // The introduction opens as an activity for result; its intent is captured so it can be
        // built as a real popup and its result fed back later.
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PopupIntroductionActivity.class.getName(), open.intent.getComponent().getClassName());
        final PopupIntroductionActivity popup = Robolectric.buildActivity(PopupIntroductionActivity.class, open.intent).setup().get();
        EditText text = (EditText) popup.findViewById(R.id.edt_introduction);
        assertEquals("Hello there", text.getText().toString());

        // Text that is only whitespace counts as empty: the popup shows a message, stays open and
        // sends nothing.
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
        // Hands the popup's result intent back to the profile screen, as the framework would when
        // the popup finishes.
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertEquals("I like long walks.", a.introView.getText().toString());
        assertEquals("I like long walks.", openLoaded().introView.getText().toString());
    }

    @Test
    public void theKeywordPopupSavesItsCodes() {
        final ProfileUpdateActivity a = openLoaded();
        // Each code is shown as its name after '#' with a trailing space, hence the space at the
        // end.
        assertEquals("#Music #Travel #Movies ", a.wantView.getText().toString());
        a.wantView.performClick();
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        // The popup receives the current selection as codes joined by commas.
        assertEquals("W01,W02,W03", open.intent.getStringExtra("select_data"));
        final PopupKeywordActivity popup = Robolectric.buildActivity(PopupKeywordActivity.class, open.intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sixteen button labels means the keyword list has finished loading from the
                // server.
                return TestSupport.texts(popup.findViewById(R.id.lin_list)).size() == 16;
            }
        });

        // Taps toggle: Movies (W03) was already selected, so it is removed, and the eight other
        // names add W04 to W11, giving ten codes, which the result lists in code order.
        tap(popup, "Movies", "Cooking", "Sports", "Reading", "Coffee", "Hiking", "Games", "Art", "Pets");
        popup.findViewById(R.id.btn_save).performClick();
        assertTrue(popup.isFinishing());
        Intent result = shadowOf(popup).getResultIntent();
        assertEquals("W01,W02,W04,W05,W06,W07,W08,W09,W10,W11", result.getStringExtra("result_code"));

        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, result);
        assertEquals("#Music #Travel #Cooking #Sports #Reading #Coffee #Hiking #Games #Art #Pets ", a.wantView.getText().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The save to the server follows the result asynchronously, so the test waits
                // until the member holds all ten codes.
                return me.want().size() == 10;
            }
        });
        assertEquals("W01,W02,W04,W05,W06,W07,W08,W09,W10,W11", String.join(",", me.want()));
        assertEquals(a.wantView.getText().toString(), openLoaded().wantView.getText().toString());
    }

    /** Taps the keyword buttons with these names. */
    private static void tap(PopupKeywordActivity popup, String... names) {
        // Searches every row of the list for every name, so the order of the names does not
        // matter.
        ViewGroup rows = (ViewGroup) popup.findViewById(R.id.lin_list);
        for (String name : names) {
            for (int r = 0; r < rows.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) rows.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    // Each child of a row is cast to Button; every button with a matching label is
                    // clicked, and a name that matches none is silently skipped.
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
                // String.valueOf turns a null message into the text "null" instead of throwing, so
                // the wait just keeps polling.
                return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
    }

    /** Taps the slot and counts the choices its dialog offers. */
    private static int itemsOffered(ProfileUpdateActivity a, int slot) {
        // Each tap opens a new dialog, and the count is read from whichever dialog is latest, so
        // the dialog the caller touches next is the one for this slot.
        a.findViewById(slot).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length;
    }
}
