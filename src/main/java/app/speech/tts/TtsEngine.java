/*
 * Wraps an Android TextToSpeech instance that speaks text lines one at a time and synthesizes
 * speech to files, reporting outcomes through TtsCallback. initIfNeeded creates the engine; its
 * asynchronous init result sets ready and installs the utterance listener. Speaking, synthesis,
 * and pitch and rate changes do nothing until ready is true. Completion events are routed by
 * utterance id: fixed ids mark file synthesis steps, and any other id is treated as a spoken line
 * number. The paused flag starts true, is cleared by speakLine, is set again by errors or pause,
 * and gates the line-done callback.
 */
package app.speech.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.preferences.UiUtils;

import java.io.File;
import java.util.HashMap;

class TtsEngine {

    interface TtsCallback {
        void onInitStarted();
        void onInitOk();
        void onInitFailed();
        void onSpeakStart();
        void onSpeakError();
        void onUtteranceDone(String utteranceId);
        void onSavedMore(int count);
        void onSavedLast(int count);
        void onFileReady(File file);
        void onResult(boolean ttsReady, String message);
        void onSpeakingChanged(boolean isPaused);
    }

    private final String tag = TtsEngine.class.getSimpleName();

    private Context context;
    private TtsCallback callback;

    private TextToSpeech tts = null;
    /**
     * True only after onInit reports SUCCESS.
     */
    private boolean ready;
    /**
     * While true, notifyUtteranceEnd suppresses line-done callbacks, so a line stopped by pause is
     * not reported as finished.
     */
    private boolean paused;

    /**
     * Set by the synthesis methods; notifyFileReady delivers the file once and clears it.
     */
    private boolean writingToFile;
    /**
     * A count of saved files that starts at 1. Each "one more" completion reports it and then
     * increments it, and the "last" completion reports it and resets it to 1.
     */
    private int savedCount = 1;
    private File outputFile;

    /**
     * Kept in a field so that clearListeners and release can drop it.
     */
    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            handleInit(status);
        }
    };

    /**
     * No engine is created here; initIfNeeded must be called before anything can be spoken.
     */
    TtsEngine(Context context, TtsCallback cb) {
        this.context = context;
        this.callback = cb;
        this.writingToFile = false;
        this.paused = true;
        this.ready = false;
    }

    /**
     * Shuts the engine down through the helper and drops the callback and context.
     */
    void release() {
        initListener = null;
        TtsHelper.shutdownTts(tts);
        tts = null;
        callback = null;
        context = null;
    }

    /**
     * On API 15 and later the progress listener also reports errors; older versions only get
     * completion events. It is installed only from a successful init.
     */
    private void setUtteranceListener() {
        if (tts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        UiUtils.logDebug(tag, "Utterance onStart, utteranceId: " + utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        handleDone(utteranceId);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        handleError(utteranceId);
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        super.onError(utteranceId, errorCode);
                        handleErrorCode(utteranceId, errorCode);
                    }
                });
            } else {
                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        handleDone(utteranceId);
                    }
                });
            }
        }
    }

    /**
     * Dispatches by utterance id. For example, two "one_more" completions followed by "last",
     * starting from 1, give onSavedMore(1), onSavedMore(2) and onSavedLast(3), after which the
     * counter is back at 1.
     */
    private void handleDone(String utteranceId) {
        UiUtils.logDebug(tag, "onDoneUtterance " + utteranceId + " isPaused: " + paused);
        switch (utteranceId) {
            case "utterance_id_share_voz":
                notifyFileReady();
                break;
            case "utterance_id_save_voz_one_more":
                if (callback != null) callback.onSavedMore(savedCount);
                savedCount++;
                break;
            case "utterance_id_save_voz_last":
                if (callback != null) callback.onSavedLast(savedCount);
                savedCount = 1;
                break;
            default:
                notifyUtteranceEnd(utteranceId);
                break;
        }
    }

    private void notifyUtteranceEnd(String utteranceId) {
        if (!paused && callback != null) {
            callback.onUtteranceDone(utteranceId);
        }
    }

    /**
     * Error path with an error code: marks the engine paused and reports whether the default
     * language is available, together with a text description of the code.
     */
    private void handleErrorCode(String utteranceId, int errorCode) {
        UiUtils.logDebug(tag, "onError NEW " + utteranceId + ", " + errorCode);
        paused = true;
        if (callback != null) {
            callback.onResult(TtsHelper.isDefaultLanguageAvailable(tts),
                    TtsHelper.describeError(errorCode));
        }
    }

    /**
     * Error path without a code: marks the engine paused and passes the default-language
     * availability to onSpeakingChanged.
     */
    private void handleError(String utteranceId) {
        UiUtils.logDebug(tag, "onErrorUtteranceOLD " + utteranceId);
        paused = true;
        if (callback != null) {
            callback.onSpeakingChanged(TtsHelper.isDefaultLanguageAvailable(tts));
        }
    }

    /**
     * Only the first completion after synthesizeToOutput hands back the file; later ones find
     * writingToFile already false.
     */
    private void notifyFileReady() {
        if (writingToFile) {
            writingToFile = false;
            if (callback != null) {
                callback.onFileReady(outputFile);
            }
        }
    }

    /**
     * onInitOk is sent and the listener installed only when the tts field is already set; a
     * failure sends onInitFailed whether or not it is.
     */
    private void handleInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            UiUtils.logDebug(tag, "onInit Tts ok");
            ready = true;
            if (tts != null) {
                setUtteranceListener();
                if (callback != null) callback.onInitOk();
            }
        } else {
            UiUtils.logDebug(tag, "onInit ko");
            ready = false;
            if (callback != null) callback.onInitFailed();
        }
    }

    void speakLine(String text, int currentLineNumber) {
        UiUtils.logDebug(tag, "speakLine: " + currentLineNumber);
        if (!ready) return;
        if (callback != null) callback.onSpeakStart();

        try {
            // The line number serves as the utterance id
            String strNum = String.valueOf(currentLineNumber);
            this.paused = false;
            // Lollipop and later take the id as an argument; older versions take it in the params
            // map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (tts != null)
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, strNum);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, strNum);
                if (tts != null)
                    tts.speak(text, TextToSpeech.QUEUE_ADD, params);
            }
        } catch (Exception e) {
            // A failed speak call restores the paused state and reports onSpeakError.
            paused = true;
            if (callback != null) callback.onSpeakError();
            UiUtils.logError(tag, "Error speakLine  e " + e);
        }
    }

    /**
     * Stores the target file so notifyFileReady can return it when the share-id utterance
     * completes.
     */
    void synthesizeToOutput(File outputFile, String utteranceId) {
        if (tts == null || !ready) return;
        this.outputFile = outputFile;
        this.writingToFile = true;
        TtsHelper.synthesizeShareVoice(tts, utteranceId, outputFile);
    }

    /**
     * Neither this method nor the queued variant stores a file; their completions are counted
     * through savedCount instead.
     */
    void synthesizeToFile(File dir, String utteranceId) {
        if (dir == null || tts == null || !ready) return;
        writingToFile = true;
        TtsHelper.synthesizeLastVoice(tts, utteranceId, dir);
    }

    void synthesizeToFileQueued(File dir, String utteranceId) {
        if (dir == null || tts == null || !ready) return;
        writingToFile = true;
        TtsHelper.synthesizeOneMoreVoice(tts, utteranceId, dir);
    }

    /**
     * Returns true only when a new engine was created; the init result arrives later in
     * handleInit. onInitStarted fires before construction.
     */
    boolean initIfNeeded() {
        if (tts == null) {
            UiUtils.logDebug(tag, "initAndroidTtsIfNull, init TTS");
            if (callback != null) callback.onInitStarted();
            tts = new TextToSpeech(context, initListener);
            return true;
        } else {
            UiUtils.logDebug(tag, "initAndroidTtsIfNull, already initiated TTS");
            return false;
        }
    }

    /**
     * Returns false when there is no engine or when the query throws.
     */
    boolean isSpeaking() {
        if (tts != null) {
            try {
                return tts.isSpeaking();
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
        }
        return false;
    }

    /**
     * This method and markPaused only set the flag without stopping the engine, unlike pause,
     * which also stops speech through the helper.
     */
    void markInterrupted() {
        paused = true;
    }

    void markPaused() {
        paused = true;
    }

    void pause() {
        UiUtils.logDebug(tag, "pause");
        paused = true;
        TtsHelper.stopSpeaking(tts);
    }

    /**
     * Detaches whichever listener the API level uses and drops initListener; the engine itself
     * stays alive.
     */
    void clearListeners() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (tts != null) tts.setOnUtteranceProgressListener(null);
        } else {
            if (tts != null) tts.setOnUtteranceCompletedListener(null);
        }
        initListener = null;
    }

    /**
     * Ignored before init succeeds; engine exceptions are logged and swallowed, and setRate
     * follows the same rule.
     */
    void setPitch(float pitch) {
        UiUtils.logDebug(tag, "setPitch  isInitTtsOk" + ready);
        if (!ready) return;
        try {
            if (tts != null) tts.setPitch(pitch);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    void setRate(float rate) {
        if (!ready) return;
        try {
            if (tts != null) tts.setSpeechRate(rate);
        } catch (Exception e) {
            UiUtils.logError(tag, "ko " + e);
        }
    }

    /**
     * Applies the two values separately, each under its own guard, while setVoiceParams sets both
     * through the helper in a single call.
     */
    void setPitchAndRate(float pitch, float rate) {
        setPitch(pitch);
        setRate(rate);
    }

    void setVoiceParams(float pitch, float rate) {
        if (!ready) return;
        TtsHelper.setPitchAndRate(tts, pitch, rate);
    }

    boolean isPaused() {
        return paused;
    }
}
