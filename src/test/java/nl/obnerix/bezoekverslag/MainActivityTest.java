/*
 * Robolectric tests that drive MainActivity as a user would. They tap buttons by their label, read
 * the activity's private views through reflection, answer the permission request and dialogs, and
 * then check toasts, stored preferences, files on disk and the intents the activity starts. Each
 * test first calls start(), which sets controller and activity for every helper. Recording goes
 * through record(), which grants the microphone, starts a recording, writes bytes into the
 * recorder's output file because the shadow recorder writes none, and stops it.
 */
package nl.obnerix.bezoekverslag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches two digits, two digits and four digits joined by dashes, then hours and minutes, so
     * subject lines can be checked without fixing the clock.
     */
    private static final String DATE = "\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Tests seed and read this preferences file to check which address the activity stores under
     * "destination_email".
     */
    private final SharedPreferences preferences =
            application.getSharedPreferences("bezoekverslag_settings", Context.MODE_PRIVATE);
    /**
     * Kept so tests can drive lifecycle steps such as recreate and pause; activity must be
     * refreshed from it after a recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void clearFileProviderRoots() {
        // FileProvider keeps its roots per authority in a static map, while each test has its own
        // files dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Tests that need a stored address must write it before calling this, because setup runs
     * create, start and resume at once.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Reads a private field by name and returns it as whatever type the caller expects, so a wrong
     * type fails only where the value is used.
     */
    private <T> T view(String field) {
        return ReflectionHelpers.getField(activity, field);
    }

    /** The text that a view (a button too) shows. */
    private String text(String field) {
        return ((TextView) view(field)).getText().toString();
    }

    /** Taps the button that shows this label, as a user would. */
    private void tap(String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, so
        // the loop below keeps only a Button whose text is exactly the label.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        Button button = null;
        for (View view : found) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
                button = (Button) view;
            }
        }
        // Fails with the label as message when no such button exists or it is disabled, which
        // mirrors a user being unable to tap it.
        assertTrue(label, button != null && button.isEnabled());
        button.performClick();
        // Runs the work the click posted, such as toasts and dialogs, before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEnabled(boolean play, boolean send, boolean delete) {
        assertEquals(play, ((Button) view("playButton")).isEnabled());
        assertEquals(send, ((Button) view("sendButton")).isEnabled());
        assertEquals(delete, ((Button) view("deleteButton")).isEnabled());
    }

    private void answerPermission(boolean granted) {
        // Reuses the request code the activity sent, so the activity sees the answer as belonging
        // to its own request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the microphone: Robolectric's recorder writes no sound. */
    private File speakIntoRecorder() throws IOException {
        MediaRecorder recorder = view("mediaRecorder");
        // The output path is the file the activity chose; writing four bytes gives it content, as
        // a real microphone recording would.
        File file = new File(shadowOf(recorder).getOutputPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }

    private File record() throws IOException {
        // Granting first makes the tap start recording directly, without a permission request in
        // between.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Start opname");
        File file = speakIntoRecorder();
        tap("Stop opname");
        return file;
    }

    /** Robolectric tracks AndroidX dialogs only as plain dialogs. */
    private void clickDialog(String title, int which) {
        // The dialog is cast to the AndroidX AlertDialog so its title view can be found by the
        // appcompat id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title first makes sure the click lands on the intended dialog.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithSavedAddressAndNoRecording() {
        // commit() writes at once, so the address is already stored when the activity reads it on
        // create.
        preferences.edit().putString("destination_email", "piet@voorbeeld.example").commit();
        start();
        assertEquals("piet@voorbeeld.example", text("emailInput"));
        assertEquals("Nog geen opname gemaakt", text("statusText"));
        assertTrue(((Button) view("recordButton")).isEnabled());
        assertEquals("Start opname", text("recordButton"));
        assertEnabled(false, false, false);
    }

    @Test
    public void savesTrimmedAddress() {
        start();
        EditText email = view("emailInput");
        // The surrounding spaces must be trimmed before the address is stored, as the next
        // assertion checks.
        email.setText("  piet@voorbeeld.example ");
        tap("E-mailadres opslaan");
        assertEquals("piet@voorbeeld.example", preferences.getString("destination_email", null));
        assertEquals("E-mailadres opgeslagen", ShadowToast.getTextOfLatestToast());
        assertNull(email.getError());
    }

    @Test
    public void rejectsMalformedAddressAndStoresNothing() {
        start();
        EditText email = view("emailInput");
        // An address with nothing after the @ must be rejected.
        email.setText("piet@");
        tap("E-mailadres opslaan");
        assertEquals("Voer een geldig e-mailadres in.", email.getError().toString());
        assertFalse(preferences.contains("destination_email"));
    }

    @Test
    public void recordsIntoVisitFolderAndKeepsTheRecording() throws IOException {
        start();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap("Start opname");
        assertEquals("Opname bezig…", text("statusText"));
        assertEquals("Stop opname", text("recordButton"));
        assertEnabled(false, false, false);
        MediaRecorder recorder = view("mediaRecorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(recorder).getAudioEncoder());
        File file = speakIntoRecorder();
        assertEquals(new File(activity.getFilesDir(), "bezoekverslagen"), file.getParentFile());
        // Expects "bezoek_", eight digits, an underscore, six digits and the .m4a extension.
        assertTrue(file.getName(), file.getName().matches("bezoek_\\d{8}_\\d{6}\\.m4a"));

        tap("Stop opname");
        assertEquals("Opname opgeslagen", ShadowToast.getTextOfLatestToast());
        assertEquals("Opname gereed: " + file.getName(), text("statusText"));
        assertEnabled(true, true, true);

        // A new recording replaces the old one, so its file must be deleted.
        tap("Nieuwe opname");
        assertFalse("the previous recording is replaced", file.exists());
    }

    @Test
    public void asksForMicrophoneAndPointsToSettingsOnDenial() {
        start();
        // No permission has been granted, so this tap has to request the microphone instead of
        // recording.
        tap("Start opname");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial leaves the status unchanged and shows a dialog whose positive button opens this
        // app's details page in the system settings.
        answerPermission(false);
        assertEquals("Nog geen opname gemaakt", text("statusText"));
        clickDialog("Microfoontoegang nodig", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:nl.obnerix.bezoekverslag"), settings.getData());

        // A later tap asks again, and granting it starts recording right away.
        tap("Start opname");
        answerPermission(true);
        assertEquals("Opname bezig…", text("statusText"));
    }

    @Test
    public void playsAndStopsOnTapOrAtTheEnd() throws IOException {
        start();
        File file = record();
        // Registers a duration of 1000 ms for the file's path; without this the shadow player
        // cannot play the file, which unplayableFileIsReported relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap("Opname afspelen");
        assertEquals("Stop afspelen", text("playButton"));
        tap("Stop afspelen");
        assertEquals("Opname afspelen", text("playButton"));

        tap("Opname afspelen");
        // Two seconds is past the 1000 ms end, so completion must reset the button label and set
        // the player field back to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Opname afspelen", text("playButton"));
        assertNull(view("mediaPlayer"));
    }

    @Test
    public void unplayableFileIsReported() throws IOException {
        start();
        record();
        tap("Opname afspelen");
        assertEquals("Opname kon niet worden afgespeeld.", ShadowToast.getTextOfLatestToast());
        assertEquals("Opname afspelen", text("playButton"));
    }

    /**
     * Returns the intent the activity started, or null when the tap started nothing.
     */
    private Intent send(String email, String customer) {
        ((EditText) view("emailInput")).setText(email);
        ((EditText) view("subjectInput")).setText(customer);
        tap("Verstuur per e-mail");
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sendsRecordingWithInstructionThroughChooser() throws IOException {
        start();
        File file = record();
        // With no Outlook package installed, the mail intent is wrapped in a chooser.
        Intent chooser = send("piet@voorbeeld.example", "Jansen B.V.");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("audio/mp4", mail.getType());
        assertArrayEquals(new String[]{"piet@voorbeeld.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT),
                mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("Nieuw bezoekverslag - Jansen B\\.V\\. - " + DATE));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Klant / onderwerp: Jansen B.V.\n"));
        assertTrue(body, body.contains("Audiobestand: " + file.getName() + "\n"));
        assertTrue(body, body.contains("AI-INSTRUCTIE"));
        // Authority and the "bezoekverslagen" path segment must match the FileProvider setup for
        // the recordings folder.
        Uri uri = Uri.parse("content://nl.obnerix.bezoekverslag.fileprovider/bezoekverslagen/" + file.getName());
        assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(uri, mail.getClipData().getItemAt(0).getUri());
        // Without the read grant, the receiving mail app could not open the content URI.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Sending also stores the address that was used.
        assertEquals("piet@voorbeeld.example", preferences.getString("destination_email", null));
    }

    @Test
    public void leavesCustomerOutWhenNoneIsEntered() throws IOException {
        start();
        record();
        // A customer field holding only a space counts as empty.
        Intent mail = send("piet@voorbeeld.example", " ").getParcelableExtra(Intent.EXTRA_INTENT);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.matches("Nieuw bezoekverslag - " + DATE));
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Klant / onderwerp"));
    }

    @Test
    public void sendsStraightToOutlookWhenInstalled() throws IOException {
        // Once this package is installed, the activity must address it directly instead of showing
        // a chooser.
        PackageInfo outlook = new PackageInfo();
        outlook.packageName = "com.microsoft.office.outlook";
        shadowOf(application.getPackageManager()).installPackage(outlook);
        start();
        record();
        Intent mail = send("piet@voorbeeld.example", "");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.microsoft.office.outlook", mail.getPackage());
    }

    @Test
    public void sendStopsWithoutMailAppOrValidAddress() throws IOException {
        start();
        record();
        // With activity checking on, starting an intent that no installed app handles throws,
        // which the activity reports with a toast.
        shadowOf(application).checkActivities(true);
        send("piet@voorbeeld.example", "");
        assertEquals("Geen geschikte e-mailapp gevonden.", ShadowToast.getTextOfLatestToast());

        // With an invalid address, nothing may be started, so the helper returns null.
        assertNull(send("piet@", ""));
        assertEquals("Voer een geldig e-mailadres in.", ((EditText) view("emailInput")).getError().toString());
    }

    @Test
    public void deletesOnlyAfterConfirmation() throws IOException {
        start();
        File file = record();
        tap("Opname verwijderen");
        // Cancelling must keep the file; only the positive button deletes it.
        clickDialog("Opname verwijderen", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists());

        tap("Opname verwijderen");
        clickDialog("Opname verwijderen", DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals("Opname verwijderd", ShadowToast.getTextOfLatestToast());
        assertEquals("Nog geen opname gemaakt", text("statusText"));
        assertEnabled(false, false, false);
    }

    @Test
    public void keepsRecordingOnRecreateAndValidAddressOnPause() throws IOException {
        start();
        File file = record();
        // recreate builds a new activity instance, so the field must point to it before any view
        // is read.
        controller.recreate();
        activity = controller.get();
        assertEquals("Opname gereed: " + file.getName(), text("statusText"));

        ((EditText) view("emailInput")).setText("piet@");
        // A pause with an invalid address must not store it, while the pause below stores a valid
        // address trimmed.
        controller.pause().resume();
        assertFalse(preferences.contains("destination_email"));
        ((EditText) view("emailInput")).setText(" piet@voorbeeld.example");
        controller.pause();
        assertEquals("piet@voorbeeld.example", preferences.getString("destination_email", null));
    }
}
