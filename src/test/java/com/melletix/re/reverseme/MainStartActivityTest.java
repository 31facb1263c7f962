/*
 * Robolectric tests drive MainStartActivity through its buttons and word view, then check recorder
 * and player shadows, drawables, texts and the files on external storage. Each test starts from
 * launch(), which brings the activity up and caches its buttons and the take and reversed file
 * paths. Time only moves when idle() advances the main looper, which runs the activity's posted
 * timers. A take is faked by writing bytes into the take file between two record taps. Clips get a
 * length through ShadowMediaPlayer media info before play is tapped.
 */
package com.melletix.re.reverseme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainStartActivityTest {

    private Intent launch;
    private ActivityController<MainStartActivity> controller;
    private MainStartActivity activity;
    /**
     * Both paths are built the way the activity names its output, so tests can write takes into
     * one and read results from the other.
     */
    private File recording;
    private File reversed;
    private ImageButton recordButton;
    private ImageButton playButton;
    private ImageButton playReversedButton;

    @Before
    public void launch() {
        // Taken from the package's launcher entry rather than built explicitly, so the first test
        // can check which activity the package starts.
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melletix.re.reverseme");
        // setup() runs create, start, resume and makes the activity visible, so the first word and
        // the buttons exist before any test taps.
        controller = Robolectric.buildActivity(MainStartActivity.class, launch).setup();
        activity = controller.get();
        recording = new File(Environment.getExternalStorageDirectory(), "audiorecordtest.3gp");
        reversed = new File(Environment.getExternalStorageDirectory(), "audiorecordreversetest.3gp");
        recordButton = activity.findViewById(R.id.record_button);
        playButton = activity.findViewById(R.id.play_button);
        playReversedButton = activity.findViewById(R.id.play_reversed_button);
    }

    @Test
    public void opensWithAnUpperCasedWordFromTheListAndNoActionBar() throws IOException {
        assertEquals(MainStartActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(words().contains(text(R.id.random_word)));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void tappingTheWordShowsEachWordOnceThenReloadsTheList() throws IOException {
        Set<String> words = words();
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < words.size(); i++) {
            shown.add(text(R.id.random_word));
            activity.findViewById(R.id.random_word).performClick();
        }
        assertEquals(words, shown);
        for (int i = 0; i < words.size(); i++) {
            activity.findViewById(R.id.random_word).performClick();
            assertTrue(words.contains(text(R.id.random_word)));
        }
    }

    @Test
    public void optionsMenuInflatesAndHandlesSettings() {
        Menu menu = new PopupMenu(activity, recordButton).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void recordCountsSecondsAndStopsOnSecondTapOrAtThirtySeconds() {
        recordButton.performClick();
        // Reads the private field mRecorder by name; renaming it in the activity breaks this test
        // and the pause test.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));
        assertEquals(recording.getPath(), recorder.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertButton(recordButton, R.drawable.stop_button, R.drawable.ic_stop_black);
        assertEquals("0s", text(R.id.record_time));
        // 1500 ms covers one tick at 1000 ms but not the next at 2000 ms, so the counter reads 1s.
        idle(1500);
        assertEquals("1s", text(R.id.record_time));
        recordButton.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertButton(recordButton, R.drawable.start_button, R.drawable.ic_mic_white);

        recordButton.performClick();
        // After 28.5 s of the second take it is still running; one more second ends it on its own,
        // with the counter left at 29s.
        idle(28500);
        assertButton(recordButton, R.drawable.stop_button, R.drawable.ic_stop_black);
        idle(1000);
        assertButton(recordButton, R.drawable.start_button, R.drawable.ic_mic_white);
        assertEquals("29s", text(R.id.record_time));
    }

    @Test
    @Config(shadows = UnpreparedRecorder.class)
    public void recordStaysOffWhenTheRecorderCannotBePrepared() {
        // With prepare() failing, the field stays null and no take starts.
        recordButton.performClick();
        assertNull(ReflectionHelpers.getField(activity, "mRecorder"));
        // Idling past the 30-second limit shows that no leftover timer flips the button to the
        // stop look.
        idle(30500);
        assertButton(recordButton, R.drawable.start_button, R.drawable.ic_mic_white);
    }

    @Test
    @Config(shadows = SilentRecorder.class)
    public void recordStoppedBeforeAnyAudioKeepsNoTake() throws IOException {
        recordButton.performClick();
        // Only a header with nothing after the mdat marker, and SilentRecorder makes the stop tap
        // throw; the test expects neither file to remain.
        writeRecording(bytes("abcdmdat"));
        recordButton.performClick();
        assertButton(recordButton, R.drawable.start_button, R.drawable.ic_mic_white);
        assertFalse(recording.exists() || reversed.exists());
    }

    @Test
    public void reverseSwapsThe32ByteBlocksAfterMdat() throws IOException {
        // Values 1..64 put a distinct byte at every spot: after the 8-byte header the two 32-byte
        // blocks trade places.
        byte[] audio = numbers(64);
        assertArrayEquals(join(bytes("abcdmdat"), slice(audio, 32, 64), slice(audio, 0, 32)),
                recordAndReverse(join(bytes("abcdmdat"), audio)));

        // The comment's example: the span 100..180 is not a multiple of 32, so 132..147 stays.
        byte[] header = join(new byte[96], bytes("mdat"));
        // The header is 96 zero bytes plus mdat, so audio sits at 100..180; the first block
        // (100..132) trades with the last (148..180) and the 16 bytes between are too short for a
        // block.
        audio = numbers(80);
        assertArrayEquals(join(header, slice(audio, 48, 80), slice(audio, 32, 48), slice(audio, 0, 32)),
                recordAndReverse(join(header, audio)));

        // Without an mdat marker the whole file is reversed.
        audio = numbers(64);
        // 64 bytes with no marker: blocks are counted from offset 0, so the halves swap.
        assertArrayEquals(join(slice(audio, 32, 64), slice(audio, 0, 32)), recordAndReverse(audio));
    }

    @Test
    public void playRaisesTheVolumeUntilTheClipEnds() throws IOException {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Volume 3 is below the maximum, so raising it on play and restoring it afterwards can
        // both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        recordAndReverse(numbers(64));
        // A 2.5 s clip ends inside the idling below: 1500 + 2000 = 3500 ms.
        clip(recording, 2500);

        playButton.performClick();
        assertButton(playButton, R.drawable.stop_button, R.drawable.ic_stop_black);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(DataSource.toDataSource(recording.getPath()), player().getDataSource());
        idle(1500);
        assertEquals("1s", text(R.id.record_time));
        idle(2000);
        // The clip ended at 2500 ms, so completion alone put the volume back to 3 and reset the
        // button.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertButton(playButton, R.drawable.start_button, R.drawable.ic_play_white);
    }

    @Test
    public void playReversedStopsOnSecondTapAndRestoresTheVolume() throws IOException {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        recordAndReverse(numbers(64));
        // 5 s outlasts the 1.5 s idled, so the second tap, not completion, ends this clip and
        // restores the volume.
        clip(reversed, 5000);

        playReversedButton.performClick();
        assertButton(playReversedButton, R.drawable.stop_button, R.drawable.ic_stop_black);
        assertEquals(DataSource.toDataSource(reversed.getPath()), player().getDataSource());
        idle(1500);
        assertEquals("1s", text(R.id.record_time));
        playReversedButton.performClick();
        assertButton(playReversedButton, R.drawable.start_button, R.drawable.ic_replay_white);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playButtonsWaitForBothFilesAndNotRecordingAndTheOtherClip() throws IOException {
        // Neither file exists yet, so play stays idle.
        playButton.performClick();
        assertButton(playButton, R.drawable.start_button, R.drawable.ic_play_white);

        recordAndReverse(numbers(64));
        clip(recording, 5000);
        // Starting a new take leaves no reversed file, as the next line checks.
        recordButton.performClick();
        assertFalse(reversed.exists());
        // Play is refused while recording.
        playButton.performClick();
        assertButton(playButton, R.drawable.start_button, R.drawable.ic_play_white);
        writeRecording(numbers(64));
        recordButton.performClick();

        playButton.performClick();
        // Play reversed is refused while the forward clip plays; the player still holds the take's
        // path.
        playReversedButton.performClick();
        assertButton(playReversedButton, R.drawable.start_button, R.drawable.ic_replay_white);
        assertEquals(DataSource.toDataSource(recording.getPath()), player().getDataSource());
    }

    @Test
    public void pauseReleasesRecorderAndPlayer() throws IOException {
        recordAndReverse(numbers(64));
        clip(recording, 5000);
        playButton.performClick();
        ShadowMediaPlayer player = player();
        // A take can start while a clip plays, so pause has both a live player and a live recorder
        // to release.
        recordButton.performClick();
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "mRecorder"));

        controller.pause();
        // END is the shadow's state after release().
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // The timers of the take and the clip end with them.
        idle(30500);
        assertButton(recordButton, R.drawable.start_button, R.drawable.ic_mic_white);
        assertButton(playButton, R.drawable.start_button, R.drawable.ic_play_white);
    }

    /** A recorder whose prepare() fails, as it does when storage is unavailable. */
    @Implements(MediaRecorder.class)
    public static class UnpreparedRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // Throws the checked IOException without declaring it, the type a real prepare()
            // raises.
            MainStartActivityTest.<RuntimeException>raise(new IOException("storage unavailable"));
        }
    }

    /** A recorder that has had no audio yet, so stop() fails. */
    @Implements(MediaRecorder.class)
    public static class SilentRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    /**
     * The cast to the erased E is unchecked, so any exception passes through as E; callers pick
     * RuntimeException to need no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E {
        throw (E) e;
    }

    /** Records a take holding the given bytes, as the microphone would write it, and returns the reversed file. */
    private byte[] recordAndReverse(byte[] take) throws IOException {
        recordButton.performClick();
        // The shadow recorder writes no audio, so these bytes are exactly what the activity finds
        // in the take file when the second tap stops it.
        writeRecording(take);
        recordButton.performClick();
        // Fails with an IOException if the activity wrote no reversed file.
        return Files.readAllBytes(reversed.toPath());
    }

    private void writeRecording(byte[] take) throws IOException {
        // FileOutputStream truncates, so an earlier take's bytes never linger past the new length.
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(take);
        }
    }

    private static void clip(File file, int millis) {
        // Registers the clip length in milliseconds with no preparation delay, keyed by the path
        // the activity passes to the player, so completion fires after that much idled time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private ShadowMediaPlayer player() {
        // Reads the private field mPlayer by name, the same coupling as with mRecorder.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mPlayer"));
    }

    private Set<String> words() throws IOException {
        Set<String> words = new HashSet<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("words.txt")))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A line may hold several comma-separated words; upper-casing matches the form the
                // activity shows.
                words.addAll(Arrays.asList(line.toUpperCase().split(",")));
            }
        }
        return words;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertButton(ImageButton button, int background, int image) {
        // getCreatedFromResId names the resource each drawable was loaded from, telling the start
        // look from the stop look.
        assertEquals(background, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(image, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static void idle(long millis) {
        // idleFor moves the paused main-looper clock forward and runs every task due within the
        // span, such as timer ticks and clip completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static byte[] numbers(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            // Starting at 1 rather than 0 keeps the audio distinct from the zero-filled header,
            // and every value stays below 128.
            bytes[i] = (byte) (i + 1);
        }
        return bytes;
    }

    private static byte[] bytes(String text) {
        return text.getBytes();
    }

    private static byte[] slice(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    private static byte[] join(byte[]... parts) {
        // Allocates exactly the summed lengths, so array() returns the full backing array with no
        // spare bytes.
        ByteBuffer joined = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            joined.put(part);
        }
        return joined.array();
    }
}
