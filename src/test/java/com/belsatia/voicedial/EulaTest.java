/*
 * Follows the first start. With no eula_3 preference the activity shows the licence dialog: Agree
 * stores eula_3 and steps through help pages whose last button starts the service, while Disagree
 * finishes the activity without writing any eula_ key. On later starts with eula_3 set, only the
 * menu shows the licence again, with Close and no Agree button.
 */
package com.belsatia.voicedial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.belsatia.stubs.Handset;

import org.junit.Test;

/** The EULA on first start, the help pages, and the service started after them. */
public class EulaTest extends AppTestBase {
    @Test
    public void agreeStoresAcceptanceShowsHelpAndStartsTheService() {
        launch();
        AlertDialog eula = dialog();
        assertTrue(shadowOf(eula).getMessage().toString().contains("End User License Agreement"));
        click(eula, AGREE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_3", false));

        TextView help = main.findViewById(R.id.helpText);
        Button next = main.findViewById(R.id.buttonHelp);
        assertTrue(help.getText().toString().startsWith("Welcome to VoiceDial"));
        assertEquals("Next", next.getText().toString());
        next.performClick();
        assertTrue(help.getText().toString().startsWith("Calling a contact"));
        // Back on a help page returns to the previous page instead of leaving the activity.
        main.onBackPressed();
        assertTrue(help.getText().toString().startsWith("Welcome to VoiceDial"));
        next.performClick();
        next.performClick();
        assertTrue(help.getText().toString().startsWith("More"));
        // The third page is the last: its button reads Start, and the service is still unbound
        // until it is pressed.
        assertEquals("Start", next.getText().toString());
        assertNull(main.mRecogService);
        next.performClick();
        assertTrue(Handset.runUntil(15000, () -> main.mRecogService != null
                && main.mRecogService.mCurrentState == RecogService.AppState.PHRASESPOT));
        // After Start the help view is removed from the layout.
        assertNull(main.findViewById(R.id.helpText));
    }

    @Test
    public void disagreeClosesTheAppAndStoresNothing() {
        launch();
        click(dialog(), DISAGREE);
        assertTrue(main.isFinishing());
        // Every key with the eula_ prefix is checked, not only eula_3.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet().stream()
                .noneMatch(k -> k.startsWith("eula_")));
    }

    @Test
    public void laterStartsSkipTheEulaAndTheMenuShowsItAgainWithCloseOnly() {
        startListening();
        // On a later start the latest dialog, if any, is the grammar progress dialog rather than
        // the licence.
        assertTrue(dialog() == null || dialog() instanceof ProgressDialog);
        shadowOf(main).clickMenuItem(R.id.action_eula);
        Handset.run(50);
        AlertDialog eula = dialog();
        assertNotNull(eula);
        assertTrue(shadowOf(eula).getMessage().toString().contains("End User License Agreement"));
        assertEquals("Close", eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive Agree button is present but hidden, leaving Close as the only choice.
        assertFalse(eula.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    }
}
