/*
 * Wraps the app's default SharedPreferences in typed getters and setters for editor, speech,
 * recording, file-browser and display settings. Apart from the version check, every read and write
 * goes through a few private helpers. These helpers turn a string-resource id into the stored key
 * name. They return the given default, or skip the write, when the preferences or resources are
 * null. Many list settings are stored as strings and mapped by switch tables to ints, floats, file
 * suffixes or colour spans, and the paired index and text tables must stay in step. Some setters
 * write with apply and others with commit.
 */
package app.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import androidx.preference.PreferenceManager;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import java.util.concurrent.TimeUnit;

/**
 * Holds no cached setting values: each getter reads the shared store again, so a change written
 * elsewhere through the same default preferences shows up on the next call.
 */
public class AppPreferences {
    /**
     * Application context taken in the constructor. Besides building prefs, it is only used to
     * resolve the green600 colour for the speech highlight spans.
     */
    private final Context appContext;
    /**
     * Supplied by the caller and used to turn key ids into key names and to read default strings.
     * When it is null, the helpers below return their defaults instead of reading.
     */
    private final Resources resources;
    /**
     * The application's default shared preferences file, the same store that androidx preference
     * screens write to by default, so keys set there are read here.
     */
    private final SharedPreferences prefs;

    public AppPreferences(Context context, Resources resources) {
        // Keeping the application context rather than the one passed in means the stored reference
        // does not hold on to a caller's Activity for the life of this object.
        this.appContext = context.getApplicationContext();
        this.resources = resources;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
    }

    /**
     * The key name is resolved from the resource id on every call, so the stored key is whatever
     * text that string resource holds. With null prefs or resources, defaultValue comes back
     * untouched.
     */
    private int getIntPref(int keyResId, int defaultValue) {
        if (prefs == null || resources == null) return defaultValue;
        return prefs.getInt(resources.getString(keyResId), defaultValue);
    }

    private String getStringPref(int keyResId, String defaultValue) {
        if (prefs == null || resources == null) return defaultValue;
        return prefs.getString(resources.getString(keyResId), defaultValue);
    }

    /**
     * Unlike getStringPref, the default here is itself a string resource. The plain fallback
     * argument is used only when prefs or resources is null, because without resources the default
     * text could not be read.
     */
    private String getStringPrefWithDefaults(int keyResId, int defaultStringResId, String fallback) {
        if (prefs == null || resources == null) return fallback;
        return prefs.getString(resources.getString(keyResId), resources.getString(defaultStringResId));
    }

    private boolean getBoolPref(int keyResId, boolean defaultValue) {
        if (prefs == null || resources == null) return defaultValue;
        return prefs.getBoolean(resources.getString(keyResId), defaultValue);
    }

    /**
     * These write helpers use apply: the in-memory value changes at once, so a getter called right
     * after sees it, and the disk write happens in the background. With null prefs or resources
     * they do nothing.
     */
    private void setIntPref(int keyResId, int value) {
        if (prefs == null || resources == null) return;
        prefs.edit().putInt(resources.getString(keyResId), value).apply();
    }

    private void setStringPref(int keyResId, String value) {
        if (prefs == null || resources == null) return;
        prefs.edit().putString(resources.getString(keyResId), value).apply();
    }

    private void setBoolPref(int keyResId, boolean value) {
        if (prefs == null || resources == null) return;
        prefs.edit().putBoolean(resources.getString(keyResId), value).apply();
    }

    /**
     * The commit variants write to disk synchronously on the calling thread and discard the
     * boolean that commit returns. The lint suppression silences the warning about calling commit
     * instead of apply.
     */
    @SuppressLint("ApplySharedPref")
    private void commitIntPref(int keyResId, int value) {
        if (prefs == null || resources == null) return;
        prefs.edit().putInt(resources.getString(keyResId), value).commit();
    }

    @SuppressLint("ApplySharedPref")
    private void commitStringPref(int keyResId, String value) {
        if (prefs == null || resources == null) return;
        prefs.edit().putString(resources.getString(keyResId), value).commit();
    }

    @SuppressLint("ApplySharedPref")
    private void commitBoolPref(int keyResId, boolean value) {
        if (prefs == null || resources == null) return;
        prefs.edit().putBoolean(resources.getString(keyResId), value).commit();
    }

    /**
     * Each boolean getter reads one key with a fixed default, used until a value is stored. For
     * example, the custom keyboard starts shown (true) and the seekbar lines start hidden (false).
     */
    public boolean isShowMyKeyboard() {
        return getBoolPref(R.string.show_my_keyboard_key, true);
    }

    public boolean isShowSeekbarLines() {
        return getBoolPref(R.string.show_seekbar_lines_key, false);
    }

    public boolean isPrintCurrentPosition() {
        return getBoolPref(R.string.is_print_current_position_key, true);
    }

    /**
     * Raw string form of the step size; getPosIncreaseLines turns it into a number.
     */
    private String getPosIncreaseLinesPref() {
        return getStringPref(R.string.pos_increase_lines_pintar_key, "10");
    }

    /**
     * Matches the stored text against a fixed set of step sizes, so "25" gives 25. Any text
     * outside the set, such as "20", gives 10, the same as the default.
     */
    public int getPosIncreaseLines() {
        String value = getPosIncreaseLinesPref();
        switch (value) {
            case "1":
                return 1;
            case "5":
                return 5;
            case "10":
                return 10;
            case "25":
                return 25;
            case "50":
                return 50;
            case "75":
                return 75;
            case "100":
                return 100;
            default:
                return 10;
        }
    }

    /**
     * Lines per page part when a book is read. No setting changes it.
     */
    public int getLinesPerScreen() {
        return 10;
    }

    public boolean isFocusAfterSpan() {
        return getBoolPref(R.string.focus_after_span_key, true);
    }

    public boolean isScreenOnWhileLoading() {
        return getBoolPref(R.string.screen_on_while_loading_key, true);
    }

    public boolean isKeepScreenOn() {
        return getBoolPref(R.string.keep_screen_on_key, false);
    }

    public boolean isMuteSound() {
        return getBoolPref(R.string.mute_sound_key, false);
    }

    public boolean isMuteSoundExtra() {
        return getBoolPref(R.string.mute_sound_extra_key, false);
    }

    public boolean isAlertUpdateVersion() {
        return getBoolPref(R.string.alert_update_version_preference_app_user_key, false);
    }

    public boolean isRememberHistory() {
        return getBoolPref(R.string.is_remember_history_key, true);
    }

    public boolean isButtonPasteTextVisible() {
        return getBoolPref(R.string.button_paste_text_visible_key, true);
    }

    public boolean isButtonDeleteAllTextVisible() {
        return getBoolPref(R.string.button_delete_all_text_visible_key, true);
    }

    public boolean isButtonDeleteWordVisible() {
        return getBoolPref(R.string.button_delete_word_with_cursor_visible_key, false);
    }

    public boolean isButtonCopyTextVisible() {
        return getBoolPref(R.string.button_copy_text_visible_key, true);
    }

    public boolean isButtonUndoTextVisible() {
        return getBoolPref(R.string.button_undo_text_visible_key, true);
    }

    public boolean isButtonRedoTextVisible() {
        return getBoolPref(R.string.button_redo_text_visible_key, true);
    }

    public boolean isButtonCursorToEndVisible() {
        return getBoolPref(R.string.button_cursor_to_end_visible_key, false);
    }

    public boolean isAlertBeforeDeleteAll() {
        return getBoolPref(R.string.alert_before_delete_all_text_key, true);
    }

    public boolean isPlayOnInit() {
        return getBoolPref(R.string.play_on_init_key, false);
    }

    public boolean isPlayOnLongClick() {
        return getBoolPref(R.string.play_on_long_click_key, false);
    }

    public boolean isJuntandoLineas() {
        return getBoolPref(R.string.juntando_lineas_key, false);
    }

    public boolean isJuntandoLineasPdfHtmlEpub() {
        return getBoolPref(R.string.juntando_lineas_pdf_html_epub_key, true);
    }

    public boolean isSaltarLinea() {
        return getBoolPref(R.string.saltar_linea_key, false);
    }

    public boolean isSaveInSameFile() {
        return getBoolPref(R.string.save_in_same_file_key, false);
    }

    public boolean isSaveOnFinishCdt() {
        return getBoolPref(R.string.save_on_finish_cdt_key, false);
    }

    public boolean isSaveOnPause() {
        return getBoolPref(R.string.save_on_pause_key, false);
    }

    public boolean isSafVisible() {
        return getBoolPref(R.string.saf_visibility_key, false);
    }

    public boolean isNotificationRecognitionAlways() {
        return getBoolPref(R.string.is_notification_recognition_always_key, false);
    }

    public boolean isAudioManagerHelp() {
        return getBoolPref(R.string.audio_manager_help_key, false);
    }

    /**
     * Passes the raw value through normalizeEncoding, so both an unset preference and the "UTF-8
     * (default)" entry come back as an empty string.
     */
    public String getEncoding() {
        return normalizeEncoding(getStringPref(R.string.encoding_pref_key, ""));
    }

    public String getResizePanel() {
        return getStringPref(R.string.resize_panel_key, resources.getString(R.string.RESIZE_PANEL_DEFAULT));
    }

    public String getScroll() {
        return getStringPref(R.string.scroll_pref_key, resources.getString(R.string.SCROLL_PARTIAL));
    }

    /**
     * One stored name feeds both getTtsSpanColor and getTtsSpanColorAlt. Those two methods map it
     * to a primary and a secondary highlight colour.
     */
    private String getSpanColorTts() {
        return getStringPref(R.string.span_color_tts_key, resources.getString(R.string.SPAN_TTS_BLUE_YELLOW_DEFAULT));
    }

    public String getSpanResults() {
        return getStringPref(R.string.span_results_key, resources.getString(R.string.SPAN_GREEN));
    }

    public String getMainScreenPref() {
        return getStringPref(R.string.main_screen113_key, "MAIN_SCREEN_PREF_VTTV");
    }

    /**
     * The value is the decimal index of a date pattern. setDayTimeInsert writes it, and
     * formatDateTimeMillis parses it back to choose an entry of a string array.
     */
    public String getDayTimeInsertPref() {
        return getStringPref(R.string.day_time_insert_pref_key, "0");
    }

    /**
     * getStopDelayMillis compares this value against duration resources. The default is the same
     * _0 resource that maps to a zero delay.
     */
    private String getCdtTtsPref() {
        return getStringPref(R.string.cdt_tts_pref_key, resources.getString(R.string._0));
    }

    /**
     * The three defaults below come from string resources when available; the literal fallback
     * applies only when prefs or resources is null.
     */
    private String getAudioFileTypePref() {
        return getStringPrefWithDefaults(R.string.tipo_archivo_key, R.string.MP3, "MP3");
    }

    private String getSpeechRatePref() {
        return getStringPrefWithDefaults(R.string.speech_rate_key, R.string.NORMAL, "NORMAL");
    }

    private String getPitchPref() {
        return getStringPrefWithDefaults(R.string.pitch_key, R.string.NORMAL, "NORMAL");
    }

    public String getRecordGoogleDialogPref() {
        return getStringPref(R.string.record_google_dialogo_key, resources.getString(R.string.CUSTOM_OPTION));
    }

    /**
     * Holds one of the dotted key strings produced by bitRateFromIndex, or "_Default" when nothing
     * has been stored.
     */
    private String getAudioBitRatePref() {
        return getStringPref(R.string.audio_encoding_bit_rate_grabadora_key, "_Default");
    }

    public String getFileStoragePref() {
        return getStringPref(R.string.file_storage_key, "0");
    }

    public boolean isShowSpinnerResults() {
        return getBoolPref(R.string.show_spinner_results_key, true);
    }

    public boolean isShowKeyboardAndMicTop() {
        return getBoolPref(R.string.show_keyboard_and_mic_top_key, true);
    }

    public boolean isOpenLastFolderRecycler() {
        return getBoolPref(R.string.is_open_last_folder_opened_recycler_key, false);
    }

    /**
     * An empty string means no folder path has been stored. The matching setters further down use
     * apply.
     */
    public String getPathLastFolderRecycler() {
        return getStringPref(R.string.path_open_last_folder_opened_recycler_key, "");
    }

    /**
     * Setters in this class are mixed: some apply and return at once, others commit and block
     * until the value is on disk. For example, this one applies while the next three commit.
     */
    public void setShowSpinnerResults(boolean flag) {
        setBoolPref(R.string.show_spinner_results_key, flag);
    }

    public void setShowKeyboardAndMicTop(boolean flag) {
        commitBoolPref(R.string.show_keyboard_and_mic_top_key, flag);
    }

    public void setShowFabMicBottom(boolean flag) {
        commitBoolPref(R.string.show_fab_mic_bottom_key, flag);
    }

    public void setShowFabMicTop(boolean flag) {
        commitBoolPref(R.string.show_fab_mic_top_key, flag);
    }

    /**
     * Only called from setFileStorageIndex, which limits the value to "0", "1" or "2".
     */
    private void setFileStorage(String value) {
        setStringPref(R.string.file_storage_key, value);
    }

    public void setOpenLastFolderRecycler(boolean flag) {
        setBoolPref(R.string.is_open_last_folder_opened_recycler_key, flag);
    }

    public String getPathLastFolderRecordingsRecycler() {
        return getStringPref(R.string.path_open_last_folder_opened_recycler_recordings_key, "");
    }

    public String getPathLastFolderVoicesRecycler() {
        return getStringPref(R.string.path_open_last_folder_opened_recycler_voices_key, "");
    }

    public String getLastFileAudioOpened() {
        return getStringPref(R.string.last_file_audio_opened_key, "");
    }

    public String getRealFileNameWithExtension() {
        return getStringPref(R.string.real_file_name_with_extension_view_temporal_key, "");
    }

    public String getFolderTextToSave() {
        return getStringPref(R.string.folder_to_save_texts_key, "");
    }

    public String getFolderVoicesToSave() {return getStringPref(R.string.folder_to_save_voices_key, "");}

    public String getFolderGrabAudiosToSave() {return getStringPref(R.string.folder_to_save_grab_audios_key, "");}

    public boolean isInsInEtVisible() {
        return getBoolPref(R.string.ins_in_et_visible_key, false);
    }

    public boolean isBarPages() {
        return getBoolPref(R.string.bar_pages_key, true);
    }

    public boolean isThemeDark() {
        return getBoolPref(R.string.is_theme_dark_pref_key, false);
    }

    /**
     * Returned as text; setColorPrimaryIndex stores the index as its decimal string, so "0" here
     * stands for index 0.
     */
    public String getColorPrimaryIndexPref() {
        return getStringPref(R.string.color_primary_index_pref_key, "0");
    }

    public boolean isSpeakTtsOnChangePosition() {
        return getBoolPref(R.string.is_speak_tts_on_change_position_key, true);
    }

    public void setSpeakTtsOnChangePosition(boolean flag) {
        setBoolPref(R.string.is_speak_tts_on_change_position_key, flag);
    }

    /**
     * Within this class the key is only ever written true, by markCursorAtEnd; nothing here clears
     * it back to false.
     */
    public boolean isCursorEnd() {
        return getBoolPref(R.string.cursor_end_key, false);
    }

    public void markCursorAtEnd() {
        setBoolPref(R.string.cursor_end_key, true);
    }

    public String getDatePickerDisplayPref() { return getStringPref(R.string.date_picker_display_pref_key, "0"); }

    public void setShowMyKeyboard(boolean flag) {
        commitBoolPref(R.string.show_my_keyboard_key, flag);
    }

    public void setShowSeekbarLines(boolean flag) {
        commitBoolPref(R.string.show_seekbar_lines_key, flag);
    }

    public void setShowFabMegaphone(boolean value) {
        commitBoolPref(R.string.show_fab_megaphone_key, value);
    }

    public boolean isStartAfterResults() {
        return getBoolPref(R.string.start_after_results_key, true);
    }

    /**
     * getTextBoxLineSpacing matches this raw choice against "1" to "5"; the default "1" gives the
     * standard spacing.
     */
    private String getLineSpacingPref() {return getStringPref(R.string.text_box_line_spacing_key, "1");}

    /**
     * Starts from 16 and changes only for the six listed texts. Null or unlisted text, for example
     * "12", keeps 16.
     */
    public int getPaddingRightEt() {
        String value = getStringPref(R.string.padding_right_et_key, "16");
        int intPref = 16;
        if (value != null) {
            switch (value) {
                case "0":
                    intPref = 0;
                    break;
                case "8":
                    intPref = 8;
                    break;
                case "16":
                    intPref = 16;
                    break;
                case "25":
                    intPref = 25;
                    break;
                case "30":
                    intPref = 30;
                    break;
                case "48":
                    intPref = 48;
                    break;
            }
        }
        return intPref;
    }

    /**
     * By default the top mic button is shown, the bottom one hidden and the megaphone shown. Their
     * setters above all commit.
     */
    public boolean isShowFabMicTop() {
        return getBoolPref(R.string.show_fab_mic_top_key, true);
    }

    public boolean isShowFabMicBottom() {
        return getBoolPref(R.string.show_fab_mic_bottom_key, false);
    }

    public boolean isShowFabMegaphone() {
        return getBoolPref(R.string.show_fab_megaphone_key, true);
    }

    /**
     * Stored natively as an int rather than as text, with 0 when nothing is stored.
     */
    public int getTapPosition() {
        return getIntPref(R.string.prefs_tap_position_pref_key, 0);
    }

    public void setTapPosition(int tapPosition) {
        setIntPref(R.string.prefs_tap_position_pref_key, tapPosition);
    }

    public boolean isOpenKeyboardOnClick() {return getBoolPref(R.string.open_keyboard_click_key, true);}

    public boolean isPagerOrEt() {return getBoolPref(R.string.is_pager_or_et_key, false);}
    public void setPagerOrEt(boolean flag) {commitBoolPref(R.string.is_pager_or_et_key, flag);}

    /**
     * The path is written with apply, while position and page use commit. Apply updates the
     * in-memory store at once, so the three getters below see all new values straight away in this
     * process.
     */
    public void setLastFileOpenedPath(String path) {
        setStringPref(R.string.last_file_opened_path_key, path);
    }
    public void setLastFileOpenedPosition(int position) {
        commitIntPref(R.string.last_file_opened_position_int_key, position);
    }
    public void setLastFileOpenedPage(int page) {
        commitIntPref(R.string.last_file_opened_page_int_key, page);
    }

    public String getLastFileOpenedPath() {
        return getStringPref(R.string.last_file_opened_path_key, "");
    }

    public int getLastFileOpenedPosition() {
        return getIntPref(R.string.last_file_opened_position_int_key, 0);
    }

    public int getLastFileOpenedPage() {
        return getIntPref(R.string.last_file_opened_page_int_key, 0);
    }

    public void setLastFileAudioOpened(String path) {
        setStringPref(R.string.last_file_audio_opened_key, path);
    }

    public void setRealFileNameWithExtension(String textFileName) {
        setStringPref(R.string.real_file_name_with_extension_view_temporal_key, textFileName);
    }

    /**
     * Stores a class name string. When none is stored, the getter returns VttvActivity's simple
     * name.
     */
    public void setClassFromGrabadora(String setClassFromInit) {
        setStringPref(R.string.classfrom_init_grabadora_key, setClassFromInit);
    }

    public String getClassFromGrabadora() {
        return getStringPref(R.string.classfrom_init_grabadora_key, VttvActivity.class.getSimpleName());
    }

    public void setSafVisibility(boolean flag) {
        commitBoolPref(R.string.saf_visibility_key, flag);
    }

    public boolean isOpenLastFileOnCreate() {
        return getBoolPref(R.string.open_last_file_on_create_key, false);
    }

    /**
     * Only "14", "16", "18" and "20" change the result; any other or null text keeps 14.
     */
    public int getTextSizeResults() {
        String value = getStringPref(R.string.text_size_results_pref_key, "14");
        int intPref = 14;
        if (value != null) {
            switch (value) {
                case "14":
                    intPref = 14;
                    break;
                case "16":
                    intPref = 16;
                    break;
                case "18":
                    intPref = 18;
                    break;
                case "20":
                    intPref = 20;
                    break;
            }
        }
        return intPref;
    }

    /**
     * Gives the position of the stored size in the list 14, 16, 18, 20. It is the inverse of
     * textSizeFromIndex: "18" gives 2, and textSizeFromIndex(2) gives back "18". Null or unlisted
     * text gives 0.
     */
    public int getTextSizeResultsIndex() {
        String value = getStringPref(R.string.text_size_results_pref_key, "14");
        if (value == null) return 0;
        switch (value) {
            case "14":
                return 0;
            case "16":
                return 1;
            case "18":
                return 2;
            case "20":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Maps the stored type name to a file suffix, for example "OGG" to ".ogg". A null or unlisted
     * name keeps ".mp3". The names must match those written by setAudioFileTypeIndex.
     */
    public String getAudioExtension() {
        String tipoArchivo = getAudioFileTypePref();
        String type = ".mp3";
        if (tipoArchivo != null) {
            switch (tipoArchivo) {
                case "MP3":
                    type = ".mp3";
                    break;
                case "WAV":
                    type = ".wav";
                    break;
                case "OGG":
                    type = ".ogg";
                    break;
                case "3GP":
                    type = ".3gp";
                    break;
                case "M4A":
                    type = ".m4a";
                    break;
                case "MP4":
                    type = ".mp4";
                    break;
            }
        }
        return type;
    }

    /**
     * Indexes into the same ten-entry list that bitRateFromIndex uses. setAudioBitRate(3) stores
     * "32.000" and this method then returns 3. Unlisted text maps to 0, the "_Default" entry.
     */
    public int getSampleRateIndex() {
        String key = getAudioBitRatePref();
        switch (key) {
            case "_Default":
                return 0;
            case "8.000":
                return 1;
            case "12.000":
                return 2;
            case "32.000":
                return 3;
            case "64.000":
                return 4;
            case "96.000":
                return 5;
            case "128.000":
                return 6;
            case "160.000":
                return 7;
            case "192.000":
                return 8;
            case "196.000":
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Same key table as getSampleRateIndex, but it returns numbers. Each dotted key is the number
     * with a dot between thousands, so "32.000" yields 32000. "_Default" and any unlisted text
     * share one fixed value.
     */
    public int getSampleRate() {
        String key = getAudioBitRatePref();
        switch (key) {
            case "_Default":
                return 705600;
            case "8.000":
                return 8000;
            case "12.000":
                return 12000;
            case "32.000":
                return 32000;
            case "64.000":
                return 64000;
            case "96.000":
                return 96000;
            case "128.000":
                return 128000;
            case "160.000":
                return 160000;
            case "192.000":
                return 192000;
            case "196.000":
                return 196000;
            default:
                return 705600;
        }
    }

    /**
     * Stores the key text for the index rather than the index itself. Indexes outside 0 to 9 store
     * "_Default".
     */
    public void setAudioBitRate(int audioBitRateIndex) {
        String keyValue = bitRateFromIndex(audioBitRateIndex);
        commitStringPref(R.string.audio_encoding_bit_rate_grabadora_key, keyValue);
    }

    /**
     * The index order MP3, WAV, OGG, 3GP, M4A, MP4 must match getAudioFileTypeIndex. Any index
     * other than 1 to 5, including 0, stores "MP3". For example, 4 stores "M4A", which
     * getAudioExtension turns into ".m4a".
     */
    public void setAudioFileTypeIndex(int audioFileTypeIndex) {
        String audioFileTypeKey;
        switch (audioFileTypeIndex) {
            case 1:
                audioFileTypeKey = "WAV";
                break;
            case 2:
                audioFileTypeKey = "OGG";
                break;
            case 3:
                audioFileTypeKey = "3GP";
                break;
            case 4:
                audioFileTypeKey = "M4A";
                break;
            case 5:
                audioFileTypeKey = "MP4";
                break;
            default:
                audioFileTypeKey = "MP3";
                break;
        }

        commitStringPref(R.string.tipo_archivo_key, audioFileTypeKey);
    }

    /**
     * Inverse of setAudioFileTypeIndex for the six known names; a null or unlisted name gives 1.
     */
    public int getAudioFileTypeIndex() {
        String val = getAudioFileTypePref();
        if (val == null) return 1;
        switch (val) {
            case "MP3":
                return 0;
            case "WAV":
                return 1;
            case "OGG":
                return 2;
            case "3GP":
                return 3;
            case "M4A":
                return 4;
            case "MP4":
                return 5;
            default:
                return 1;
        }
    }

    /**
     * Builds a new span for a results-colour name such as the value of getSpanResults.
     * "SPAN_NOTHING" returns null, so callers must check before applying the span. "SPAN_GREEN"
     * and any unlisted name both use colorDefault. The key must not be null, because switching on
     * a null String throws NullPointerException.
     */
    public ForegroundColorSpan getSpanForegroundColor(String key, int colorDefault) {
        switch (key) {
            case "SPAN_YELLOW":
                return new ForegroundColorSpan(Color.YELLOW);
            case "SPAN_GREEN":
                return new ForegroundColorSpan(colorDefault);
            case "SPAN_BLUE":
                return new ForegroundColorSpan(Color.BLUE);
            case "SPAN_NOTHING":
                return null;
            default:
                return new ForegroundColorSpan(colorDefault);
        }
    }

    /**
     * Primary speech highlight. Both two-colour names resolve to yellow here, while the secondary
     * method gives the other colour: "SPAN_TTS_BLUE_YELLOW_DEFAULT" yields yellow here and blue in
     * getTtsSpanColorAlt. "SPAN_TTS_NOTHING" returns null, and unlisted names give yellow.
     */
    public ForegroundColorSpan getTtsSpanColor() {
        String key = getSpanColorTts();
        switch (key) {
            case "SPAN_TTS_YELLOW":
                return new ForegroundColorSpan(Color.YELLOW);
            case "SPAN_TTS_BLUE":
                return new ForegroundColorSpan(Color.BLUE);
            case "SPAN_TTS_GREEN":
                return new ForegroundColorSpan(UiUtils.getColor(appContext, R.color.green600));
            case "SPAN_TTS_GREEN_YELLOW":
                return new ForegroundColorSpan(Color.YELLOW);
            case "SPAN_TTS_BLUE_YELLOW_DEFAULT":
                return new ForegroundColorSpan(Color.YELLOW);
            case "SPAN_TTS_NOTHING":
                return null;
            default:
                return new ForegroundColorSpan(Color.YELLOW);
        }
    }

    /**
     * Secondary highlight from the same stored name. Unlisted names fall back to blue rather than
     * yellow. The green600 colour is resolved through the application context.
     */
    public ForegroundColorSpan getTtsSpanColorAlt() {
        String key = getSpanColorTts();
        switch (key) {
            case "SPAN_TTS_YELLOW":
                return new ForegroundColorSpan(Color.YELLOW);
            case "SPAN_TTS_BLUE":
                return new ForegroundColorSpan(Color.BLUE);
            case "SPAN_TTS_GREEN":
                return new ForegroundColorSpan(Color.GREEN);
            case "SPAN_TTS_GREEN_YELLOW":
                return new ForegroundColorSpan(UiUtils.getColor(appContext, R.color.green600));
            case "SPAN_TTS_BLUE_YELLOW_DEFAULT":
                return new ForegroundColorSpan(Color.BLUE);
            case "SPAN_TTS_NOTHING":
                return null;
            default:
                return new ForegroundColorSpan(Color.BLUE);
        }
    }

    /**
     * Only the yellow and blue names yield a fixed colour. Every other name, "SPAN_GREEN"
     * included, returns colorDefault. A null name throws NullPointerException in the switch.
     */
    public int getSpanColorFromName(String spanColorName, int colorDefault) {
        switch (spanColorName) {
            case "SPAN_YELLOW":
                return Color.YELLOW;
            case "SPAN_BLUE":
                return Color.BLUE;
        }
        return colorDefault;
    }

    /**
     * The value is in milliseconds, matching the 5000 to 180000 table in getSecondsToStopIndex;
     * 7000 is used when nothing is stored.
     */
    public int getSecondsToStop() {
        return getIntPref(R.string.seconds_to_stop_key, 7000);
    }

    /**
     * Reverse of the table in setSeconsdsToStop: for example, 30000 gives 11. A value not in the
     * table gives 2, the position of the 7000 default.
     */
    public int getSecondsToStopIndex() {
        switch (getSecondsToStop()) {
            case 5000:
                return 0;
            case 6000:
                return 1;
            case 7000:
                return 2;
            case 8000:
                return 3;
            case 9000:
                return 4;
            case 10000:
                return 5;
            case 12000:
                return 6;
            case 14000:
                return 7;
            case 16000:
                return 8;
            case 18000:
                return 9;
            case 20000:
                return 10;
            case 30000:
                return 11;
            case 40000:
                return 12;
            case 50000:
                return 13;
            case 60000:
                return 14;
            case 90000:
                return 15;
            case 120000:
                return 16;
            case 150000:
                return 17;
            case 180000:
                return 18;
            default:
                return 2;
        }
    }

    public boolean isCursorInLineWhenOpeningFile() {
        return getBoolPref(R.string.cursor_in_line_opening_file_key, true);
    }

    public boolean isAlertExit() {
        return getBoolPref(R.string.alert_exit_key, true);
    }

    /**
     * The setter applies asynchronously, and the getter below defaults to true until a value is
     * stored.
     */
    public void setAlertOffLine(boolean value) {
        setBoolPref(R.string.alert_off_line_key, value);
    }

    public boolean isAlertOffLine() {
        return getBoolPref(R.string.alert_off_line_key, true);
    }

    // Stores the current version code; true when updating from an older stored version
    public boolean shouldRunVersionUpdate() {
        // Works on prefs directly with the literal key "lastUpdate", so it does not need
        // resources.
        if (prefs == null) return false;

        final int versionOfCode = 144;
        final String keyLastUpdate = "lastUpdate";

        // A missing entry reads as 0, which marks a first run rather than an upgrade.
        int savedVersionCode = prefs.getInt(keyLastUpdate, 0);

        // When the same version is already stored, nothing is written and false is returned, so
        // repeat calls have no effect.
        if (versionOfCode == savedVersionCode) {
            return false;
        }

        // Trace: stored 0 gives false (first run), stored 140 gives true, stored 150 gives false.
        // In all three cases 144 is then stored, so later calls return false through the check
        // above.
        boolean val = (savedVersionCode != 0 && versionOfCode > savedVersionCode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyLastUpdate, versionOfCode);
        editor.apply();
        return val;
    }

    /**
     * Returns the font size as a float. Text other than the six listed sizes, or null, keeps 16.
     */
    public float getTextBoxTextSize() {
        String textBoxTextSize = getStringPref(R.string.text_box_text_size_key, "16");
        float textSize = 16;
        if (textBoxTextSize != null) {
            switch (textBoxTextSize) {
                case "12":
                    textSize = 12;
                    break;
                case "14":
                    textSize = 14;
                    break;
                case "16":
                    textSize = 16;
                    break;
                case "18":
                    textSize = 18;
                    break;
                case "20":
                    textSize = 20;
                    break;
                case "22":
                    textSize = 22;
                    break;
            }
        }
        return textSize;
    }

    public boolean isShowAlertSaveTextOnCompletion() {
        return getBoolPref(R.string.is_show_alert_save_text_on_completion_mp_key, true);
    }

    /**
     * Collapses both the labelled default entry and an empty value to "", and turns null into ""
     * as well. Any other label is returned unchanged, so "ISO-8859-1" stays as it is.
     */
    private String normalizeEncoding(String encodingValueRaw) {
        String encodingValue = encodingValueRaw;
        if (encodingValue != null) {
            switch (encodingValue) {
                case "UTF-8 (default)":
                case "":
                    return "";
            }
            return encodingValue;
        }
        return "";
    }

    //Bit rate
    private String bitRateFromIndex(int audioBitRateIndex) {
        switch (audioBitRateIndex) {
            case 0:
                return "_Default";
            case 1:
                return "8.000";
            case 2:
                return "12.000";
            case 3:
                return "32.000";
            case 4:
                return "64.000";
            case 5:
                return "96.000";
            case 6:
                return "128.000";
            case 7:
                return "160.000";
            case 8:
                return "192.000";
            case 9:
                return "196.000";
            default:
                return "_Default";
        }
    }

    //TextSizeResults
    private String textSizeFromIndex(int textSizeResultsIndex) {
        switch (textSizeResultsIndex) {
            case 0:
                return "14";
            case 1:
                return "16";
            case 2:
                return "18";
            case 3:
                return "20";
            default:
                return "14";
        }
    }

    //SecondsToStop
    private void setSecondsToStop(int secondsToStop) {
        commitIntPref(R.string.seconds_to_stop_key, secondsToStop);
    }

    public void setPathLastFolderRecycler(String path) {
        setStringPref(R.string.path_open_last_folder_opened_recycler_key, path);
    }

    public void setPathLastFolderRecordingsRecycler(String path) {setStringPref(R.string.path_open_last_folder_opened_recycler_recordings_key, path);}

    public void setPathLastFolderVoicesRecycler(String path) {setStringPref(R.string.path_open_last_folder_opened_recycler_voices_key, path);}

    public void setPathFolderTextToSave(String path) {
        setStringPref(R.string.folder_to_save_texts_key, path);
    }

    public void setPathFolderVoicesToSave(String path) {setStringPref(R.string.folder_to_save_voices_key, path);}

    public void setPathFolderGrabAudiosToSave(String path) {setStringPref(R.string.folder_to_save_grab_audios_key, path);}

    public void setInsInEtVisible(boolean visible) {
        setBoolPref(R.string.ins_in_et_visible_key, visible);
    }

    /**
     * Stores the index as its decimal string, matching the string default "0" that
     * getColorPrimaryIndexPref returns.
     */
    public void setColorPrimaryIndex(int colorPrimaryIndex) {
        commitStringPref(R.string.color_primary_index_pref_key, String.valueOf(colorPrimaryIndex));
    }

    public void setDatePickerDisplayPref(int datePickerDisplayPref) {setStringPref(R.string.date_picker_display_pref_key, String.valueOf(datePickerDisplayPref));}

    /**
     * Kept as text, like the other list choices. formatDateTimeMillis reads it back with
     * Integer.parseInt, so setDayTimeInsert(3) leads to pattern element 3.
     */
    public void setDayTimeInsert(int dayTimeInsertIndex) {setStringPref(R.string.day_time_insert_pref_key, String.valueOf(dayTimeInsertIndex));}

    /**
     * Saves the text name, not the number. getPitchIndex reads it back, and getPitchValue turns
     * that index into a float.
     */
    public void setPitch(int pitchIndex) {
        setStringPref(R.string.pitch_key, getPitchText(pitchIndex));
    }

    public void setSpeechRate(int speechRateIndex) {
        setStringPref(R.string.speech_rate_key, getSpeechRateText(speechRateIndex));
    }

    //CDT TTS
    public long getStopDelayMillis() {
        // Compares the stored text with each duration resource in turn, so the match depends on
        // the resource texts, not the resource names. For example, the _5_m entry yields
        // TimeUnit.MINUTES.toMillis(5), which is 300000 ms. Unmatched text gives 0, the same as
        // the _0 entry.
        String cdtKey = getCdtTtsPref();
        long time;

        if (cdtKey.equals(resources.getString(R.string._0))) {
            time = 0;
        } else if (cdtKey.equals(resources.getString(R.string._5_s))) {
            time = TimeUnit.SECONDS.toMillis(5);
        } else if (cdtKey.equals(resources.getString(R.string._1_m))) {
            time = TimeUnit.MINUTES.toMillis(1);
        } else if (cdtKey.equals(resources.getString(R.string._5_m))) {
            time = TimeUnit.MINUTES.toMillis(5);
        } else if (cdtKey.equals(resources.getString(R.string._10_m))) {
            time = TimeUnit.MINUTES.toMillis(10);
        } else if (cdtKey.equals(resources.getString(R.string._15_m))) {
            time = TimeUnit.MINUTES.toMillis(15);
        } else if (cdtKey.equals(resources.getString(R.string._20_m))) {
            time = TimeUnit.MINUTES.toMillis(20);
        } else if (cdtKey.equals(resources.getString(R.string._30_m))) {
            time = TimeUnit.MINUTES.toMillis(30);
        } else if (cdtKey.equals(resources.getString(R.string._45_m))) {
            time = TimeUnit.MINUTES.toMillis(45);
        } else if (cdtKey.equals(resources.getString(R.string._60_m))) {
            time = TimeUnit.MINUTES.toMillis(60);
        } else {
            time = 0;
        }

        return time;
    }

    // Pitch
    public int getPitchIndex(){
        // Maps the stored name to its position 0 to 4. Null or unknown names give 2, the position
        // of "NORMAL".
        String pitch = getPitchPref();
        if (pitch == null) return 2;
        switch (pitch) {
            case "VERY_SLOW":
                return 0;
            case "SLOW":
                return 1;
            case "NORMAL":
                return 2;
            case "FAST":
                return 3;
            case "VERY_FAST":
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Inverse of getPitchIndex; out-of-range indexes store "NORMAL".
     */
    private String getPitchText(int pitchIndex){
        switch (pitchIndex){
            case 0:
                return "VERY_SLOW";
            case 1:
                return "SLOW";
            case 2:
                return "NORMAL";
            case 3:
                return "FAST";
            case 4:
                return "VERY_FAST";
            default:
                return "NORMAL";
        }
    }

    /**
     * Converts an index, not the stored text, into a multiplier with index 2 as 1.0. With "FAST"
     * stored, getPitchValue(getPitchIndex()) gives 1.5F. Unknown indexes give 1.0F.
     */
    public float getPitchValue(int pitchIndex) {
        switch (pitchIndex) {
            case 0:
                return 0.1F;
            case 1:
                return 0.5F;
            case 2:
                return 1.0F;
            case 3:
                return 1.5F;
            case 4:
                return 2.0F;
            default:
                return 1.0F;
        }
    }

    //Speech rate
    public int getSpeechRateIndex(){
        // Extends the pitch scale with four numeric names, "2.5" to "4", at positions 5 to 8. Null
        // or unknown names give 2.
        String speechRate = getSpeechRatePref();
        if (speechRate == null) return 2;
        switch (speechRate) {
            case "VERY_SLOW":
                return 0;
            case "SLOW":
                return 1;
            case "NORMAL":
                return 2;
            case "FAST":
                return 3;
            case "VERY_FAST":
                return 4;
            case "2.5":
                return 5;
            case "3":
                return 6;
            case "3.5":
                return 7;
            case "4":
                return 8;
            default:
                return 2;
        }
    }

    /**
     * Must mirror getSpeechRateIndex: index 6 stores "3", which reads back as 6. Out-of-range
     * indexes store "NORMAL".
     */
    private String getSpeechRateText(int speechRateIndex){
        switch (speechRateIndex){
            case 0:
                return "VERY_SLOW";
            case 1:
                return "SLOW";
            case 2:
                return "NORMAL";
            case 3:
                return "FAST";
            case 4:
                return "VERY_FAST";
            case 5:
                return "2.5";
            case 6:
                return "3";
            case 7:
                return "3.5";
            case 8:
                return "4";
            default:
                return "NORMAL";
        }
    }

    /**
     * Index 6 gives 3.0F. Every index outside 0 to 8 gives 1.0F, the same as index 2.
     */
    public float getSpeechRateValue(int speechRateIndex) {
        switch (speechRateIndex) {
            case 0:
                return 0.1F;
            case 1:
                return 0.5F;
            case 2:
                return 1.0F;
            case 3:
                return 1.5F;
            case 4:
                return 2.0F;
            case 5:
                return 2.5F;
            case 6:
                return 3.0F;
            case 7:
                return 3.5F;
            case 8:
                return 4.0F;
            default:
                return 1.0F;
        }
    }

    // First value is the extra line spacing, second one the multiplier
    public float[] getTextBoxLineSpacing() {
        // These defaults are returned when prefs or resources is missing, and also for any stored
        // choice outside "1" to "5".
        float extraDefaultStandard = 0F;
        float multiplierDefaultStandard = 1.1F;

        float[] floats = {extraDefaultStandard, multiplierDefaultStandard};

        if (prefs == null || resources == null) return floats;

        String lineSpacingKey = getLineSpacingPref();

        // Each step adds 1 to the extra spacing and 0.1 to the multiplier, so "3" gives {2F,
        // 1.3F}. Every call returns a newly built array.
        switch (lineSpacingKey) {
            case "1" :
                floats = new float[]{0F, 1.1F};
                break;
            case "2":
                floats = new float[]{1F, 1.2F};
                break;
            case "3":
                floats = new float[]{2F, 1.3F};
                break;
            case "4":
                floats = new float[]{3F, 1.4F};
                break;
            case "5":
                floats = new float[]{4F, 1.5F};
                break;
        }
        return floats;
    }

    /**
     * Only 1 and 2 are kept. Every other index, negatives included, stores "0", the same as the
     * getter's default.
     */
    public void setFileStorageIndex(int fileStorageIndex) {
        String value;
        switch (fileStorageIndex) {
            case 1:
                value = "1";
                break;
            case 2:
                value = "2";
                break;
            default:
                value = "0";
                break;
        }
        setFileStorage(value);
    }

    public boolean isSortAscending(){
        return getBoolPref(R.string.sort_ascending_key, true);
    }
    /**
     * The default sort type comes from a string resource. setSortType and setSortAscending commit,
     * so the values are on disk before they return.
     */
    public String getSortTypePref(){
        return getStringPref(R.string.sort_type_key, resources.getString(R.string.sort_value_last_modified_type));
    }
    public void setSortType(String sortType){
        commitStringPref(R.string.sort_type_key, sortType);
    }
    public void setSortAscending(boolean isSortAscending){
        commitBoolPref(R.string.sort_ascending_key, isSortAscending);
    }

    /**
     * Positions 0 to 18 map onto the millisecond table read by getSecondsToStopIndex; for example,
     * 11 stores 30000. Any other position writes nothing and keeps the previous value.
     */
    public void setSeconsdsToStop(int progress) {
        switch (progress){
            case 0:
                setSecondsToStop(5000);
                break;
            case 1:
                setSecondsToStop(6000);
                break;
            case 2:
                setSecondsToStop(7000);
                break;
            case 3:
                setSecondsToStop(8000);
                break;
            case 4:
                setSecondsToStop(9000);
                break;
            case 5:
                setSecondsToStop(10000);
                break;
            case 6:
                setSecondsToStop(12000);
                break;
            case 7:
                setSecondsToStop(14000);
                break;
            case 8:
                setSecondsToStop(16000);
                break;
            case 9:
                setSecondsToStop(18000);
                break;
            case 10:
                setSecondsToStop(20000);
                break;
            case 11:
                setSecondsToStop(30000);
                break;
            case 12:
                setSecondsToStop(40000);
                break;
            case 13:
                setSecondsToStop(50000);
                break;
            case 14:
                setSecondsToStop(60000);
                break;
            case 15:
                setSecondsToStop(90000);
                break;
            case 16:
                setSecondsToStop(120000);
                break;
            case 17:
                setSecondsToStop(150000);
                break;
            case 18:
                setSecondsToStop(180000);
                break;

        }
    }

    /**
     * Stores the size text for the index, so 3 stores "20". Indexes outside 0 to 3 store "14".
     */
    public void setTextSizeResults(int textSizeResultsIndex) {
        final String textSizeResults = textSizeFromIndex(textSizeResultsIndex);
        commitStringPref(R.string.text_size_results_pref_key, textSizeResults);
    }

    public void setPlayContinuous(boolean isSwitchChecked) {
        setBoolPref(R.string.is_play_continuous_mp_pref_key, isSwitchChecked);
    }

    public boolean isPlayContinuous() {
        return getBoolPref(R.string.is_play_continuous_mp_pref_key, false);
    }

    /**
     * Only ever writes true; nothing in this class writes false to this key.
     */
    public void setRememberHistory() {
        setBoolPref(R.string.is_remember_history_key, true);
    }

    public boolean isRemoveSaltoLineOnSpeak() {
        return getBoolPref(R.string.remove_salto_linea_on_speak_line_key, false);
    }

    public boolean isFilterPuntoDotComaVirgula() {
        return getBoolPref(R.string.filter_punto_dot_coma_virgula_key, true);
    }

    /**
     * The default is the _1 string resource, and the literal "1" is used only when prefs or
     * resources is null. "1" to "10" map to their numbers, and null or anything else gives 1.
     */
    public int getRepeatPhraseTts() {
        String key = getStringPrefWithDefaults(R.string.repetir_frase_tts_pref_key, R.string._1, "1");
        int value;

        if (key == null) return 1;

        switch (key) {
            case "1":
                value = 1;
                break;
            case "2":
                value = 2;
                break;
            case "3":
                value = 3;
                break;
            case "4":
                value = 4;
                break;
            case "5":
                value = 5;
                break;
            case "6":
                value = 6;
                break;
            case "7":
                value = 7;
                break;
            case "8":
                value = 8;
                break;
            case "9":
                value = 9;
                break;
            case "10":
                value = 10;
                break;
            default:
                value = 1;
                break;
        }

        return value;
    }

    public void setBarPages(boolean flag) {
        setBoolPref(R.string.bar_pages_key, flag);
    }

    public void setButtonCursorToEndVisible(boolean flag) {
        setBoolPref(R.string.button_cursor_to_end_visible_key, flag);
    }

    public void setButtonDeleteWordVisible(boolean flag) {
        setBoolPref(R.string.button_delete_word_with_cursor_visible_key, flag);
    }

    public void setButtonCopyTextVisible(boolean flag) {
        setBoolPref(R.string.button_copy_text_visible_key, flag);
    }

    public void setButtonUndoTextVisible(boolean flag) {
        setBoolPref(R.string.button_undo_text_visible_key, flag);
    }

    public void setButtonRedoTextVisible(boolean flag) {
        setBoolPref(R.string.button_redo_text_visible_key, flag);
    }

    public void setButtonPasteTextVisible(boolean flag) {
        setBoolPref(R.string.button_paste_text_visible_key, flag);
    }

    public void setButtonDeleteAllTextVisible(boolean flag) {
        setBoolPref(R.string.button_delete_all_text_visible_key, flag);
    }

    public void setShowSeekbarPitchRate(boolean flag) {
        setBoolPref(R.string.show_seekbar_pitch_rate_key, flag);
    }

    public boolean isShowSeekbarPitchRate() {
        return getBoolPref(R.string.show_seekbar_pitch_rate_key, true);
    }

    public void setSaltarLinea(boolean flag) {
        setBoolPref(R.string.saltar_linea_key, flag);
    }

    public void setJuntandoLineas(boolean flag) {
        setBoolPref(R.string.juntando_lineas_key, flag);
    }

    public void setJuntandoLineasPdfHtmlEpub(boolean flag) {
        commitBoolPref(R.string.juntando_lineas_pdf_html_epub_key, flag);
    }

    public void setSaveInSameFile(boolean flag) {
        setBoolPref(R.string.save_in_same_file_key, flag);
    }

    /**
     * Keeps the deleted text in the preferences store; getLastTextDeleted returns an empty string
     * when none is stored.
     */
    public void setLastTextDeleted(String text) {
        setStringPref(R.string.last_text_deleted_key, text);
    }

    public String getLastTextDeleted() {
        return getStringPref(R.string.last_text_deleted_key, "");
    }

    public void setMuteSound(boolean flag) {
        commitBoolPref(R.string.mute_sound_key, flag);
    }

    /**
     * Matches fixed choices, including "-1", which is returned unchanged as -1. Null or unlisted
     * text gives 25.
     */
    public int getMaxNumberHistories() {
        String key = getStringPref(R.string.max_number_histories_key, "25");
        if (key == null) return 25;
        switch (key) {
            case "1":
                return 1;
            case "5":
                return 5;
            case "10":
                return 10;
            case "25":
                return 25;
            case "50":
                return 50;
            case "75":
                return 75;
            case "100":
                return 100;
            case "250":
                return 250;
            case "500":
                return 500;
            case "1000":
                return 1000;
            case "-1":
                return -1;
            default:
                return 25;
        }
    }

    /**
     * Only the five listed margins change the result; null or other text keeps 0.
     */
    public int getMarginRightScrollView() {
        int marginRightScrollView = 0;

        String key = getStringPref(R.string.margin_right_scroll_view_with_et_key, "0");

        if (key != null) {
            switch (key) {
                case "0":
                    marginRightScrollView = 0;
                    break;
                case "25":
                    marginRightScrollView = 25;
                    break;
                case "30":
                    marginRightScrollView = 30;
                    break;
                case "35":
                    marginRightScrollView = 35;
                    break;
                case "48":
                    marginRightScrollView = 48;
                    break;
            }
        }
        return marginRightScrollView;
    }

    /**
     * With resources present, the stored day-time index is parsed and used to pick a pattern from
     * the string array, so a stored "2" selects element 2. The stored text must therefore be a
     * number within the array's bounds. Without resources, UiUtils.formatDate is used.
     */
    public String formatDateTimeMillis(long millis){
        String[]arrDayTimeInsertPreferenceLetras = resources!=null? resources.getStringArray(R.array.day_time_insert_preference_letras):null;
        return arrDayTimeInsertPreferenceLetras != null
                ? UiUtils.formatTimestampWithPattern(millis, arrDayTimeInsertPreferenceLetras[Integer.parseInt(getDayTimeInsertPref())])
                : UiUtils.formatDate(millis);
    }

    /**
     * Landscape is requested every time the preference is set. For portrait, the method returns
     * early when portrait is already requested, so setRequestedOrientation runs only on a change.
     * A null activity does nothing.
     */
    public void applyOrientation(Activity activity) {
        if (activity == null) return;
        final boolean isLand = isLandscapeOrientationPref();
        final int current = activity.getRequestedOrientation();
        final int desired;
        if (isLand) {
            desired = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            desired = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (current == desired) return;
        }
        activity.setRequestedOrientation(desired);
    }

    private boolean isLandscapeOrientationPref() {
        return getBoolPref(R.string.is_orientation_landscape_pref_key, false);
    }
}
