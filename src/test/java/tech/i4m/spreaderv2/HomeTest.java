/*
 * Checks that the home, choose and login screens start the right next screen and store the user's
 * choices. Each test clicks a view through the base class, then passes the returned intent to
 * opened, which builds that activity so a screen that can't be created fails the test. Preferences
 * written mid-test, such as usingPresets, change what the next click on the same screen opens.
 */
package tech.i4m.spreaderv2;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppTestBase {

    /**
     * Builds the activity the intent starts, so a screen that can't open fails, and names it.
     */
    String opened(Intent intent) throws ClassNotFoundException {
        // Loads the target class from the intent's component name so the started screen is really
        // set up; an intent without a component would throw here.
        launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // getShortClassName gives a leading dot when the class is in the app's package, which is
        // the form the assertions compare, such as ".MachineScreen".
        return intent.getComponent().getShortClassName();
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        MainActivity home = launch(MainActivity.class);
        assertEquals(".WorkScreenPreset", opened(click(home, R.id.maWorkScreenBtn)));
        // The same work-screen button opens the preset screen by default and the map screen once
        // usingPresets is false; commit writes the preference before the next click reads it.
        prefs().edit().putBoolean("usingPresets", false).commit();
        assertEquals(".WorkScreenMap", opened(click(home, R.id.maWorkScreenBtn)));
        assertEquals(".ChooseScreen", opened(click(home, R.id.maMapsBtn)));
        assertEquals(".MachineScreen", opened(click(home, R.id.maMachineBtn)));
        assertEquals(".HelpScreen", opened(click(home, R.id.maHelpBtn)));
        assertTrue(home.getString(R.string.help_text).contains("Maps.\n\nMaps:")); // paragraphs apart
        // Exit starts no screen, so its returned intent is ignored and only finishing is checked.
        click(home, R.id.maExitBtn);
        assertTrue(home.isFinishing());
    }

    @Test
    public void chooseScreenSetsUsingPresets() throws Exception {
        ChooseScreen choose = launch(ChooseScreen.class);
        assertEquals(".MapsScreen", opened(click(choose, R.id.csPrescriptionBtn)));
        // Reading with a default of true makes this assertion prove that the click itself wrote
        // false.
        assertFalse(prefs().getBoolean("usingPresets", true));
        assertEquals(".PresetCoverageMapsScreen", opened(click(choose, R.id.csPresetsBtn)));
        // A default of false here likewise proves that the presets button wrote true.
        assertTrue(prefs().getBoolean("usingPresets", false));
    }

    @Test
    public void loginScreenStoresAndRefillsUser() throws Exception {
        LoginScreen login = launch(LoginScreen.class);
        ((EditText) login.findViewById(R.id.lsUserText)).setText("farmer@example.com");
        ((EditText) login.findViewById(R.id.lsPassText)).setText("spread123");
        assertEquals(".MapsScreen", opened(click(login, R.id.lsSaveBtn)));
        // Save both starts the maps screen and finishes the login screen.
        assertTrue(login.isFinishing());
        assertEquals("farmer@example.com", prefs().getString("user", ""));

        // A fresh login screen must refill both fields from what was stored, the password as well
        // as the user.
        LoginScreen again = launch(LoginScreen.class);
        assertEquals("farmer@example.com", text(again, R.id.lsUserText));
        assertEquals("spread123", text(again, R.id.lsPassText));
    }
}
