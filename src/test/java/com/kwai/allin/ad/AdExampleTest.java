/*
 * Runs the two example programs against a Robolectric activity and checks the text log each
 * returns, which lists in order the callbacks the program heard.
 */
package com.kwai.allin.ad;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.kwai.game.example.AdExample;
import com.kwai.game.example.RewardVideoExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdExampleTest {
    @Test
    public void exampleGetsBannerAndRewardCallbacks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String out = AdExample.run(activity);
        System.out.println(out);
        assertTrue(out, out.contains("banner onAdShow"));
        assertTrue(out, out.contains("reward onAdReward: 0"));
        assertTrue(out, out.endsWith("reward onAdClose"));
    }

    @Test
    public void rewardVideoExampleHearsShowCompletionClose() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String out = RewardVideoExample.run(activity);
        // The back-reference \1 forces all four lines to carry the same sequence number, so show,
        // completion and close must belong to one playback. The whole string must match, so no
        // extra line may come before or after them.
        assertTrue(out, out.matches("show: seq (\\d+)\nonAdShow: seq \\1 .*\nonAdCompletion: seq \\1 .*\nonAdClose: seq \\1"));
    }
}
