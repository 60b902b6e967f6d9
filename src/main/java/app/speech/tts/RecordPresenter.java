/*
 * Drives a text-to-speech engine for one screen and reports each state change to that screen
 * through ViewCallback. The constructor loads pitch, rate, auto-play, line-break handling and
 * repeat count from AppPreferences, then creates a TtsEngine that calls back into this object.
 * Requests that arrive while isPlayerBusy is true are held in pendingAction and replayed in
 * onInitOk. Text longer than 3850 characters is cut into numbered audio files. Engine, countdown
 * and notification callbacks update the view, often by posting to the UI thread through the
 * activity. release() nulls the collaborators, after which the null-guarded methods do nothing.
 */
package app.speech.tts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import app.explorer.file.FileStorage;
import app.explorer.file.StoragePaths;
import app.preferences.AppPreferences;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;
import app.timer.ActivityCountdown;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.notification.recognition_tts.BaseNotificationRecognitionTts;
import com.valrelin.vttvfullpro.gral.notification.recognition_tts.TtsNotification;

import java.io.File;

/**
 * Implements the engine, countdown and notification listener interfaces, so this one object
 * receives all three kinds of callback and keeps their shared state in the fields below.
 */
public class RecordPresenter implements
        TtsEngine.TtsCallback,
        ActivityCountdown.CountdownListener,
        BaseNotificationRecognitionTts.TtsListener {

private final String tag = RecordPresenter.class.getSimpleName();

private ViewCallback viewCallback;
private Context context;
private Activity activity;
private AppPreferences preferences;
private MessageProvider ttsSettings;
private Resources resources;
/**
 * Base directory handed to FileStorage.createFile together with the voices folder; it is final, so
 * release() leaves it set.
 */
private final File folder;
private TtsEngine player;
private ActivityCountdown countDown;
/**
 * Set by onBackground and cleared by onForeground. It decides whether finishing initialization
 * stops playback, and whether a countdown may start.
 */
private boolean inBackground;

/**
 * Set to true whenever the repeat count is not 1, both here and in refreshFromPrefs; no shown code
 * sets it back to false.
 */
private boolean repeatEnabled;
private boolean speakEnabled;
/**
 * One-shot flag that lets speakPrefix show the repeat-count toast once, then clears.
 */
private boolean prefixPending;
/**
 * When true, cleanAndSpeak turns line breaks into spaces before speaking.
 */
private boolean autoSplit;

/**
 * repeatCount is the target number of plays; repeatCounter counts the plays done so far and
 * restarts at 1.
 */
private int repeatCount;
private int repeatCounter;
/**
 * 0 means nothing is waiting. 1 means saveOrPlayFile(pendingFile, pendingName) is waiting. 2 means
 * setTextAndSplit(fileName, pendingName) is waiting, with pendingName holding the text.
 */
private int pendingAction;
private int pitchIndex;
private int rateIndex;

private File pendingFile;
private String pendingName;
private String fileName;
private String textToSave;
private TtsNotification ttsNotification;


RecordPresenter(Activity activity, Context mContext, MessageProvider mTtsSettings,
                Resources mResources, AppPreferences mAppPreferences, 
                File folder, ViewCallback viewCallback) {

    // Default values
    pitchIndex = 2;
    rateIndex = 2;
    autoSplit = true;
    repeatCount = 1;
    repeatCounter = 1;
    pendingAction = 0; // none
    
    this.activity = activity;
    this.context = mContext;
    this.ttsSettings = mTtsSettings;
    this.resources = mResources;
    this.preferences = mAppPreferences;
    this.folder = folder;
    this.viewCallback = viewCallback;
    this.inBackground = false;

    if (preferences != null) {
        pitchIndex = preferences.getPitchIndex();
        rateIndex = preferences.getSpeechRateIndex();
        speakEnabled = preferences.isPlayOnInit();
        autoSplit = preferences.isRemoveSaltoLineOnSpeak();

        repeatCount = preferences.getRepeatPhraseTts();
        // Any count other than 1 turns on repetition and queues the announcement toast, so 3 gives
        // three plays in total.
        if (repeatCount != 1) {
            repeatEnabled = true;
            prefixPending = true;
        }

    }

    // The engine must exist before startAutoIfEnabled runs, because isPlayerBusy returns false
    // while player is null.
    player = new TtsEngine(context.getApplicationContext(), this);
    startAutoIfEnabled();
    initRecognizer();
}

/**
 * The result of isPlayerBusy is ignored; the call is made only so that an auto-play preference
 * starts the engine's initialization.
 */
private void startAutoIfEnabled() {
    if (speakEnabled) {
        isPlayerBusy();
    }
}

/**
 * The activity must be an AppCompatActivity, otherwise the cast below throws ClassCastException. A
 * previous notification is replaced, not reused.
 */
private void initRecognizer() {
    if (ttsNotification != null) {
        ttsNotification = null;
    }
    ttsNotification = new TtsNotification(context);
    ttsNotification.setTtsListener(this);
    ttsNotification.setActivity((androidx.appcompat.app.AppCompatActivity) activity);
}

private void stopRecognizerUi() {
    if (ttsNotification != null) {
        ttsNotification.setRunning(false);
    }
    notifyUiStopped();
}

/**
 * With no callback, the view counts as alive, so onInitOk goes on.
 */
private boolean canContinue() {
    if (viewCallback != null) {
        return viewCallback.isViewAlive();
    }
    return true;
}

private boolean isViewChecked() {
    if (viewCallback != null) {
        return viewCallback.isSpeaking();
    }
    return false;
}

/**
 * Called after each finished utterance. With repeatCount 3, the counter goes 1→2 and then 2→3,
 * each time asking the view to replay. At 3→4 it exceeds 3, resets to 1 and returns false, so
 * there are three plays. With a count of 1 the first step already gives 2 > 1, so there is no
 * replay.
 */
private boolean repeatSpeech() {
    if (repeatEnabled) {
        repeatCounter++;
        if (repeatCounter <= repeatCount) {
            if (viewCallback != null) {
                viewCallback.showCancel();
                viewCallback.playTtsNoToast();
            }
            speakPrefix();
            return true;
        }
        repeatCounter = 1;
    }
    return false;
}

private boolean isCountDownRunning() {
    return countDown != null && countDown.isRunning();
}

private boolean isPlaying() {
    return player != null && player.isSpeaking();
}

/**
 * True from a line handed to the engine until reading is paused, stopped or fails.
 */
boolean isReading() {
    return player != null && !player.isPaused();
}

/**
 * Used when going to background; the notification is marked running only while speech is actually
 * playing.
 */
private void muteRecognizerIfPlaying() {
    if (isPlaying() && ttsNotification != null) {
        ttsNotification.setRunning(true);
    }
}

/**
 * Posts to the UI thread, so engine callbacks on other threads can call it.
 */
private void notifyUiStopped() {
    if (activity != null) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewCallback != null) {
                    viewCallback.showIdle();
                }
            }
        });
    }
}

private void showIdleView() {
    if (viewCallback != null) {
        viewCallback.onTtsStopped();
    }
}

private void showPausedView() {
    if (viewCallback != null) {
        viewCallback.onPlayTtsNoCdt2();
    }
}

private void showReadyView() {
    if (viewCallback != null) {
        viewCallback.onPlayTtsNoCdt();
    }
}

private void hideSpinner() {
    if (ttsNotification != null) {
        ttsNotification.clearTtsListener();
    }
}

/**
 * The flag is cleared only while in background; in the foreground this does nothing to the
 * notification.
 */
private void resumeRecognizerUi() {
    if (activity != null) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (inBackground) {
                    if (ttsNotification != null) {
                        ttsNotification.setRunning(false);
                    }
                }
            }
        });
    }
}

/**
 * Builds a label of the form "<repeat title> <on> N" from the resources and shows it once. The
 * flag is cleared even when there are no resources.
 */
private void speakPrefix() {
    if (prefixPending) {
        if (resources != null) {
            String prefix = resources.getString(R.string.repetir_frase_tts_pref_title)
                    + " " + resources.getString(R.string.on) + " " + repeatCount;
            if (viewCallback != null) {
                viewCallback.showToast(prefix);
            }
        }
        prefixPending = false;
    }
}

private void resetRecognizer() {
    if (ttsNotification != null) {
        ttsNotification.setRunning(false);
        ttsNotification.createChannel();
    }
}

/**
 * Without preferences both values stay 1.0.
 */
private void applyRateAndPitch(int pitchIdx, int rateIdx) {
    float pitch = 1f;
    float rate = 1f;
    if (preferences != null) {
        pitch = preferences.getPitchValue(pitchIdx);
        rate = preferences.getSpeechRateValue(rateIdx);
    }
    if (player != null) {
        player.setPitchAndRate(pitch, rate);
    }
}

/**
 * A null file only returns the view to its ready state. An existing file is synthesized to output,
 * and a missing one reports a file error.
 */
private void saveOrPlayFile(File mFileToShareAudio, String voiceFromTxt) {
    if (mFileToShareAudio != null) {
        boolean q = fileExists(mFileToShareAudio);
        if (q) {
            if (viewCallback != null) {
                viewCallback.showFileSaved();
            }
            if (player != null) {
                player.synthesizeToOutput(mFileToShareAudio, voiceFromTxt);
            }
        } else {
            if (viewCallback != null) {
                viewCallback.showFileError();
            }
        }
    } else {
        if (viewCallback != null) {
            viewCallback.showReady();
        }
    }
}

/**
 * The file is created first and synthesized only if it then exists on disk; otherwise the view
 * reports a file error.
 */
private void saveTextAndPlay(String txtFileName, String text) {
    String voiceFileName = txtFileName;
    File file = FileStorage.createFile(folder,
            StoragePaths.getVoicesFolder(preferences), text, voiceFileName, fileExtension());
    boolean q = fileExists(file);
    if (q) {
        if (player != null) {
            player.synthesizeToFile(file, text);
        }
    } else {
        if (viewCallback != null) {
            viewCallback.showFileError();
        }
    }
}

/**
 * Exceptions from File.exists are logged and counted as not existing; a null file gives false.
 */
private boolean fileExists(File mFileToShareAudio) {
    if (mFileToShareAudio == null) return false;
    boolean ok = false;
    try {
        ok = mFileToShareAudio.exists();
    } catch (Exception e) {
        UiUtils.logError(tag, "ko " + e);
    }
    return ok;
}

/**
 * A 50-character name is cut to its first 40 characters. Null or shorter values come back
 * unchanged.
 */
private String truncateTo40(String value) {
    if (value != null && value.length() > 40) {
        try {
            return value.substring(0, 40);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }
    return value;
}

/**
 * Used for every piece except the last. Unlike saveTextAndPlay it checks only that the file is not
 * null, and it uses the queued synthesis call.
 */
private void saveTextFile(String name, String chunk) {
    File file = FileStorage.createFile(folder,
            StoragePaths.getVoicesFolder(preferences), chunk, name, fileExtension());
    if (file != null && player != null) {
        player.synthesizeToFileQueued(file, chunk);
    }
}

/**
 * In background with autoResume, it clears the notification and stops playback. In the foreground
 * it shows the ready view only when nothing is playing.
 */
private void onRecognitionEnd(final boolean autoResume) {
    if (activity == null) {
        return;
    }
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (inBackground) {
                if (autoResume) {
                    stopRecognizerUi();
                    stopPlayer();
                }
            } else if (!isPlaying() && autoResume) {
                showReadyView();
            }
        }
    });
}

/**
 * Starts engine initialization if needed, stores and applies the pitch, then has the view replay
 * without a toast.
 */
void setPitchAndUpdate(int index) {
    isPlayerBusy();
    setPitch(index);
    if (viewCallback != null) {
        viewCallback.playTtsNoToast();
    }
}

void setRateAndUpdate(int index) {
    isPlayerBusy();
    setRate(index);
    if (viewCallback != null) {
        viewCallback.playTtsNoToast();
    }
}

/**
 * Same flow as onRecognitionEnd, except that in the foreground it shows the paused view instead of
 * the ready view.
 */
private void onRecognitionEndAlt(final boolean autoResume) {
    if (activity == null) {
        return;
    }
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if (inBackground) {
                if (autoResume) {
                    stopRecognizerUi();
                    stopPlayer();
                }
            } else {
                if (!isPlaying() && autoResume) {
                    showPausedView();
                }
            }
        }
    });
}

/**
 * Both fields are stored before branching. Above 3850 characters it only reports the length and
 * the piece size through showProgress; splitting happens when splitTextAndSaveVoice is called and
 * reads these fields. A null text throws at length().
 */
private void setTextAndSplit(String mFileName, String mTextToSpeech) {
    fileName = mFileName;
    textToSave = mTextToSpeech;
    int textLength = mTextToSpeech.length();
    if (textLength > 3850) {
        if (viewCallback != null) {
            viewCallback.showProgress(textLength, 3850);
        }
    } else {
        splitTextAndSaveVoice();
    }
}

void setSpeakEnabled(boolean b) {
    speakEnabled = b;
}

/**
 * The index is persisted and converted to a float pitch for the engine. Without preferences only
 * pitchIndex changes.
 */
private void setPitch(int index) {
    pitchIndex = index;
    if (preferences != null) {
        preferences.setPitch(index);
        float pitch = preferences.getPitchValue(index);
        if (player != null) {
            player.setPitch(pitch);
        }
    }
}

/**
 * Same as setPitch, for speech rate.
 */
private void setRate(int index) {
    rateIndex = index;
    if (preferences != null) {
        preferences.setSpeechRate(index);
        float rate = preferences.getSpeechRateValue(index);
        if (player != null) {
            player.setRate(rate);
        }
    }
}

void stopRecognizer() {
    if (ttsNotification != null) {
        ttsNotification.createChannel();
    }
}

/**
 * The countdown is stopped before its reference is dropped. After this call the null-guarded
 * methods return early, and isPlayerBusy and isReading return false.
 */
public void release() {
    if (player != null) {
        player.release();
    }
    player = null;
    ttsNotification = null;
    if (countDown != null) {
        countDown.stop();
    }
    countDown = null;
    viewCallback = null;
    preferences = null;
    resources = null;
    ttsSettings = null;
    context = null;
    activity = null;
}

/**
 * queueOrSaveFile and queueOrSetText treat true as a reason to park their request until onInitOk.
 */
boolean isPlayerBusy() {
    return player != null && player.initIfNeeded();
}

boolean isPrefEnabled() {
    return speakEnabled;
}

/**
 * Play/pause as the megaphone does it: the screen's megaphone action reads the text, or stops the
 * reading under way.
 */
void play() {
    if (viewCallback != null) {
        viewCallback.showIdle();
    }
}

/**
 * While the engine is not paused, it marks the reading as interrupted, stops playback and cancels
 * any countdown. When paused it only shows the stopped view. With no engine it shows an error.
 */
void toggleRecognition() {
    if (player != null) {
        if (!player.isPaused()) {
            player.markInterrupted();
            stopPlayer();
            stopCountDown();
        } else {
            showIdleView();
        }
    } else {
        if (viewCallback != null) {
            viewCallback.showCount(R.string.error_tts_is_null);
        }
    }
}

/**
 * Pauses and marks the engine paused before looking at the countdown. A running countdown is
 * stopped and reported as finished, including onDone2; otherwise the view shows its start button.
 */
void stopAndReset() {
    if (player != null) {
        player.pause();
        if (viewCallback != null) {
            viewCallback.resetUi();
        }
        player.markPaused();
        resumeRecognizerUi();
    }
    if (isCountDownRunning()) {
        if (countDown != null) {
            countDown.stop();
        }
        if (viewCallback != null) {
            viewCallback.showText("");
            if (ttsSettings != null) {
                viewCallback.showToast(ttsSettings.cdtFinishedLabel());
            }
        }
        onDone2();
    } else {
        if (viewCallback != null) {
            viewCallback.showStartButton();
        }
    }
}

public void onBackground() {
    inBackground = true;
    muteRecognizerIfPlaying();
}

/**
 * Compares each preference with the cached value and applies only the changes, except that
 * startAutoIfEnabled runs on every refresh. Changing the repeat count back to 1 leaves
 * repeatEnabled as it was, and repeatSpeech then stops after the first play. New pitch and rate
 * values go to the engine and the view but are not written back to preferences.
 */
public void refreshFromPrefs() {
    if (preferences == null) return;

    boolean newAutoSplit = preferences.isRemoveSaltoLineOnSpeak();
    if (autoSplit != newAutoSplit) {
        autoSplit = newAutoSplit;
    }

    boolean newSpeakEnabled = preferences.isPlayOnInit();
    if (speakEnabled != newSpeakEnabled) {
        setSpeakEnabled(newSpeakEnabled);
    }
    startAutoIfEnabled();

    int newRepeat = preferences.getRepeatPhraseTts();
    if (repeatCount != newRepeat) {
        repeatCount = newRepeat;
        if (repeatCount != 1) {
            repeatEnabled = true;
            prefixPending = true;
        }
    }

    int newPitch = preferences.getPitchIndex();
    int newRate = preferences.getSpeechRateIndex();
    if (pitchIndex != newPitch || rateIndex != newRate) {
        pitchIndex = newPitch;
        rateIndex = newRate;
        float pitch = preferences.getPitchValue(pitchIndex);
        float rate = preferences.getSpeechRateValue(rateIndex);
        if (player != null) {
            player.setVoiceParams(pitch, rate);
        }
        if (viewCallback != null) {
            viewCallback.showPitch(newPitch);
            viewCallback.showRate(newRate);
        }
    }
}

/**
 * If speech is still playing, the view shows the paused control; otherwise the view is reset.
 */
public void onForeground() {
    inBackground = false;
    if (isPlaying()) {
        if (viewCallback != null) {
            viewCallback.showPaused();
        }
    } else if (viewCallback != null) {
        viewCallback.resetUi();
    }
}

/**
 * Does nothing unless speech is playing.
 */
void pauseSpeech() {
    if (isPlaying()) {
        if (player != null) {
            player.pause();
        }
        if (viewCallback != null) {
            viewCallback.resetUi();
            viewCallback.showPlaying();
        }
        if (ttsNotification != null) {
            ttsNotification.setRunning(false);
        }
    }
}

/**
 * Pauses and resets the view unconditionally; stopPlayerIfPlaying below does the same only while
 * speaking.
 */
void stopPlayer() {
    if (player != null) {
        player.pause();
    }
    if (viewCallback != null) {
        viewCallback.resetUi();
    }
}

void stopPlayerIfPlaying() {
    if (player != null && player.isSpeaking()) {
        player.pause();
        if (viewCallback != null) {
            viewCallback.resetUi();
        }
    }
}

void showSettingsIfPref() {
    if (speakEnabled && viewCallback != null) {
        viewCallback.playTts();
    }
}

/**
 * Detaches the notification listener and the engine listeners, without pausing the engine.
 */
void stopAll() {
    hideSpinner();
    if (player != null) {
        player.clearListeners();
    }
}

void showRateAndPitch() {
    if (viewCallback != null) {
        viewCallback.showRateAndPitch(pitchIndex, rateIndex);
    }
}

/**
 * Splits textToSave into 3850-character pieces. For 9000 characters, [0,3850) becomes name_01 and
 * [3850,7700) becomes name_02. The next end, 11550, passes the text, so [7700,9000) is saved as
 * name_03 through saveTextAndPlay. Only that last piece is checked with fileExists.
 */
void splitTextAndSaveVoice() {
    UiUtils.logDebug(tag, "splitTextAndSaveVoice");
    if (textToSave == null) {
        return;
    }
    final int textLength = textToSave.length();
    if (textLength <= 0) {
        return;
    }
    if (viewCallback != null) {
        viewCallback.showFileSaved();
        viewCallback.showSplitting();
    }
    if (textLength > 3850) {
        int start = 0;
        final int max = 3850;
        int end = max;
        int numFilesRecord = 1;
        while (true) {
            UiUtils.logDebug(tag, "start " + start + ",  end " + end + ", numFilesRecord " + numFilesRecord);
            // Truncated to 40 characters on each pass, so every piece shares the same base name; a
            // null name becomes an empty base.
            String baseName = truncateTo40(fileName);
            if (baseName == null) {
                baseName = "";
            }
            // Pieces 1 to 9 get a zero-padded suffix such as "_09", and from 10 on the suffix is
            // plain, such as "_10".
            String voiceFileName = baseName + (numFilesRecord < 10 ? "_0" : "_") + numFilesRecord;
            // The piece that reaches the end of the text is the last file, so a length that is
            // an exact multiple of 3850 never leaves an empty last piece.
            if (end >= textLength) {
                // Only the last piece goes through saveTextAndPlay, which checks the file exists
                // and uses synthesizeToFile instead of the queued call.
                saveTextAndPlay(voiceFileName, textToSave.substring(start, textLength));
                break;
            }
            try {
                // The index updates must stay after this call.
                saveTextFile(voiceFileName, textToSave.substring(start, end));
                start += max;
                end += max;
                numFilesRecord++;
            } catch (Exception e) {
                // the chunk end ran past the text: save the remainder as the last file
                saveTextAndPlay(voiceFileName, textToSave.substring(start, textLength));
                break;
            }
        }
    } else {
        saveTextAndPlay(fileName, textToSave);
    }
}

/**
 * Skipped in background, and a delay of 0 disables it. Preferences is read without a null check
 * before the guarded block, so this must not run after release(). Any earlier countdown is stopped
 * first, so at most one instance stays referenced.
 */
void startCountDownIfPref() {
    UiUtils.logDebug(tag, "startCDTIfPref");
    if (inBackground) {
        return;
    }
    long delay = preferences.getStopDelayMillis();
    if (delay != 0L) {
        if (countDown != null) {
            countDown.stop();
        }
        countDown = null;
        countDown = new ActivityCountdown(activity, delay, this);
        if (countDown != null) {
            countDown.begin();
        }
        if (preferences != null) {
            boolean savePref = preferences.isSaveOnFinishCdt();
            if (ttsSettings != null) {
                if (viewCallback != null) {
                    viewCallback.showToast(ttsSettings.cdtActivatedMessage(savePref));
                }
            }
        }
    }
}

/**
 * The label is shown only if a countdown was actually running.
 */
void stopCountDown() {
    if (isCountDownRunning()) {
        if (countDown != null) {
            countDown.stop();
        }
        if (viewCallback != null) {
            viewCallback.showText("");
            if (ttsSettings != null) {
                viewCallback.showToast(ttsSettings.cdtStopLabel());
            }
        }
    }
}

/**
 * Falls back to ".mp3" when there are no preferences.
 */
private String fileExtension() {
    if (preferences != null) {
        return preferences.getAudioExtension();
    }
    return ".mp3";
}

@Override
public void onInitStarted() {
    if (viewCallback != null) {
        viewCallback.showStopped();
    }
}

/**
 * For 3 files the label reads "<number of files saved> 3". Resources is used without a null check,
 * so this must not run after release().
 */
@Override
public void onSavedLast(int numFilesSaved) {
    if (viewCallback != null) {
        viewCallback.showSpeaking();
    }
    if (viewCallback != null) {
        viewCallback.hideSpinner();
    }
    String numFilesSavedLabel = resources.getString(R.string.number_of_files_saved_)
            + " " + numFilesSaved;
    if (viewCallback != null) {
        viewCallback.showStatus("", false);
    }
    if (viewCallback != null) {
        viewCallback.updateText(numFilesSavedLabel);
    }
}

/**
 * Sleeps 1500 ms on the calling thread before sharing. An interrupt shows a message and still goes
 * on to share. The share itself runs on the UI thread, and both a null file and a failed share
 * show the same error.
 */
@Override
public void onFileReady(final File file) {

    if (activity == null) {
        return;
    }

    try {
        Thread.sleep(1500);
    } catch (InterruptedException e) {
        if (viewCallback != null) {
            viewCallback.updateText("sleeping Exception!");
        }
        UiUtils.logError(tag, "ko " + e);
    }

    if (viewCallback != null) {
        viewCallback.showStatus("", false);
    }

    if (activity != null) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (file != null) {
                    boolean ok = ShareIntents.shareAudioFile(activity, file);
                    if (!ok) {
                        if (viewCallback != null) {
                            viewCallback.showCount(R.string.error_sharing_file_audio);
                        }
                    }
                } else {
                    if (viewCallback != null) {
                        viewCallback.showCount(R.string.error_sharing_file_audio);
                    }
                }
            }
        });
    }
}

/**
 * Only one request can wait: a second call before onInitOk overwrites the first, whichever action
 * it was.
 */
void queueOrSaveFile(File mFileToShareAudio, String voiceFromTxt) {
    if (isPlayerBusy()) {
        pendingAction = 1;
        pendingFile = mFileToShareAudio;
        pendingName = voiceFromTxt;
    } else {
        saveOrPlayFile(mFileToShareAudio, voiceFromTxt);
    }
}

@Override
public void showTime(String time) {
    if (viewCallback != null) {
        viewCallback.showText(time);
    }
}

/**
 * The text is kept in pendingName, not pendingFile, and the name in fileName; onInitOk passes both
 * back to setTextAndSplit.
 */
void queueOrSetText(String mFileName, String mTextToSpeech) {
    if (isPlayerBusy()) {
        pendingAction = 2;
        fileName = mFileName;
        pendingName = mTextToSpeech;
    } else {
        setTextAndSplit(mFileName, mTextToSpeech);
    }
}

/**
 * Shows the toast only when alwaysSpeak is false and auto-play is on.
 */
void showTextIfSpeaking(String text, boolean alwaysSpeak) {
    if (alwaysSpeak || !speakEnabled) {
        return;
    }
    if (viewCallback != null) {
        viewCallback.showToast(text);
    }
}

/**
 * "a\r\nb" becomes "a b" with a single space, because the "\r\n" alternative matches before "\r"
 * or "\n" alone. A null text makes replaceAll throw; that is logged and null is passed on to the
 * engine.
 */
void cleanAndSpeak(String text, int queueMode) {
    if (autoSplit) {
        try {
            text = text.replaceAll("\\r\\n|\\r|\\n", " ");
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }
    if (player != null) {
        player.speakLine(text, queueMode);
    }
}

/**
 * The utterance-error text is shown whatever the result; false appends the hint about downloading
 * languages.
 */
@Override
public void onSpeakingChanged(boolean result) {
    if (viewCallback != null) {
        viewCallback.hideSpinner();
    }
    String statusText = resources.getString(R.string.error_tts_utterance);
    if (!result) {
        statusText = statusText + resources.getString(R.string.tts_needs_download_languages);
    }
    if (viewCallback != null) {
        viewCallback.updateText(statusText);
    }
}

/**
 * Like onSpeakingChanged, but the base text comes from the caller.
 */
@Override
public void onResult(boolean result, String statusText) {
    if (viewCallback != null) {
        viewCallback.hideSpinner();
    }
    if (!result) {
        statusText = statusText + resources.getString(R.string.tts_needs_download_languages);
    }
    if (viewCallback != null) {
        viewCallback.updateText(statusText);
    }
}

/**
 * Progress is applied only while mic-down is off; in mic-down it just shows a hint.
 */
void onPitchProgress(int progress, boolean micDownActive) {
    if (micDownActive) {
        if (viewCallback != null) {
            viewCallback.showCount(R.string.fab_mic_down_title);
        }
    } else {
        setPitchAndUpdate(progress);
    }
}

/**
 * Runs on the UI thread. If the engine is paused, nothing happens. Otherwise a pending repeat
 * takes over, and only after the last play is the title shown with the utterance id.
 */
@Override
public void onUtteranceDone(final String utteranceId) {
    if(activity != null){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean paused = player != null && player.isPaused();
                if (!paused) {
                    if (repeatSpeech()) {
                        return;
                    }
                    // all speak finish
                    if (viewCallback != null) {
                        viewCallback.showTitle(utteranceId);
                    }
                }
            }
        });
    }

}

/**
 * Progress is shown only once more than one file has been saved.
 */
@Override
public void onSavedMore(int numFilesSaved) {
    if (numFilesSaved > 1) {
        if (ttsSettings != null) {
            String drawableSaveInfoText = ttsSettings.recordingProgressMessage(numFilesSaved);
            if (viewCallback != null) {
                viewCallback.showStatus(drawableSaveInfoText, true);
            }
        }
    }
}

void onSpeechRateProgress(int progress, boolean micDownActive) {
    if (micDownActive) {
        if (viewCallback != null) {
            viewCallback.showCount(R.string.fab_mic_down_title);
        }
    } else {
        setRateAndUpdate(progress);
    }
}

/**
 * Without resources the status is set to an empty string.
 */
@Override
public void onInitFailed() {
    if (viewCallback != null) {
        viewCallback.hideSpinner();
    }
    String statusText = "";
    if (resources != null) {
        statusText = resources.getString(R.string.error_tts_not_available);
    }
    if (viewCallback != null) {
        viewCallback.updateText(statusText);
    }
}

@Override
public void onToggle() {
    if (ttsNotification != null) {
        // The notification's running flag is set to the opposite of whether speech is playing.
        ttsNotification.setRunning(!isPlaying());
    }
    notifyUiStopped();
}

/**
 * true recreates the channel after clearing the running flag; false only recreates the channel.
 */
void pauseOrResume(boolean resumePlayer) {
    if (resumePlayer) {
        resetRecognizer();
    } else {
        stopRecognizer();
    }
}

/**
 * Called by the countdown when it finishes, and directly by stopAndReset when it cuts a running
 * countdown short.
 */
@Override
public void onDone2() {
    UiUtils.logDebug(tag, "onFinishCDT");
    if (viewCallback != null) {
        viewCallback.onTtsDone();
    }
}

@Override
public void onSpeakError() {
    if (activity != null) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewCallback != null) {
                    viewCallback.resetUi();
                }
                if (viewCallback != null) {
                    viewCallback.showCount(R.string.error_tts_speak);
                }
            }
        });
    }
}

/**
 * The stored pitch and rate are applied before anything else. If the view is gone, it returns
 * early and any pending action stays set. With auto-play on, the pending action is neither run nor
 * cleared. Otherwise it replays action 1 or 2, or else ends the start-up flow, and then resets
 * pendingAction to 0.
 */
@Override
public void onInitOk() {
    if (viewCallback != null) {
        viewCallback.hideSpinner();
    }
    applyRateAndPitch(pitchIndex, rateIndex);
    if (!canContinue()) {
        return;
    }
    if (speakEnabled) {
        boolean autoResume = isViewChecked();
        onRecognitionEndAlt(autoResume);
    } else {
        int action = pendingAction;
        if (action == 1) {
            saveOrPlayFile(pendingFile, pendingName);
        } else if (action == 2) {
            setTextAndSplit(fileName, pendingName);
        } else {
            boolean autoResume = isViewChecked();
            onRecognitionEnd(autoResume);
        }
        pendingAction = 0;
    }
}

/**
 * Switches the view to the paused control as soon as speech starts.
 */
@Override
public void onSpeakStart() {
    if (viewCallback != null) {
        viewCallback.showPaused();
    }
}

/**
 * Implemented by the screen. isSpeaking is read as the autoResume flag in onInitOk, and
 * isViewAlive decides whether onInitOk may go on.
 */
public interface ViewCallback {
    boolean isSpeaking();

    boolean isViewAlive();

    void showToast(String message);

    void playTts();

    void showPitch(int paramInt);

    void showRate(int paramInt);

    void showFileError();

    void showCancel();

    void showRateAndPitch(int paramInt1, int paramInt2);

    void showFileSaved();

    void showSpeaking();

    void showText(String paramString);

    void showIdle();

    void showReady();

    void showCount(int paramInt);

    void playTtsNoToast();

    void showPlaying();

    void showSplitting();

    void showProgress(int paramInt1, int paramInt2);

    void showPaused();

    void updateText(String paramString);

    void showStopped();

    void showStartButton();

    void onTtsStopped();

    void hideSpinner();

    void showStatus(String str, boolean paramBoolean);

    void onTtsDone();

    void onPlayTtsNoCdt2();

    void showTitle(String paramString);

    void resetUi();

    void onPlayTtsNoCdt();
}

}
