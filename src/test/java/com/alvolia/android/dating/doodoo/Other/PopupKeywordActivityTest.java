/*
 * Checks sign-up step 6 and its keyword popup: the limits of 3 to 10, the codes and hashtags sent
 * back, and how the chosen keywords finish sign-up. open taps the want field, takes the intent
 * that step 6 started for a result, builds the popup from it and flattens its rows of buttons.
 * save taps save and hands the popup's result back to step 6. The two fields carry the current
 * popup and its request from open to save, so save must follow an open.
 */
package com.alvolia.android.dating.doodoo.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.Member.Signup6Activity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.Member;

/** Sign-up step 6 and the keyword popup it opens for 3 to 10 keywords. */
@RunWith(RobolectricTestRunner.class)
public class PopupKeywordActivityTest {

    /**
     * The request intent from the last open; save returns the result against it, so step 6 takes
     * the result as the answer to its own request.
     */
    private Intent asked;
    private PopupKeywordActivity popup;

    /** Opens the popup from sign-up step 6 and returns its keyword buttons once loaded. */
    private List<View> open(Signup6Activity step6) {
        step6.findViewById(R.id.tvw_want).performClick();
        asked = shadowOf(step6).getNextStartedActivityForResult().intent;
        popup = Robolectric.buildActivity(PopupKeywordActivity.class, asked).setup().get();
        ViewGroup list = popup.findViewById(R.id.lin_list);
        // Rows are added only after the keywords load, so the test waits for the first row.
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        List<View> buttons = new ArrayList<>();
        // lin_list holds rows, and each row is a ViewGroup of buttons; they are flattened in row
        // order, so index i is the i-th keyword.
        for (int r = 0; r < list.getChildCount(); r++) {
            for (int b = 0; b < ((ViewGroup) list.getChildAt(r)).getChildCount(); b++) {
                buttons.add(((ViewGroup) list.getChildAt(r)).getChildAt(b));
            }
        }
        return buttons;
    }

    private String save(Signup6Activity step6) {
        popup.findViewById(R.id.btn_save).performClick();
        assertTrue(popup.isFinishing());
        Intent result = shadowOf(popup).getResultIntent();
        shadowOf(step6).receiveResult(asked, Activity.RESULT_OK, result);
        // The comma-separated keyword codes the popup returned.
        return result.getStringExtra("result_code");
    }

    @Test
    public void signupStep6PopupKeepsItsMinimumAndMaximumAndTheChosenKeywordsEndSignup() {
        Context app = RuntimeEnvironment.getApplication();
        Member member = TestSupport.server().createMember("g-key", "Mina", "2", "1995-04-02").status(15);
        PreferenceUtils.putString(app, "id", member.id());
        PreferenceUtils.putString(app, "token", member.token());
        Signup6Activity step6 = Robolectric.buildActivity(Signup6Activity.class).setup().get();
        List<View> buttons = open(step6);
        assertEquals(16, buttons.size());

        buttons.get(0).performClick();
        buttons.get(1).performClick();
        popup.findViewById(R.id.btn_save).performClick();
        // Two keywords is below the minimum of 3, so save shows a toast and the popup stays open.
        assertEquals("Choose at least 3 keywords.", ShadowToast.getTextOfLatestToast());
        assertFalse(popup.isFinishing());

        // the eleventh is refused; taking one off leaves nine
        for (int i = 2; i <= 10; i++) {
            buttons.get(i).performClick();
        }
        // Buttons 0 to 10 were tapped, eleven in all; the toast shows that the last one was
        // refused, so button 10 stays unselected.
        assertEquals("You can choose up to 10 keywords.", ShadowToast.getTextOfLatestToast());
        buttons.get(0).performClick();
        // With button 0 taken off, buttons 1 to 9 remain, and button i carries the code W plus i+1
        // as two digits.
        String nine = "W02,W03,W04,W05,W06,W07,W08,W09,W10";
        assertEquals(nine, save(step6));
        // Step 6 shows each chosen keyword as "#" and its name followed by a space, including
        // after the last one.
        assertEquals("#Travel #Movies #Cooking #Sports #Reading #Coffee #Hiking #Games #Art ",
                ((TextView) step6.findViewById(R.id.tvw_want)).getText().toString());

        // reopened, it starts from the chosen ones; sign-up then ends in matching
        open(step6);
        // Saved without any tap, so the reopened popup must have started from the nine that step 6
        // passed in.
        assertEquals(nine, save(step6));
        // Cleared so that the earlier popup starts are not read as the activity that sign-up
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        step6.findViewById(R.id.btn_signup).performClick();
        assertEquals(MatchingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals(Arrays.asList(nine.split(",")), member.want());
        // The status drops from 15 to 0 once the keywords are sent.
        assertEquals(0, member.status());
    }
}
