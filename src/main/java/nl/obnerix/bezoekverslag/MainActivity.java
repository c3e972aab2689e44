/*
 * Records a spoken visit note from the microphone into an AAC file in app-private storage, then
 * lets the user play it back, delete it or hand it to an email app together with a fixed
 * instruction text. The whole screen is built in code, and updateControls reads the shared state
 * (currentRecording, isRecording, isPlaying) after every change to set the status text, the button
 * labels and which buttons are enabled. A click on the record button goes through a permission
 * check or the permission launcher to startRecording, and the next click runs stopRecording, which
 * keeps the file only if the recorder stopped cleanly. The destination address is checked and
 * stored in shared preferences on an explicit save, before each send and on pause. The recording's
 * path survives activity recreation through the saved instance state.
 */
package nl.obnerix.bezoekverslag;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences file opened in private mode; it holds only the destination address under
     * PREF_EMAIL.
     */
    private static final String PREFS_NAME = "bezoekverslag_settings";
    private static final String PREF_EMAIL = "destination_email";
    /**
     * Bundle key for the absolute path of a finished recording; onSaveInstanceState writes it and
     * onCreate reads it back.
     */
    private static final String STATE_RECORDING_PATH = "recording_path";
    /**
     * Package id looked up by isPackageInstalled; when that package is present, the send intent is
     * pinned to it and no chooser is shown.
     */
    private static final String OUTLOOK_PACKAGE = "com.microsoft.office.outlook";

    private EditText emailInput;
    private EditText subjectInput;
    private TextView statusText;
    private Chronometer chronometer;
    private Button recordButton;
    private Button playButton;
    private Button sendButton;
    private Button deleteButton;

    private SharedPreferences preferences;
    /**
     * Non-null only from startRecording until releaseRecorder runs; stopRecording and onDestroy
     * expect it to be set whenever isRecording is true.
     */
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * The one recording this screen works with. It may point at a file that is missing or empty,
     * so callers test hasRecording rather than only checking for null.
     */
    private File currentRecording;
    /**
     * Set to true only after MediaRecorder.start succeeded; updateControls then disables every
     * button except the record button.
     */
    private boolean isRecording = false;
    private boolean isPlaying = false;

    /**
     * Registered while the field is initialised, because the Activity Result API needs
     * registration before the activity is started. A grant starts recording directly; a refusal
     * opens a dialog that leads to the app's settings.
     */
    private final ActivityResultLauncher<String> microphonePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    startRecording();
                } else {
                    showMicrophonePermissionExplanation();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: preferences must exist and createContentView must have created emailInput
        // before loadSavedEmail can fill the field.
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        setContentView(createContentView());
        loadSavedEmail();

        // Only a path whose file still exists and is non-empty is restored; otherwise
        // currentRecording stays null and the screen shows no recording. A recording that was
        // still running is not resumed.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_RECORDING_PATH);
            if (path != null && !path.isEmpty()) {
                File savedFile = new File(path);
                if (savedFile.exists() && savedFile.length() > 0) {
                    currentRecording = savedFile;
                }
            }
        }

        // Runs after the restore so the labels and enabled buttons match the file that was
        // restored.
        updateControls();
    }

    /**
     * Builds the view tree in code, stores the views the other methods use in fields, and returns
     * the ScrollView as the root.
     */
    private View createContentView() {
        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the content to the full screen height when it is shorter than the
        // screen.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.surface));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(32));
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        // A ScrollView is a FrameLayout, so the child takes FrameLayout parameters; a wrap_content
        // height is what lets the content scroll.
        scrollView.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("Bezoekverslag");
        title.setTextSize(28);
        title.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        content.addView(title, matchWrap(0, dp(10)));

        TextView subtitle = new TextView(this);
        subtitle.setText("Neem een bezoeknotitie op en stuur deze per e-mail voor verwerking met AI.");
        subtitle.setTextSize(15);
        subtitle.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        subtitle.setGravity(Gravity.CENTER);
        content.addView(subtitle, matchWrap(0, dp(24)));

        addSectionLabel(content, "E-mailadres");
        emailInput = new EditText(this);
        emailInput.setHint("bijvoorbeeld gebruiker@voorbeeld.example");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setSingleLine(true);
        emailInput.setTextSize(16);
        emailInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        content.addView(emailInput, matchWrap(0, dp(8)));

        Button saveEmailButton = createButton("E-mailadres opslaan");
        // An explicit save shows a toast; sendRecordingByEmail calls the same method with false,
        // so the check happens without the confirmation.
        saveEmailButton.setOnClickListener(view -> saveEmailAddress(true));
        content.addView(saveEmailButton, matchWrap(0, dp(22)));

        addSectionLabel(content, "Klant / onderwerp (optioneel)");
        subjectInput = new EditText(this);
        subjectInput.setHint("bijvoorbeeld Jansen B.V.");
        subjectInput.setSingleLine(true);
        subjectInput.setTextSize(16);
        subjectInput.setPadding(dp(14), dp(12), dp(14), dp(12));
        content.addView(subjectInput, matchWrap(0, dp(22)));

        statusText = new TextView(this);
        statusText.setTextSize(16);
        statusText.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        statusText.setGravity(Gravity.CENTER);
        content.addView(statusText, matchWrap(0, dp(8)));

        chronometer = new Chronometer(this);
        chronometer.setTextSize(26);
        chronometer.setTextColor(ContextCompat.getColor(this, R.color.brand_blue));
        chronometer.setGravity(Gravity.CENTER);
        // With "%s" the chronometer shows its elapsed time as it is, counting from the base set in
        // startRecording.
        chronometer.setFormat("%s");
        content.addView(chronometer, matchWrap(0, dp(18)));

        recordButton = createButton("Start opname");
        recordButton.setTextSize(18);
        recordButton.setMinHeight(dp(58));
        // One listener both starts and stops recording; onRecordClicked picks which one from
        // isRecording.
        recordButton.setOnClickListener(view -> onRecordClicked());
        content.addView(recordButton, matchWrap(0, dp(12)));

        playButton = createSecondaryButton("Opname afspelen");
        playButton.setOnClickListener(view -> togglePlayback());
        content.addView(playButton, matchWrap(0, dp(10)));

        sendButton = createButton("Verstuur per e-mail");
        sendButton.setOnClickListener(view -> sendRecordingByEmail());
        content.addView(sendButton, matchWrap(0, dp(10)));

        deleteButton = createSecondaryButton("Opname verwijderen");
        deleteButton.setOnClickListener(view -> confirmDeleteRecording());
        content.addView(deleteButton, matchWrap(0, dp(18)));

        TextView hint = new TextView(this);
        hint.setText("Het e-mailadres wordt alleen lokaal op dit toestel opgeslagen. De app gebruikt de geïnstalleerde e-mailapp; bij voorkeur Microsoft Outlook.");
        hint.setTextSize(13);
        hint.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        hint.setGravity(Gravity.CENTER);
        content.addView(hint, matchWrap(0, 0));

        return scrollView;
    }

    /**
     * Adds a bold secondary-colour caption with a 5dp gap below, placed above an input field.
     */
    private void addSectionLabel(LinearLayout parent, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        parent.addView(label, matchWrap(0, dp(5)));
    }

    private Button createButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        return button;
    }

    /**
     * Gives the same button as createButton; it exists as a separate name for the less prominent
     * actions.
     */
    private Button createSecondaryButton(String text) {
        return createButton(text);
    }

    /**
     * Width matches the parent and height wraps the content. The margins are raw pixels, so
     * callers pass values already converted with dp().
     */
    private LinearLayout.LayoutParams matchWrap(int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }

    /**
     * Converts dp to pixels using the display density and rounds the result; for example, 20 at a
     * density of 2.75 gives 55.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void loadSavedEmail() {
        // Defaults to an empty string, so on first launch the field is empty and shows its hint.
        String savedEmail = preferences.getString(PREF_EMAIL, "");
        emailInput.setText(savedEmail);
    }

    /**
     * Trims the field and rejects it when it is empty or does not match Patterns.EMAIL_ADDRESS,
     * setting an error on the field and focusing it. On success it stores the trimmed value
     * asynchronously with apply() and clears the error. The boolean lets sendRecordingByEmail stop
     * before building the intent.
     */
    private boolean saveEmailAddress(boolean showConfirmation) {
        String email = emailInput.getText().toString().trim();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError("Voer een geldig e-mailadres in.");
            emailInput.requestFocus();
            return false;
        }
        preferences.edit().putString(PREF_EMAIL, email).apply();
        emailInput.setError(null);
        if (showConfirmation) {
            Toast.makeText(this, "E-mailadres opgeslagen", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void onRecordClicked() {
        if (isRecording) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            // The answer arrives in the microphonePermissionLauncher callback, which starts
            // recording only if permission is granted.
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    private void startRecording() {
        // Playback is stopped first so the file that may be deleted next is no longer open in the
        // player.
        stopPlayback();

        // Only one recording is kept: starting a new one deletes the previous file.
        if (hasRecording()) {
            currentRecording.delete();
            currentRecording = null;
        }

        File folder = new File(getFilesDir(), "bezoekverslagen");
        // mkdirs runs only when the folder is missing; if it fails, the method returns before any
        // recorder is created.
        if (!folder.exists() && !folder.mkdirs()) {
            Toast.makeText(this, "Map voor opnames kon niet worden aangemaakt.", Toast.LENGTH_LONG).show();
            return;
        }

        // The file name carries a seconds-level timestamp, giving names like
        // bezoek_yyyyMMdd_HHmmss.m4a in the bezoekverslagen folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        currentRecording = new File(folder, "bezoek_" + timeStamp + ".m4a");

        try {
            // From API 31 onward the constructor that takes a Context is used; older versions only
            // have the no-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaRecorder = new MediaRecorder(this);
            } else {
                mediaRecorder = new MediaRecorder();
            }
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output file, then prepare, then start. The settings give AAC at 128
            // kbit/s and 44.1 kHz in an MPEG-4 container.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(currentRecording.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();

            // The flag and the timer change only after start() returned, so any failure leaves
            // isRecording false.
            isRecording = true;
            // Resetting the base to the current elapsed time makes the chronometer count from
            // zero.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            updateControls();
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            if (currentRecording != null && currentRecording.exists()) {
                currentRecording.delete();
            }
            currentRecording = null;
            Toast.makeText(this, "Opname kon niet worden gestart: " + e.getMessage(), Toast.LENGTH_LONG).show();
            updateControls();
        }
    }

    private void stopRecording() {
        // Does nothing unless a recording is actually running.
        if (!isRecording || mediaRecorder == null) {
            return;
        }

        boolean savedSuccessfully = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
            // example when stop follows start almost at once; the user message calls this "too
            // short".
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            savedSuccessfully = false;
        } finally {
            releaseRecorder();
            isRecording = false;
            chronometer.stop();
        }

        // After a failed stop the file is unusable, so it is deleted and the reference cleared.
        if (!savedSuccessfully) {
            if (currentRecording != null && currentRecording.exists()) {
                currentRecording.delete();
            }
            currentRecording = null;
            Toast.makeText(this, "De opname was te kort of kon niet worden opgeslagen.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Opname opgeslagen", Toast.LENGTH_SHORT).show();
        }
        updateControls();
    }

    /**
     * Exceptions from reset are ignored so release still runs. Setting the field to null makes
     * repeated calls do nothing. It is called on a failed start, after stop and in onDestroy.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.reset();
            } catch (Exception ignored) {
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void togglePlayback() {
        // A second press while playing only stops playback.
        if (isPlaying) {
            stopPlayback();
            updateControls();
            return;
        }

        if (!hasRecording()) {
            Toast.makeText(this, "Maak eerst een opname.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // A new player is created for each playback and prepared synchronously, which suits a
            // local file.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(currentRecording.getAbsolutePath());
            mediaPlayer.prepare();
            // When playback ends, the player is released and the controls are refreshed, so the
            // label changes back to "Opname afspelen".
            mediaPlayer.setOnCompletionListener(player -> {
                stopPlayback();
                updateControls();
            });
            mediaPlayer.start();
            // isPlaying is set only after start() returned, so a failed prepare leaves it false.
            isPlaying = true;
            updateControls();
        } catch (IOException | RuntimeException e) {
            // Releases a partly set up player before reporting the failure.
            stopPlayback();
            Toast.makeText(this, "Opname kon niet worden afgespeeld.", Toast.LENGTH_LONG).show();
            updateControls();
        }
    }

    /**
     * Can be called with no player; it then only clears isPlaying. isPlaying() and stop() throw
     * IllegalStateException in some player states, which is ignored so release still happens.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
    }

    private void sendRecordingByEmail() {
        // Checks run in this order: not recording, a valid address (which is also stored, without
        // a toast), and a usable file.
        if (isRecording) {
            Toast.makeText(this, "Stop eerst de opname.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!saveEmailAddress(false)) {
            return;
        }
        if (!hasRecording()) {
            Toast.makeText(this, "Maak eerst een opname.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the field again; saveEmailAddress has just confirmed that it holds a valid
        // address.
        String email = emailInput.getText().toString().trim();
        String subjectDetail = subjectInput.getText().toString().trim();
        // The timestamp is the time of sending, not of recording.
        String recordedAt = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date());
        // An empty subject gives "Nieuw bezoekverslag - <dd-MM-yyyy HH:mm>"; a subject such as
        // "Jansen B.V." is inserted before the time.
        String subject = subjectDetail.isEmpty()
                ? "Nieuw bezoekverslag - " + recordedAt
                : "Nieuw bezoekverslag - " + subjectDetail + " - " + recordedAt;
        String body = buildEmailBody(subjectDetail, recordedAt);
        // getUriForFile looks up a FileProvider by this authority, whose configured paths must
        // cover the bezoekverslagen folder; otherwise it throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", currentRecording);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // audio/mp4 matches the MPEG-4 container written by startRecording.
        emailIntent.setType("audio/mp4");
        // EXTRA_EMAIL expects a String array, even for a single recipient.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The URI is set both as EXTRA_STREAM and as ClipData, because the
        // FLAG_GRANT_READ_URI_PERMISSION grant applies to URIs in the ClipData; this gives the
        // receiving app read access to the private file.
        emailIntent.setClipData(ClipData.newRawUri("bezoekopname", uri));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // When the pinned package cannot handle ACTION_SEND, startActivity throws
            // ActivityNotFoundException and the catch below only shows a toast; the chooser is
            // used only when the package is absent.
            if (isPackageInstalled(OUTLOOK_PACKAGE)) {
                emailIntent.setPackage(OUTLOOK_PACKAGE);
                startActivity(emailIntent);
            } else {
                startActivity(Intent.createChooser(emailIntent, "Verstuur opname per e-mail"));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Geen geschikte e-mailapp gevonden.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The customer line appears only when a subject was entered. It is followed by the send time,
     * the file name and fixed instructions. currentRecording is read without a null check, so
     * callers must have confirmed hasRecording first.
     */
    private String buildEmailBody(String subjectDetail, String recordedAt) {
        String labelLine = subjectDetail.isEmpty() ? "" : "Klant / onderwerp: " + subjectDetail + "\n";
        return "BEZOEKVERSLAG VERWERKEN\n\n"
                + labelLine
                + "Opgenomen: " + recordedAt + "\n"
                + "Audiobestand: " + currentRecording.getName() + "\n\n"
                + "Bijgevoegd staat de ingesproken bezoeknotitie.\n\n"
                + "WERKWIJZE MET MICROSOFT 365 COPILOT\n"
                + "1. Sla de audiobijlage op.\n"
                + "2. Open Microsoft Word en kies Dicteren > Transcriberen > Audio uploaden.\n"
                + "3. Upload de bijgevoegde opname en laat Word de volledige transcriptie maken.\n"
                + "4. Kopieer de transcriptie naar de favoriete AI/Copilot-chat voor bezoekverslagen.\n"
                + "5. Gebruik onderstaande instructie samen met de transcriptie.\n\n"
                + "AI-INSTRUCTIE\n"
                + "Maak van de transcriptie een professioneel en zakelijk bezoekverslag in het Nederlands. "
                + "Gebruik uitsluitend informatie die daadwerkelijk in de transcriptie staat en verzin niets. "
                + "Corrigeer spreektaal, herhalingen en kennelijke verspreking, maar verander de inhoud niet.\n\n"
                + "Gebruik deze structuur:\n"
                + "- Klant\n"
                + "- Contactpersoon/personen\n"
                + "- Datum bezoek\n"
                + "- Aanleiding van het bezoek\n"
                + "- Besproken onderwerpen\n"
                + "- Wensen en behoeften van de klant\n"
                + "- Problemen en aandachtspunten\n"
                + "- Gemaakte afspraken\n"
                + "- Actiepunten\n"
                + "- Actiehouder(s)\n"
                + "- Deadline(s)\n"
                + "- Vervolgafspraak / vervolgactie\n\n"
                + "Laat onderdelen waarvoor geen informatie beschikbaar is leeg of vermeld ze niet. Maak er vervolgens een nette tekst van die direct in een Word-bezoekverslag kan worden gebruikt.\n\n"
                + "Als de gebruikte AI-chat zelf audiobestanden ondersteunt, mag de audiobijlage ook rechtstreeks samen met bovenstaande instructie worden aangeboden.";
    }

    /**
     * On Android 11 and later this lookup only sees packages the app is allowed to query;
     * NameNotFoundException is treated as "not installed".
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A file of zero length counts as no recording, as does a path whose file is gone.
     */
    private boolean hasRecording() {
        return currentRecording != null && currentRecording.exists() && currentRecording.length() > 0;
    }

    /**
     * Does nothing without a recording; the file is deleted only when the positive button is
     * pressed.
     */
    private void confirmDeleteRecording() {
        if (!hasRecording()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Opname verwijderen")
                .setMessage("Weet je zeker dat je de huidige opname wilt verwijderen?")
                .setNegativeButton("Annuleren", null)
                .setPositiveButton("Verwijderen", (dialog, which) -> deleteCurrentRecording())
                .show();
    }

    private void deleteCurrentRecording() {
        // Playback stops first so the file is closed before it is deleted.
        stopPlayback();
        if (currentRecording != null && currentRecording.exists()) {
            currentRecording.delete();
        }
        currentRecording = null;
        // Resets the chronometer so it shows zero again.
        chronometer.setBase(SystemClock.elapsedRealtime());
        updateControls();
        Toast.makeText(this, "Opname verwijderd", Toast.LENGTH_SHORT).show();
    }

    private void updateControls() {
        // Returns early while the views have not been built yet.
        if (recordButton == null) {
            return;
        }

        // While recording, only the record button stays usable, and it reads "Stop opname".
        if (isRecording) {
            statusText.setText("Opname bezig…");
            recordButton.setText("Stop opname");
            playButton.setEnabled(false);
            sendButton.setEnabled(false);
            deleteButton.setEnabled(false);
            return;
        }

        if (hasRecording()) {
            statusText.setText("Opname gereed: " + currentRecording.getName());
            recordButton.setText("Nieuwe opname");
            playButton.setEnabled(true);
            // The play button's label follows isPlaying, so the same button starts and stops
            // playback.
            playButton.setText(isPlaying ? "Stop afspelen" : "Opname afspelen");
            sendButton.setEnabled(true);
            deleteButton.setEnabled(true);
        } else {
            statusText.setText("Nog geen opname gemaakt");
            recordButton.setText("Start opname");
            playButton.setEnabled(false);
            sendButton.setEnabled(false);
            deleteButton.setEnabled(false);
            // With no recording, the chronometer is reset so it shows zero.
            chronometer.setBase(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Shown after a refusal. The positive button opens this app's system details screen, where the
     * permission can be granted by hand.
     */
    private void showMicrophonePermissionExplanation() {
        new AlertDialog.Builder(this)
                .setTitle("Microfoontoegang nodig")
                .setMessage("De app heeft toegang tot de microfoon nodig om een bezoeknotitie op te nemen.")
                .setNegativeButton("Annuleren", null)
                .setPositiveButton("Instellingen", (dialog, which) -> {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a usable recording's path is saved; otherwise the key is left out and onCreate
        // restores nothing.
        if (hasRecording()) {
            outState.putString(STATE_RECORDING_PATH, currentRecording.getAbsolutePath());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores a valid address without a prompt when the screen is left. Invalid text is neither
        // stored nor flagged.
        String email = emailInput.getText().toString().trim();
        if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            preferences.edit().putString(PREF_EMAIL, email).apply();
        }
    }

    @Override
    protected void onDestroy() {
        // A running recording is stopped before release, and its exceptions are ignored because
        // the activity is being destroyed.
        if (isRecording) {
            try {
                mediaRecorder.stop();
            } catch (Exception ignored) {
            }
            isRecording = false;
        }
        // Frees the native recorder and player resources before the activity goes away.
        releaseRecorder();
        stopPlayback();
        super.onDestroy();
    }
}
