/*
 * Checks the language choice on the launcher screen and its effect on later screens. Each test
 * resets the app first. The first test starts the screen from the package's launch intent, picks
 * German, follows the relaunch the screen starts and then opens login from it. The second sets the
 * saved language directly and checks the result screen's text in each language.
 */
package com.solnetor.simregistration_bel;

import static com.solnetor.simregistration_bel.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseLanguageActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshApp();
    }

    /** A1: the launcher screen; choosing German relaunches it in German, and Next opens login in German. */
    @Test
    public void choosingGermanRelaunchesInGermanAndNextOpensLogin() {
        // Started with the same intent a launcher would use, so the screen is the one the manifest
        // marks as the entry point.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.solnetor.simregistration_bel");
        ChooseLanguageActivity english = Robolectric.buildActivity(ChooseLanguageActivity.class, launch).setup().get();
        assertEquals("Next", text(english, R.id.next_tv));

        // Tapping German saves "de", finishes this screen and starts it again so its texts are
        // loaded in the new language.
        english.findViewById(R.id.german_layout).performClick();
        assertEquals("de", AppPreferences.instance().getLanguage());
        assertTrue(english.isFinishing());
        Intent relaunch = shadowOf(english).getNextStartedActivity();
        assertEquals(ChooseLanguageActivity.class.getName(), relaunch.getComponent().getClassName());

        // The relaunched screen is built from the intent it was given, and its button now reads
        // Weiter.
        ChooseLanguageActivity german = Robolectric.buildActivity(ChooseLanguageActivity.class, relaunch).setup().get();
        assertEquals("Weiter", text(german, R.id.next_tv));
        german.findViewById(R.id.next_tv).performClick();
        Intent login = shadowOf(german).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The login hint is in German too, so the choice carries over to the next screen.
        assertEquals("ICCID der SIM-Karte", ((EditText) loginActivity.findViewById(R.id.iccid_et)).getHint().toString());
    }

    /** A7: a screen opened later, here the result screen, uses the language saved before. */
    @Test
    public void savedLanguageIsAppliedToEveryScreen() {
        // The language is set without any relaunch; the result screen built afterwards must pick
        // it up by itself.
        AppPreferences.instance().setLanguage("de");
        ResultActivity german = Robolectric.buildActivity(ResultActivity.class).setup().get();
        assertEquals(german.getString(R.string.registration_received), text(german, R.id.result_tv));
        // Comparing with getString alone would pass in any language; the prefix shows which one
        // was used.
        assertTrue(text(german, R.id.result_tv).startsWith("Vielen Dank"));

        AppPreferences.instance().setLanguage("en");
        ResultActivity english = Robolectric.buildActivity(ResultActivity.class).setup().get();
        assertTrue(text(english, R.id.result_tv).startsWith("Thank you"));
    }
}
