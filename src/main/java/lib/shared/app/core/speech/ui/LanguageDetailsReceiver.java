package lib.shared.app.core.speech.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.List;

/**
 * Result receiver of the ordered RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS broadcast: reads the
 * recognizer's language from the result extras and hands it to the listener. Where the recognizer
 * gives no preferred language, its supported languages are handed on instead.
 */
public class LanguageDetailsReceiver extends BroadcastReceiver {

    public interface LanguageDetailsListener {
        void onLanguageDetails(String recognized);
    }

    private LanguageDetailsListener listener;

    public void setListener(LanguageDetailsListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle results = getResultExtras(true);
        if (results == null) return;
        String recognized = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        if (recognized == null) {
            List<String> supported = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            if (supported != null && !supported.isEmpty()) recognized = join(supported);
        }
        LanguageDetailsListener current = listener;
        if (recognized != null && current != null) current.onLanguageDetails(recognized);
    }

    private static String join(List<String> languages) {
        StringBuilder builder = new StringBuilder();
        for (String language : languages) {
            if (builder.length() > 0) builder.append(", ");
            builder.append(language);
        }
        return builder.toString();
    }
}
