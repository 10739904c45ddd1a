package com.kwai.game.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host game's part: a game's Activity, started under Robolectric (the Android host here), that
 * calls each part's public entry as a game would and prints what each call gave back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    public static class GameActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("== process bridge ==\n" + BridgeExample.run(activity));
        System.out.println("== ads ==\n" + AdExample.run(activity));
        System.out.println("== privacy dialog ==\n" + PrivacyExample.run(activity));
        System.out.println("== device id and cloud id ==\n" + DfpExample.run(activity));
        System.out.println("== reward-video screen ==\n" + RewardVideoExample.run(activity));
    }
}
