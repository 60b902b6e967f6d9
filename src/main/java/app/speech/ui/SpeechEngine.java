package app.speech.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.util.ArrayList;

/**
 * Drives android.speech.SpeechRecognizer and turns its events, results and error codes into
 * SpeechEngineListener callbacks. startListening toggles: a call while listening stops instead.
 */
class SpeechEngine implements RecognitionListener {

    interface SpeechEngineListener {
        void onReady();

        void onListening();

        void onSpeechBegin();

        void onSpeechEnded();

        void onResults(java.util.List<String> results);

        void onError(int errorRes);

        void onFinished();

        void onNoMatch();

        void onNoInternet();

        void onIdle();

        void onIntentNull();

        void onBusy();

        void onReadyForSpeech();

        void onStopped();

        void onCleared();

        void onRecognizerUnavailable();

        boolean onCheckConnection();
    }

    private static final int MAX_RESULTS = 5;

    private final String tag = SpeechEngine.class.getSimpleName();

    private Context context;
    private SpeechEngineListener listener;
    private SpeechRecognizer recognizer;
    private boolean listening;
    /** With this on, listening starts again after each result (isStartAfterResults). */
    private boolean restartAfterResults;

    SpeechEngine(Context context, SpeechEngineListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void setRestartAfterResults(boolean restartAfterResults) {
        this.restartAfterResults = restartAfterResults;
    }

    boolean isListening() {
        return listening;
    }

    void startListening() {
        if (listener == null || context == null) return;
        if (listening) {
            stopListening();
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener.onRecognizerUnavailable();
            return;
        }
        if (recognizer == null) {
            try {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            } catch (Exception e) {
                UiUtils.logError(tag, "ko " + e);
            }
            if (recognizer == null) {
                listener.onIntentNull();
                return;
            }
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
        listening = true;
        recognizer.startListening(intent);
        listener.onListening();
    }

    void stopListening() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
        listening = false;
        if (listener != null) listener.onStopped();
    }

    void cancel() {
        if (recognizer != null) {
            recognizer.cancel();
        }
        listening = false;
        if (listener != null) listener.onCleared();
    }

    void shutdown() {
        if (recognizer != null) {
            recognizer.destroy();
        }
        recognizer = null;
        listening = false;
        listener = null;
        context = null;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        if (listener == null) return;
        listener.onReadyForSpeech();
        listener.onReady();
    }

    @Override
    public void onBeginningOfSpeech() {
        if (listener != null) listener.onSpeechBegin();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        if (listener != null) listener.onSpeechEnded();
    }

    @Override
    public void onError(int error) {
        listening = false;
        if (listener == null) return;
        listener.onIdle();
        switch (error) {
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                listener.onBusy();
                return;
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                listener.onNoMatch();
                break;
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                // Without a connection the language must be on the device: offer to install it.
                if (!listener.onCheckConnection()) {
                    listener.onNoInternet();
                    return;
                }
                break;
            default:
                break;
        }
        listener.onError(errorText(error));
    }

    /** The string resource that explains a SpeechRecognizer error code. */
    static int errorText(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return R.string.error_speech_audio;
            case SpeechRecognizer.ERROR_CLIENT:
                return R.string.error_speech_client;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return R.string.error_speech_permissions;
            case SpeechRecognizer.ERROR_NETWORK:
                return R.string.error_speech_network;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return R.string.error_speech_network_timeout;
            case SpeechRecognizer.ERROR_NO_MATCH:
                return R.string.no_results;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return R.string.error_recognition_busy;
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                return R.string.error_speech_server;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return R.string.error_speech_timeout;
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                return R.string.text_to_voice_language_is_not_downloaded;
            default:
                return R.string.error_speech_unknown;
        }
    }

    @Override
    public void onResults(Bundle results) {
        boolean restart = restartAfterResults && listening;
        listening = false;
        if (listener == null) return;
        ArrayList<String> list = results != null
                ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
        listener.onIdle();
        listener.onResults(list);
        listener.onFinished();
        if (restart && listener != null) {
            startListening();
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
