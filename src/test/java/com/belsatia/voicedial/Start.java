/*
 * Runs the app once from start to finish and prints what happens instead of asserting. It reads
 * system properties for contacts, preferences, the licence answer, utterances and run time, starts
 * RecogService through Handset, launches Main, answers the licence and clicks through help, then
 * feeds each utterance. Throughout, watch advances the app in 20 ms steps and report prints each
 * new toast, spoken text, notification, started activity and screen change. At the end it lists
 * files under target/s3 when upload is set and writes a PNG of the window.
 */
package com.belsatia.voicedial;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatia.stubs.AwsStandIn;
import com.belsatia.stubs.Handset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts VoiceDial on the phone stand-in as a person would, and prints what the screen shows and
 * what the phone does. Run: mvn -q test -Dtest=Start [-Dsay="hello voice dial|call john smith"]
 * [-Dcontacts=FILE] [-Deula=agree|disagree] [-Dseconds=N] [-Dpref.KEY=VALUE ...] [-Dwifi=true]
 * [-Dupload=true] [-Dscreenshot=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * Set once in start and read by report and screen on every step.
     */
    private Main main;
    /**
     * The last printed screen text; report prints the screen only when it differs from this.
     */
    private String screen = "";
    /**
     * How many toasts have already been printed, compared with the shadow's running count.
     */
    private int toasts = 0;
    /**
     * Lines already printed by once, so repeated notifications and spoken texts appear a single
     * time.
     */
    private final List<String> seen = new ArrayList<String>();

    private static void say(String what) {
        System.out.println(what);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Handset.setContacts(System.getProperty("contacts", "stubs/contacts.txt"));
        boolean upload = Boolean.getBoolean("upload");
        // Boolean.getBoolean is true only for a system property equal to "true", ignoring case;
        // either upload or wifi makes the third argument true.
        RecogService service = Handset.start(app, RecogService.class, upload || Boolean.getBoolean("wifi"));
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String key : System.getProperties().stringPropertyNames()) {
            // The five-character "pref." prefix is stripped, and only exactly "true" or "false"
            // become booleans; for example -Dpref.pref_nbest=5 stores the string "5" under
            // pref_nbest.
            if (key.startsWith("pref.")) {
                String v = System.getProperty(key);
                if (v.equals("true") || v.equals("false"))
                    prefs.putBoolean(key.substring(5), Boolean.parseBoolean(v));
                else
                    prefs.putString(key.substring(5), v);
            }
        }
        // Committed before the activity is built, so the app starts with these values.
        prefs.commit();
        File s3 = new File("target/s3");
        // Created only when upload is set, and closed after its files under target/s3 are listed.
        AwsStandIn aws = upload ? new AwsStandIn(s3) : null;

        say("== VoiceDial starts");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        Handset.run(100);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The licence dialog shows only when eula_3 is not yet stored.
        if (eula != null && eula.isShowing()) {
            say("[dialog] " + shadowOf(eula).getTitle() + "\n" + shadowOf(eula).getMessage());
            // Any value other than "disagree", including none, answers Agree.
            boolean agree = !System.getProperty("eula", "agree").equals("disagree");
            say("== The user presses " + (agree ? "Agree" : "Disagree"));
            eula.getButton(agree ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            Handset.run(100);
            if (!agree) {
                say("[app] " + (main.isFinishing() ? "closed" : "still open"));
                return;
            }
            // Each click advances one help page; the loop ends when Start removes the help view.
            for (TextView help; (help = main.findViewById(R.id.helpText)) != null;) {
                Button next = main.findViewById(R.id.buttonHelp);
                say("[help] " + help.getText().toString().trim().replace("\n\n", "\n") + "\n   [" + next.getText() + "]");
                next.performClick();
                watch(50, () -> false);
            }
        }
        // Waits up to 15000 ms for listening but, unlike the tests, carries on even if it is never
        // reached.
        watch(15000, () -> main.mRecogService != null
                && main.mRecogService.mCurrentState == RecogService.AppState.PHRASESPOT);
        // The list is split on "|", which is escaped as a regex, and blank pieces are skipped.
        for (String utterance : System.getProperty("say", "").split("\\|")) {
            if (!utterance.trim().isEmpty()) {
                say("== The user says \"" + utterance.trim() + "\"");
                Handset.say(utterance.trim());
                // Each utterance gets its length times 10 plus 800 ms to play out, so a
                // 15-character command waits 950 ms.
                watch(utterance.length() * 10 + 800, () -> false);
            }
        }
        // seconds defaults to 12, giving a final 12000 ms of watching.
        watch(Long.getLong("seconds", 12) * 1000, () -> false);
        if (aws != null) {
            // listFiles returns null when the bucket directory does not exist; otherwise only its
            // first entry is listed, recursively.
            File[] versions = new File(s3, "example-upload-bucket").listFiles();
            say("[s3] objects: " + (versions == null ? "none" : String.join(", ", list(versions[0], ""))));
            aws.close();
        }
        screenshot(new File(System.getProperty("screenshot", "target/screenshot.png")));
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /**
     * Builds slash-separated paths: a directory v holding file x, listed from "", gives "v/x".
     */
    private static List<String> list(File f, String path) {
        List<String> names = new ArrayList<String>();
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                names.addAll(list(c, path + f.getName() + "/"));
        } else {
            names.add(path + f.getName());
        }
        return names;
    }

    /** Lets the app run, printing each change, until the time is up or the condition holds. */
    private void watch(long ms, java.util.function.BooleanSupplier until) {
        // The loop is bounded by wall-clock time, not app time, and the condition is tested before
        // each step, so one that already holds returns with no step and no report.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
            Handset.run(20);
            report();
        }
    }

    private void once(String line) {
        // Spoken lines carry their list index, so the same phrase said twice prints twice.
        if (!seen.contains(line)) {
            seen.add(line);
            say(line);
        }
    }

    private void report() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the newest toast is printed, so when several appear within one 20 ms step the
        // earlier ones are not printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast t = ShadowToast.getLatestToast();
            // Toasts with the app's custom view are read from toast_text, others by their plain
            // text.
            TextView tv = t.getView() == null ? null : t.getView().findViewById(R.id.toast_text);
            say("[toast] " + (tv != null ? tv.getText() : ShadowToast.getTextOfLatestToast()));
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) {
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            for (int i = 0; i < spoken.size(); i++)
                once("[spoken] \"" + spoken.get(i) + "\" #" + i);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            once("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Drains the started-activity queue, printing calls with their number and other starts by
        // class or action.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            if (Intent.ACTION_CALL.equals(i.getAction()))
                say("[phone] CALL " + i.getData());
            else
                say("[phone] starts " + (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction()));
        }
        String now = screen();
        if (!now.equals(screen)) {
            screen = now;
            say(now);
        }
    }

    /** What the screen shows, as text. */
    private String screen() {
        StringBuilder sb = new StringBuilder("[screen]");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A showing progress dialog prints its title and progress/max, and any other showing
        // dialog its title and message.
        if (d instanceof ProgressDialog && d.isShowing())
            sb.append(" progress dialog \"").append(shadowOf(d).getTitle()).append("\" ")
                    .append(((ProgressDialog) d).getProgress()).append('/').append(((ProgressDialog) d).getMax()).append('\n');
        else if (d != null && d.isShowing())
            sb.append(" dialog \"").append(shadowOf(d).getTitle()).append("\": ").append(shadowOf(d).getMessage()).append('\n');
        // While settings are visible nothing else is described.
        if (main.mSettings != null && main.mSettings.isVisible()) {
            return sb.append(" settings").toString();
        }
        // While the init text is visible, only that text describes the screen.
        TextView init = main.findViewById(R.id.main_init);
        if (init.getVisibility() == View.VISIBLE)
            return sb.append(" ").append(init.getText()).toString();
        // Green means the status bar is a ColorDrawable of 0xFF009900, the colour shown after the
        // trigger.
        boolean green = main.statusBar.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) main.statusBar.getBackground()).getColor() == 0xFF009900;
        sb.append(green ? " LISTENING (green)" : "").append('\n');
        sb.append("  status: ").append(main.statusBar.getText()).append('\n');
        if (main.statusBar2.getVisibility() == View.VISIBLE)
            sb.append("  status2: ").append(main.statusBar2.getText()).append('\n');
        boolean nbest = main.mRecogService != null && main.mRecogService.currScreen == Constants.SCREEN_NBEST;
        sb.append(nbest ? "  matches:\n" : "  contacts:\n");
        for (int g = 0; g < main.nbestListAdapter.getGroupCount(); g++) {
            Main.Group group = (Main.Group) main.nbestListAdapter.getGroup(g);
            // Contacts in skippedContacts are the ones drawn struck through and are marked in
            // words here.
            boolean skipped = main.mRecogService != null && main.mRecogService.skippedContacts.contains(group.string);
            sb.append("   ").append(group.string).append(skipped ? "  (struck through: not in the grammar)" : "").append('\n');
            // Only the current group's numbers are printed, with "> " marking its selected child.
            if (g == main.nbestListAdapter.getCurrentGroupIdx())
                for (int c = 0; c < group.children.size(); c++)
                    sb.append(c == group.currChild ? "     > " : "       ").append(group.children.get(c)).append('\n');
        }
        if (nbest)
            sb.append("  [").append(((Button) main.findViewById(R.id.buttonMain1)).getText()).append("] [")
                    .append(((Button) main.findViewById(R.id.buttonMain2)).getText()).append("]\n");
        // Removes one trailing newline so the block prints without a blank line after it.
        return sb.toString().replaceAll("\n$", "");
    }

    private void screenshot(File file) throws Exception {
        View root = main.getWindow().getDecorView();
        // 720 by 1280 pixels is the 360dp by 640dp screen of the Config qualifiers at xhdpi, where
        // one dp is two pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile makes a bare file name still have a parent directory to create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("[screenshot] " + file);
    }
}
