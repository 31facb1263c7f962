/*
 * Records a microphone take of up to about 30 seconds into a 3GP file on external storage and
 * builds a reversed copy by swapping 32-byte blocks of its audio data end for end. It plays either
 * file at full music volume and shows a random word from a bundled list. One Handler drives two
 * one-second tick loops, one for recording and one for playback, and both use the shared seconds
 * counter. The record button runs through onRecord, which stops the recorder and then calls
 * reverse(), so the reversed file exists only after a finished take. The two play buttons share
 * mStartPlaying, and playString keeps each one from acting while the other's clip plays.
 */
package com.melletix.re.reverseme;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainStartActivity extends AppCompatActivity {


    /**
     * Shows the current word picked by changeWord.
     */
    private TextView wordTextView;

    /**
     * Shuffled word pool from words.txt; changeWord takes from index 0 and refills the pool once
     * it runs empty.
     */
    private List<String> randomWords = new ArrayList<>();

    /**
     * "P" while the original clip plays, "R" while the reversed clip plays, null when neither;
     * play and playReversed ignore presses while the other clip holds it.
     */
    private String playString = null;

    private ImageButton mRecordButton = null;
    private MediaRecorder mRecorder = null;

    private ImageButton mPlayButton = null;
    private ImageButton mPlayReversedButton = null;
    private MediaPlayer   mPlayer = null;
    private TextView timeTextView = null;
    /**
     * Also counts playback seconds; seekStopUpdate and seekPlayUpdate both reset it to 0.
     */
    private int seconds = 0; // Seconds since it started recording
    /**
     * Flipped by record before onRecord runs, so it already holds the new state; startRecording
     * sets it back to false if the recorder can't be prepared.
     */
    private boolean isRecording = false;
    /**
     * Created on the thread that builds the activity, so both tick runnables run on the main
     * looper and can update views directly.
     */
    private Handler mTimeHandler = new Handler();


    /**
     * Recording tick, queued again by timeUpdation every second.
     */
    private Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            timeUpdation();
        }
    };

    /**
     * Playback tick, queued again by playtimeUpdation until the clip length is reached.
     */
    private Runnable mPlayRunnable = new Runnable() {
        @Override
        public void run()
        {
            playtimeUpdation();
        }
    };

    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Path of the raw take, set by the constructor; being static, it is shared by every instance.
     */
    private static String mFileName = null;

    // Processed
    private static String mFileNameReversed = null;

    private AudioManager mAudioManager;

    private MediaRecorder mMediaRecorder;

    /**
     * Music stream volume saved by setAudioManager before it is raised; the completion listener
     * and stopPlaying restore it.
     */
    private int originalVolume;

    /**
     * Shows the count, then increments it and queues the next tick a second later, so the
     * immediate first call shows "0s".
     */
    public void timeUpdation() {
        timeTextView.setText(seconds+"s");
        seconds++;
        mTimeHandler.postDelayed(mTimeRunnable, 1000);

        // The call that shows 29s raises the count to 30, about 29 seconds after the first call,
        // and ends the take; the tick just queued is removed first so it can't run after the
        // recorder is released.
        if(seconds == 30) {
            seekStopUpdate();
            record(null);
        }
    }


    /**
     * Compares whole elapsed seconds with the clip length in milliseconds. For a 2500 ms clip,
     * calls with seconds 0, 1 and 2 show the count, and the call with seconds 3 sees 3000 >= 2500
     * and ends playback through play(null) or playReversed(null), which then run their stop
     * branch.
     */
    public void playtimeUpdation() {
        if(seconds*1000>=mPlayer.getDuration()) {
            seekPlayUpdate();
            if(playString != null) {
                if (playString.equals("P")) {
                    play(null);
                } else {
                    playReversed(null);
                }
            }
        }
        else {
            timeTextView.setText(seconds + "s");
            seconds++;
            mTimeHandler.postDelayed(mPlayRunnable, 1000);
        }
    }

    /**
     * Cancels a queued playback tick and resets the shared count.
     */
    public void seekPlayUpdate() {
        mTimeHandler.removeCallbacks(mPlayRunnable);
        seconds = 0;
    }

    /**
     * Cancels a queued recording tick and resets the shared count.
     */
    public void seekStopUpdate() {
        mTimeHandler.removeCallbacks(mTimeRunnable);
        seconds = 0;
    }

    /**
     * Both paths sit in the external storage root; startRecording deletes both before each take
     * and reverse() writes the second.
     */
    public MainStartActivity() {
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/audiorecordtest.3gp";

        mFileNameReversed = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileNameReversed += "/audiorecordreversetest.3gp";
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_start_demo);

        getSupportActionBar().hide();
        mRecordButton = findViewById(R.id.record_button);

        mPlayButton = findViewById(R.id.play_button);
        mPlayReversedButton = findViewById(R.id.play_reversed_button);
        timeTextView = findViewById(R.id.record_time);

        wordTextView = findViewById(R.id.random_word);

        // If words.txt can't be read the error is only logged and no word is shown from the list.
        try {
            loadWords();
            changeWord(null);
        } catch (IOException e) {
            Log.d(LOG_TAG, e.toString());
        }


        // Advertisement
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onRecord(boolean start) {

        if (start) {
            startRecording();
            // startRecording turns isRecording off again when the recorder can't be prepared.
            if (isRecording) {
                timeUpdation();
            }

        } else {
            // The recorder is stopped and released before reverse() reads the file, so it reads a
            // finished take.
            stopRecording();
            seekStopUpdate();
            reverse();
        }
    }

    /**
     * Start sets playString before the player is built, so the other play button is locked from
     * then on; stop clears it again.
     */
    private void onPlay(boolean start) {
        if (start) {
            playString = "P";
            startPlaying();
            playtimeUpdation();
        } else {
            playString = null;
            // The tick is removed before stopPlaying nulls mPlayer, because playtimeUpdation reads
            // mPlayer.getDuration().
            seekPlayUpdate();
            stopPlaying();
            setButton(mPlayButton, R.drawable.ic_play_white);
        }
    }

    /**
     * Same flow as onPlay for the reversed clip, using "R" and the replay icon.
     */
    private void onPlayReversed(boolean start) {
        if (start) {
            playString = "R";
            startPlayingReversed();
            playtimeUpdation();
        } else {
            playString = null;
            seekPlayUpdate();
            stopPlaying();
            setButton(mPlayReversedButton, R.drawable.ic_replay_white);

        }
    }


    /**
     * The current volume is saved before maxing the music stream, so the completion listener, or
     * stopPlaying when playback is stopped first, can put it back.
     */
    private void setAudioManager() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Set volume to maximum for playback
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

    }

    /**
     * Volume is raised before the player is built. The completion listener only restores volume,
     * while the tick loop ends the session. On IOException only a log line is written and the
     * button keeps its play look.
     */
    private void startPlaying() {
        setAudioManager();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            // when the song playback is completed, reset volume to original
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
            });

            setStopButton(mPlayButton);

        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    /**
     * Same steps as startPlaying, but reads the reversed file and switches the reversed button.
     */
    private void startPlayingReversed() {
        setAudioManager();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileNameReversed);
            mPlayer.prepare();
            mPlayer.start();
            // when the song playback is completed, reset volume to original
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
            });

            setStopButton(mPlayReversedButton);

        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    /**
     * Requires an earlier setAudioManager call and a player from a start; restores the saved
     * volume again even if completion already did.
     */
    private void stopPlaying() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        mPlayer.release();
        mPlayer = null;
    }

    private void startRecording() {

        // Old files are removed first, so doFilesExist stays false until this take is stopped and
        // reversed.
        File f = new File(mFileName);
        if (f.exists())
            f.delete();
        File fr = new File(mFileNameReversed);
        if (fr.exists())
            fr.delete();

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setAudioSamplingRate(8000);
        // AMR-NB at 12.2 kbit/s writes 32-byte frames, the block size that reverse() swaps
        mRecorder.setAudioEncodingBitRate(12200);
        // MediaRecorder needs the audio source before the output format, and the format before the
        // output file and encoder; prepare comes last.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
            return;
        }

        mRecorder.start();

        setStopButton(mRecordButton);
    }

    /**
     * Switches a button to the stop look while its action runs.
     */
    private void setStopButton(ImageButton button) {
        button.setBackgroundResource(R.drawable.stop_button);
        button.setImageResource(R.drawable.ic_stop_black);
    }

    /**
     * Restores a button's start background with the given icon.
     */
    private void setButton(ImageButton button, int drawable) {
        button.setBackgroundResource(R.drawable.start_button);
        button.setImageResource(drawable);
    }

    /**
     * Reads the whole take into memory, keeps the bytes up to and including the first "mdat"
     * marker, and reverses the order of the 32-byte blocks after it while keeping the bytes inside
     * each block in order. The result goes to the reversed path. Any exception is only logged, and
     * the reversed file may then be missing or partly written.
     */
    private void reverse() {

        ByteArrayOutputStream baos;
        byte[] buffer;
        byte[] waveform;
        byte[] audioBytes;

        boolean mdat1_flag1 = false;
        boolean mdat1_flag2 = false;
        boolean mdat1_flag3 = false;
        boolean mdat1_flag4 = false;

        int mdatjunk1_start=0;
        int mdatjunk1_end=0;


        try {
            BufferedInputStream origWave = new BufferedInputStream(new FileInputStream(mFileName));
            baos = new ByteArrayOutputStream();

            try {
                buffer = new byte[1024];
                int len = 0;

                while ((len = origWave.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
                origWave.close();

                // Two separate copies: the scan reads waveform while the swaps change audioBytes.
                audioBytes = baos.toByteArray();
                waveform = baos.toByteArray();

                final int swap_block_size = 32;
                // Locate the "mdat" marker that precedes the audio data
                for(int i=0;i<waveform.length;i++){
                    // The four flags track m, d, a and t seen in a row; any other byte clears
                    // them.
                    char buffer_char = (char) waveform[i];

                    // To go past the mdat junk1 part in the file (reversing only real audio)
                    if((buffer_char == 'm') && !mdat1_flag1)
                    {
                        mdat1_flag1 = true;
                    }
                    else if(((buffer_char == 'd')) && mdat1_flag1 && !mdat1_flag2)
                    {
                        mdat1_flag2 = true;
                    }
                    else if((buffer_char == 'a') && mdat1_flag1 && mdat1_flag2 && !mdat1_flag3)
                    {
                        mdat1_flag3 = true;
                    }
                    else if((buffer_char == 't') && mdat1_flag1 && mdat1_flag2 && mdat1_flag3 && !mdat1_flag4)
                    {
                        mdat1_flag4 = true;
                    }
                    else if(mdat1_flag1 && mdat1_flag2 && mdat1_flag3 && mdat1_flag4)
                    {
                        // Here fetch start of MDAT junk
                        if (mdatjunk1_start == 0) {
                            // Index of the byte right after the first complete "mdat"; a marker at
                            // 24..27 gives 28. If no marker is found it stays 0 and the whole file
                            // is reversed.
                            mdatjunk1_start = i;
                        }
                        else if(mdatjunk1_end==0) {

                            mdatjunk1_end = i - 8;
                        }
                        mdat1_flag1 = false;
                        mdat1_flag2 = false;
                        mdat1_flag3 = false;
                        mdat1_flag4 = false;
                    }
                    else {
                        mdat1_flag1 = false;
                        mdat1_flag2 = false;
                        mdat1_flag3 = false;
                        mdat1_flag4 = false;
                    }

                }
                // The block region always runs to the last byte of the file; loopEnd walks down
                // from there as back bytes are used.
                mdatjunk1_end = audioBytes.length;
                int loopEnd = mdatjunk1_end;

                // A span that is not a multiple of 32 stops the front pass half of its remainder
                // modulo 64 before the midpoint, so front and back blocks never overlap. For
                // example, start 100 and end 180 (span 80, remainder 16) give a bound of 132, so
                // only block 100..131 moves, swapping with 148..179, and 132..147 stays in place.
                int swap_block_remainder = 0;
                // A span that is a multiple of 32 needs no remainder: a span of 96 gives a bound
                // of start+48, the first block swaps with the last, and the second block swaps
                // with itself and stays in the middle.
                if(mod((mdatjunk1_end-mdatjunk1_start), swap_block_size) != 0) {

                    swap_block_remainder = mod((mdatjunk1_end-mdatjunk1_start), 2 * swap_block_size) / 2;
                }

                // Swap blocks from the front with bytes from the back
                for(int i=mdatjunk1_start;i<(mdatjunk1_end+mdatjunk1_start)/2-swap_block_remainder;i+=swap_block_size) {
                    // Front byte j goes to loopEnd-1 as both walk downward. With start 100 and end
                    // 180, 131 pairs with 179 down to 100 with 148, so each block keeps its byte
                    // order and only the block order changes.
                    for (int j=i+swap_block_size-1; j > i-1; j--) {
                        byte temp = audioBytes[j];
                        audioBytes[j] = audioBytes[loopEnd - 1];
                        audioBytes[loopEnd - 1] = temp;

                        loopEnd--;
                    }
                }




                // Overwrites the reversed path with the whole array, including the unchanged
                // header bytes.
                FileOutputStream wavOutputFile = new FileOutputStream(mFileNameReversed);

                wavOutputFile.write(audioBytes);

                // Close streams
                wavOutputFile.close();
            } catch (Exception e) {
                Log.d("RECORDER", "caught an exception " + e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.d("RECORDER", "caught an exception "+e);
            e.printStackTrace();
        }

    }

    /**
     * Remainder that is never negative for a positive y: mod(-5, 32) gives 27, where -5 % 32 gives
     * -5.
     */
    private int mod(int x, int y)
    {
        int result = x % y;
        if (result < 0)
        {
            result += y;
        }
        return result;
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio has arrived yet; the unfinished file is removed.
            Log.e(LOG_TAG, "stop() failed");
            new File(mFileName).delete();
        }
        // Release runs whether or not stop succeeded, so the next take can build a new recorder.
        mRecorder.release();
        mRecorder = null;

        setButton(mRecordButton, R.drawable.ic_mic_white);
    }

    /**
     * Handles both the record button and the 30-second limit in timeUpdation.
     */
    public void record(View v) {
        isRecording = !isRecording;
        onRecord(isRecording);
    }

    /**
     * Ignored while recording, before a reversed file exists, or while the reversed clip plays.
     * mStartPlaying flips after each handled press, so presses alternate start and stop, and at
     * the end of a clip it is false, so the tick loop's call stops playback.
     */
    public void play(View v) {
        if (doFilesExist() && !isRecording && (playString == null || playString.equalsIgnoreCase("P"))) {

            onPlay(mStartPlaying);
            mStartPlaying = !mStartPlaying;
        }
    }

    /**
     * Mirrors play for the reversed file with the same mStartPlaying; playString keeps this button
     * from acting while the original clip plays.
     */
    public void playReversed(View v) {
        if (doFilesExist() && !isRecording && (playString == null || playString.equalsIgnoreCase("R"))) {

            onPlayReversed(mStartPlaying);
            mStartPlaying = !mStartPlaying;
        }
    }

    /**
     * True only when both the take and its reversed copy are present.
     */
    private boolean doFilesExist() {
        File f = new File(mFileName);
        File fr = new File(mFileNameReversed);
        if (f.exists() && fr.exists())
            return true;
        else return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A take or clip still running is stopped as its button stops it, so no timer callback is
        // left to use the recorder or player released here.
        if (isRecording) {
            record(null);
        }
        if (playString != null) {
            if (playString.equals("P")) {
                onPlay(false);
            } else {
                onPlayReversed(false);
            }
            // onPlay(false) and onPlayReversed(false) don't flip this, so it is reset here for the
            // next press to start playback.
            mStartPlaying = true;
        }
        // Releases any recorder or player still held after the steps above.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Each line is split on commas and every piece is appended, then the list is shuffled in
     * place, so each reload gives a new order; changeWord calls it only once the pool is empty.
     */
    private void loadWords() throws IOException {
        InputStream is = getAssets().open("words.txt");

        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String strLine;

        while ((strLine = br.readLine()) != null) {
            String[] words = strLine.split(",");
            randomWords.addAll(Arrays.asList(words));
        }
        br.close();

        Collections.shuffle(randomWords);
    }

    /**
     * Shows the first word in upper case and removes it, then refills and reshuffles an emptied
     * pool. The pool must hold at least one word on entry, or get(0) throws.
     */
    public void changeWord(View v) {
        String word = randomWords.get(0);
        word = word.toUpperCase();
        wordTextView.setText(word);
        randomWords.remove(0);
        if(randomWords.isEmpty()) {
            try {
                loadWords();
            } catch (IOException e) {
                Log.d(LOG_TAG, e.toString());
            }
        }
    }


    /**
     * True when the next handled play press should start playback.
     */
    boolean mStartPlaying = true;

    byte prev[];
}
