/*
 * Checks the contacts screen of the main activity: the grammar build after the service starts, how
 * contact groups and their number rows are rendered, rebuilding when the contacts provider reports
 * a change, and manual calling by long press. It also covers Call and Cancel on the n-best screen
 * with its timeout, pausing the microphone when the activity leaves the front, and the VU meter's
 * level and colour.
 */
package com.belsatia.voicedial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.provider.ContactsContract;
import android.graphics.drawable.LayerDrawable;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.belsatia.stubs.Handset;

import org.junit.Test;

import java.util.Arrays;

/** The service start, manual calling, pause and resume, the VU meter. */
public class ContactsScreenTest extends AppTestBase {

    CheckedTextView row(int group, boolean expanded) {
        // Asks the adapter for a fresh group view with no view to recycle; with expanded true this
        // call also makes the group load its numbers, as the assertions after it show.
        return (CheckedTextView) main.nbestListAdapter.getGroupView(group, expanded, null, main.nbestList);
    }

    static int vuColour(ProgressBar vu) {
        // Returns the add colour of the first progress layer that carries a colour filter, or 0
        // when no layer has one.
        LayerDrawable layers = (LayerDrawable) vu.getProgressDrawable();
        for (int i = 0; i < layers.getNumberOfLayers(); i++)
            if (layers.getDrawable(i).getColorFilter() != null)
                return ((LightingColorFilter) layers.getDrawable(i).getColorFilter()).getColorAdd();
        return 0;
    }

    @Test
    public void theServiceBuildsAndShowsTheContacts() {
        startListening();
        ProgressDialog progress = (ProgressDialog) dialog();
        assertEquals(11, progress.getMax());
        assertFalse(progress.isShowing());
        Handset.run(200);
        // The six groups are sorted by name, so the punctuation-only name comes first and the
        // three-number contact is third.
        assertEquals(6, main.nbestListAdapter.getGroupCount());
        assertEquals("!!!", group(0));
        assertEquals("John Smith", group(2));
        assertEquals("Say \"Hello Voice Dial\", then \"Call\" and a name. Auto-dial: OFF",
                main.statusBar.getText().toString());

        // expanding a contact loads its numbers
        assertEquals("Loading...", main.nbestListAdapter.getChild(2, 0));
        row(2, true);
        // Ten-digit numbers are shown as (NNN)NNN-NNNN after a capitalised place label.
        assertEquals("Home: (555)123-4567", main.nbestListAdapter.getChild(2, 0));
        assertEquals("Mobile: (555)987-6543", main.nbestListAdapter.getChild(2, 1));
        row(5, true);
        // A contact with no numbers gets a single row made of "dial: " and its name.
        assertEquals("dial: Nobody Home", main.nbestListAdapter.getChild(5, 0));

        // a contact whose name gives no words is left out of the grammar, struck through
        assertTrue((row(0, false).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(0.3f, row(0, false).getAlpha(), 0.01);
        assertEquals(0, row(2, false).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        // a change of the contacts rebuilds the grammar
        Handset.setContacts(Arrays.asList("Zoe Quinn | mobile: 5559990000", "John Smith | home: 5551234567"));
        // The change notification makes the service reload the two new contacts; the test waits
        // first for the list and then for the build to end, because the new name can only be
        // recognised after that.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        assertTrue(Handset.runUntil(5000, () -> main.nbestListAdapter.getGroupCount() == 2));
        assertTrue(Handset.runUntil(5000, () -> !main.mRecogService.mBuilding));
        Handset.say("hello voice dial");
        Handset.say("call zoe quinn");
        assertTrue(Handset.runUntil(5000, this::nbestShown));
        assertEquals("Zoe Quinn", group(0));
    }

    @Test
    public void callingByHandCancelAndTheScreenTimeout() {
        startListening();
        Handset.run(200);
        // long press on a number in the contacts list calls it
        main.nbestList.expandGroup(3);
        row(3, true);
        ExpandableListView list = main.nbestList;
        // A long press on a number row places the call; 2500 ms later the call intent is in the
        // queue.
        main.nbestListAdapter.getChildView(3, 0, true, null, list).performLongClick();
        Handset.run(2500);
        assertEquals("tel: (555)000-1111", call().getData().toString());
        // After the adapter is reset, a pause and resume restore listening and the full list of
        // six.
        main.nbestListAdapter.reset();
        controller.pause();
        controller.resume();
        Handset.run(200);
        assertEquals(RecogService.AppState.PHRASESPOT, main.mRecogService.mCurrentState);
        assertEquals(6, main.nbestListAdapter.getGroupCount());

        // Call with no number selected asks for one and listens again
        Handset.say("hello voice dial");
        Handset.say("call mary jones");
        assertTrue(Handset.runUntil(5000, this::nbestShown));
        // Collapsing the only match leaves no number selected, so Call shows a toast and goes back
        // to listening instead of calling.
        main.nbestList.collapseGroup(0);
        main.findViewById(R.id.buttonMain1).performClick();
        Handset.run(100);
        assertEquals("Please select an entry to call", toastText());
        assertEquals(RecogService.AppState.PHRASESPOT, main.mRecogService.mCurrentState);

        // Cancel returns to the contacts screen
        main.findViewById(R.id.buttonMain2).performClick();
        assertEquals(Constants.SCREEN_CONTACTS, main.mRecogService.currScreen);

        // the n-best screen closes by itself after 7 s
        Handset.say("hello voice dial");
        Handset.say("call mary jones");
        assertTrue(Handset.runUntil(5000, this::nbestShown));
        // The n-best screen is still shown after 6000 ms and gone within the next 2000 ms, after
        // which the full contact list is back.
        Handset.run(6000);
        assertEquals(Constants.SCREEN_NBEST, main.mRecogService.currScreen);
        assertTrue(Handset.runUntil(2000, () -> main.mRecogService.currScreen == Constants.SCREEN_CONTACTS));
        assertEquals(6, main.nbestListAdapter.getGroupCount());
    }

    @Test
    public void leavingPausesAndComingBackResumes() {
        startListening();
        controller.pause();
        assertEquals(RecogService.AppState.PAUSED, main.mRecogService.mCurrentState);
        // Pausing stops the audio source, so the trigger said while paused changes nothing.
        assertFalse(main.mRecogService.mSource.isRecording());
        Handset.say("hello voice dial");
        Handset.run(1500);
        assertEquals(RecogService.AppState.PAUSED, main.mRecogService.mCurrentState);
        controller.resume();
        Handset.run(100);
        assertEquals(RecogService.AppState.PHRASESPOT, main.mRecogService.mCurrentState);
        assertTrue(main.mRecogService.mSource.isRecording());
    }

    @Test
    public void theVuMeterFollowsTheSpeechLevelAndTurnsRedWhenLoud() {
        startListening();
        ProgressBar vu = main.findViewById(R.id.progressBar1);
        Handset.say("aaaaaaaaaaaaaaaaaaaaaaaaa");
        // The meter level is the spoken character's code shifted by 8: 'a' is 97, giving 24832,
        // with a green filter; 'z' is 122, giving 31232, with a red one.
        assertTrue(Handset.runUntil(2000, () -> vu.getProgress() == 'a' << 8));
        assertEquals(0xFF00FF00, vuColour(vu));
        Handset.say("zzzzzzzzzzzzzzzzzzzzzzzzz");
        assertTrue(Handset.runUntil(2000, () -> vu.getProgress() == 'z' << 8));
        assertEquals(0xFFFF0000, vuColour(vu));
    }
}
