/*
 * Checks AppPreferences by writing strings straight into the default SharedPreferences under the
 * keys the preference screens use, then reading them back through the typed getters. Setters are
 * checked the other way, by reading the string they stored. Several tests walk every value of a
 * resource array, so adding an entry to an array requires a matching expected value here.
 */
package app.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.valrelin.vttvfullpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The values the preference screens store, read back through the getters the jobs use. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    private final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * prefs reads the same default preferences file that shared writes, so a value stored by store
     * is seen by the next getter call.
     */
    private final AppPreferences prefs = new AppPreferences(context, res);

    private void store(int keyRes, String value) {
        // commit writes synchronously, so the value is in place before the following assertion
        // reads it.
        shared.edit().putString(res.getString(keyRes), value).commit();
    }

    @Test
    public void numberListsReadBackAsTheNumberPicked() {
        // Each pair holds a preference key and the array of values it can take; every value must
        // parse back as the same int. The results size uses its entries array rather than a values
        // array.
        int[][] lists = {
                {R.string.text_box_text_size_key, R.array.text_box_text_size_pref_values},
                {R.string.pos_increase_lines_pintar_key, R.array.pos_increase_lines_pref_values},
                {R.string.max_number_histories_key, R.array.max_number_histories_pref_values},
                {R.string.padding_right_et_key, R.array.padding_right_et_pref_values},
                {R.string.margin_right_scroll_view_with_et_key, R.array.margin_right_scroll_view_pref_values},
                {R.string.text_size_results_pref_key, R.array.text_size_results_pref_entries},
        };
        for (int[] list : lists) {
            for (String value : res.getStringArray(list[1])) {
                store(list[0], value);
                int read;
                // The text box size getter does not return an int, so its value is cast before it
                // is compared with the parsed number.
                if (list[0] == R.string.text_box_text_size_key) read = (int) prefs.getTextBoxTextSize();
                else if (list[0] == R.string.pos_increase_lines_pintar_key) read = prefs.getPosIncreaseLines();
                else if (list[0] == R.string.max_number_histories_key) read = prefs.getMaxNumberHistories();
                else if (list[0] == R.string.padding_right_et_key) read = prefs.getPaddingRightEt();
                else if (list[0] == R.string.margin_right_scroll_view_with_et_key) read = prefs.getMarginRightScrollView();
                else read = prefs.getTextSizeResults();
                // The key's entry name is used as the failure message, which shows which list
                // broke.
                assertEquals(res.getResourceEntryName(list[0]), Integer.parseInt(value), read);
            }
        }
        store(R.string.pos_increase_lines_pintar_key, "7");
        // A stored "7" reads back as 10, so this getter does more than parse the stored string.
        assertEquals(10, prefs.getPosIncreaseLines());
    }

    @Test
    public void stopDelayOfEachEntryInMillis() {
        // One delay per entry, in milliseconds: for example 5000 is 5 seconds and 3600000 is one
        // hour.
        long[] expected = {0, 5000, 60000, 300000, 600000, 900000, 1200000, 1800000, 2700000, 3600000};
        String[] entries = res.getStringArray(R.array.cdt_tts_pref_values);
        // Checking the lengths first makes an entry added to or removed from the array fail here
        // rather than overrun either array.
        assertEquals(expected.length, entries.length);
        for (int i = 0; i < entries.length; i++) {
            store(R.string.cdt_tts_pref_key, entries[i]);
            assertEquals(entries[i], expected[i], prefs.getStopDelayMillis());
        }
    }

    @Test
    public void speechRateAndPitchEntriesMapToIndexAndRisingValues() {
        String[] rates = res.getStringArray(R.array.speech_rate_pref_values);
        float[] rateValues = {0.1f, 0.5f, 1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f};
        for (int i = 0; i < rates.length; i++) {
            store(R.string.speech_rate_key, rates[i]);
            // The index is the stored value's position in its array, and getSpeechRateValue maps
            // that position onto rateValues: index 2 gives 1.0.
            assertEquals(rates[i], i, prefs.getSpeechRateIndex());
            assertEquals(rates[i], rateValues[i], prefs.getSpeechRateValue(i), 0f);
        }
        String[] pitches = res.getStringArray(R.array.pitch_pref_values);
        for (int i = 0; i < pitches.length; i++) {
            store(R.string.pitch_key, pitches[i]);
            assertEquals(pitches[i], i, prefs.getPitchIndex());
        }
        // Pitch positions 2 and 4 give 1.0 and 2.0.
        assertEquals(1f, prefs.getPitchValue(2), 0f);
        assertEquals(2f, prefs.getPitchValue(4), 0f);

        // The seek bars store by index: the list screen shows the same entry.
        prefs.setSpeechRate(7);
        // Index 7 is stored as the string "3.5", the same value the list screen writes for that
        // entry.
        assertEquals("3.5", shared.getString(res.getString(R.string.speech_rate_key), null));
        prefs.setPitch(99);
        // Asking for pitch 99 leaves the pitch index at 2.
        assertEquals(2, prefs.getPitchIndex());
    }

    @Test
    public void audioTypesLineSpacingEncodingAndStopSeconds() {
        String[] types = res.getStringArray(R.array.tipo_archivo_letras);
        String[] extensions = {".mp3", ".wav", ".ogg", ".3gp", ".m4a", ".mp4"};
        for (int i = 0; i < types.length; i++) {
            // Each index stores the type name at that position and yields the matching extension
            // from the list above.
            prefs.setAudioFileTypeIndex(i);
            assertEquals(types[i], shared.getString(res.getString(R.string.tipo_archivo_key), null));
            assertEquals(i, prefs.getAudioFileTypeIndex());
            assertEquals(extensions[i], prefs.getAudioExtension());
        }

        store(R.string.text_box_line_spacing_key, "3");
        // A stored "3" yields the pair 2.0 and 1.3.
        assertArrayEquals(new float[]{2f, 1.3f}, prefs.getTextBoxLineSpacing(), 0f);

        store(R.string.encoding_pref_key, res.getStringArray(R.array.encoding_pref_values)[0]);
        // The first encoding value reads back as an empty encoding, and any other stored name
        // comes back unchanged.
        assertEquals("", prefs.getEncoding());
        store(R.string.encoding_pref_key, "ISO-8859-1");
        assertEquals("ISO-8859-1", prefs.getEncoding());

        // With nothing stored, the stop index is 2; setting index 11 gives 30000 ms and reads back
        // as 11.
        assertEquals(2, prefs.getSecondsToStopIndex());
        prefs.setSeconsdsToStop(11);
        assertEquals(30000, prefs.getSecondsToStop());
        assertEquals(11, prefs.getSecondsToStopIndex());
    }

    @Test
    public void spanColoursOfTheTtsAndResultsLists() {
        store(R.string.span_color_tts_key, "SPAN_TTS_BLUE_YELLOW_DEFAULT");
        // This value gives yellow as the main foreground colour and blue as the alternative one.
        assertEquals(Color.YELLOW, prefs.getTtsSpanColor().getForegroundColor());
        assertEquals(Color.BLUE, prefs.getTtsSpanColorAlt().getForegroundColor());
        store(R.string.span_color_tts_key, "SPAN_TTS_NOTHING");
        assertNull(prefs.getTtsSpanColor());
        // A SPAN_NOTHING name gives no span at all, while any other name tried here gives a span
        // in the colour passed in.
        assertNull(prefs.getSpanForegroundColor("SPAN_NOTHING", Color.GREEN));
        assertEquals(Color.GREEN, prefs.getSpanForegroundColor("SPAN_GREEN", Color.GREEN).getForegroundColor());
    }

    @Test
    public void insertedDateUsesThePatternPickedByIndex() {
        // The expected text uses the same pattern and the default locale and time zone as the
        // code, so the test holds in any zone.
        long millis = 1700000000000L;
        prefs.setDayTimeInsert(1);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(millis), prefs.formatDateTimeMillis(millis));
        prefs.setDayTimeInsert(2);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(millis), prefs.formatDateTimeMillis(millis));
    }

    @Test
    public void versionUpdateIsReportedOnlyOnceAfterAnUpgrade() {
        // With no lastUpdate stored the answer is false; after 143 is stored the first call says
        // true and the next false, so the call itself records the update.
        assertFalse(prefs.shouldRunVersionUpdate());
        shared.edit().putInt("lastUpdate", 143).commit();
        assertTrue(prefs.shouldRunVersionUpdate());
        assertFalse(prefs.shouldRunVersionUpdate());
    }
}
