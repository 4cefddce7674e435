/*
 * Checks that the guide appears the first time MatchingActivity opens for a logged-in member and
 * never again. The first MatchingActivity is followed into GuideActivity, whose button must finish
 * it. A second MatchingActivity is then waited on until its empty-list view shows, and every
 * activity it started is drained from the queue and checked not to be the guide.
 */
package com.alvolia.android.dating.doodoo.Other;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.Member;

/** The guide: matching shows it on the first run only; its button closes it. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void matchingShowsTheGuideOnTheFirstRunOnly() {
        Context app = RuntimeEnvironment.getApplication();
        Member member = TestSupport.server().createMember("g-guide", "Mina", "2", "1995-04-02");
        PreferenceUtils.putString(app, "id", member.id());
        PreferenceUtils.putString(app, "token", member.token());

        Robolectric.buildActivity(MatchingActivity.class).setup();
        GuideActivity guide = TestSupport.follow();
        guide.findViewById(R.id.btn_signup).performClick();
        assertTrue(guide.isFinishing());

        MatchingActivity again = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        View noData = again.findViewById(R.id.lin_not_data);
        // Once the empty-list view shows, matching has finished loading, so a guide start would
        // already be queued.
        TestSupport.waitFor(() -> noData.getVisibility() == View.VISIBLE);
        // Reads started intents until the queue is empty; an intent without a component compares
        // as an empty name.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(GuideActivity.class.getName(), started.getComponent() == null ? "" : started.getComponent().getClassName());
        }
    }
}
