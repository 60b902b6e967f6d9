/*
 * Stores the order and visibility of up to 29 named keyboard buttons in the app's default
 * SharedPreferences. It keeps two tables that mirror each other: button name to slot number
 * (getInt / setPositionInView) and slot number to button name (getPositionName /
 * setViewInPosition). assignPosition keeps the two tables in step by swapping two buttons, and
 * setDefaultPositions replays the factory layout through it. Separate boolean flags record whether
 * each button is shown, and setDefaultViews resets them. Every read falls back to a hard-coded
 * default when the key is absent or when prefs or resources is null, and every write is then
 * skipped.
 */
package app.keyboard.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

/**
 * Holds no state of its own beyond the preference handle, so any number of instances built over
 * the same context read and write the same stored layout.
 */
class ViewSettings {

    /**
     * Default preferences of the context; both the slot tables and the visibility flags live here.
     */
    private final SharedPreferences prefs;
    /**
     * Used only to turn R.string ids into the actual preference key strings, so a changed string
     * resource silently points to a new key and the old stored value is no longer read.
     */
    private final Resources resources;
    /**
     * Log tag for the debug lines written by setPositionInView and setViewInPosition.
     */
    private final String tag = ViewSettings.class.getSimpleName();

    /**
     * The context is used only to look up the default preferences and is not kept. If resources is
     * null, every read returns its default and every write is dropped.
     */
    ViewSettings(Context context, Resources resources) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.resources = resources;
    }

    /**
     * Returns resDefaultKey unchanged when either dependency is missing, so callers such as
     * getPositionName always get a usable button name even without preferences.
     */
    private String readString(int resKey, String resDefaultKey) {
        if (prefs == null || resources == null)
            return resDefaultKey;
        return prefs.getString(resources.getString(resKey), resDefaultKey);
    }

    /**
     * Same fallback rule as readString; the default passed in is what the button shows as before
     * the user has ever changed it.
     */
    private boolean readBoolean(int resKey, boolean resDefaultKey) {
        if (prefs == null || resources == null)
            return resDefaultKey;
        return prefs.getBoolean(resources.getString(resKey), resDefaultKey);
    }

    /**
     * Feeds getInt. When the key is absent the caller's default slot number is returned, so a
     * fresh install reads the factory layout without anything having been written.
     */
    private int readInt(int resKey, int resDefaultKey) {
        if (prefs == null || resources == null)
            return resDefaultKey;
        return prefs.getInt(resources.getString(resKey), resDefaultKey);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a read
     * straight after this call already sees the new flag.
     */
    private void writeBoolean(int resKey, boolean valueToSave) {
        if (prefs == null || resources == null)
            return;
        prefs.edit().putBoolean(
                resources.getString(resKey), valueToSave).apply();
    }

    /**
     * commit() writes to disk synchronously before returning; the lint suppression only silences
     * the tool's advice to use apply() here.
     */
    @SuppressLint("ApplySharedPref")
    private void writeString(int resKey, String valueToSave) {
        if (prefs == null || resources == null)
            return;
        prefs.edit().putString(
                resources.getString(resKey), valueToSave).commit();
    }

    /**
     * Also uses commit(), so slot numbers written by assignPosition reach storage before the call
     * returns, just like the names written by writeString.
     */
    @SuppressLint("ApplySharedPref")
    private void writeInt(int resKey, int valueToSave) {
        if (prefs == null || resources == null)
            return;
        prefs.edit().putInt(
                resources.getString(resKey), valueToSave).commit();
    }

    /**
     * Maps a button name to its stored slot number (1 to 29). For example, on a fresh install
     * getInt("COMA") finds no stored key and returns the default 3. Any name not listed, including
     * an empty string, yields 0, which is never a valid slot.
     */
    private int getInt(String position) {

        // A switch on a null String throws NullPointerException in Java, so null is turned into
        // the "unknown" result 0 first.
        if (position == null)
            return 0;

        // The defaults here must match those in getPositionName; otherwise the two tables would
        // disagree on a fresh install, for example COMA at 3 here and slot 3 naming COMA there.
        switch (position) {

            case "CHECK_BOX":
                return readInt(R.string.checkbox_pos_key,
                        1);
            // COMA defaults to slot 3 and PUNTO to slot 2; getPositionName and setDefaultPositions
            // use the same pairing.
            case "COMA":
                return readInt(R.string.coma_pos_key,
                        3);
            case "PUNTO":
                return readInt(R.string.punto_pos_key,
                        2);
            case "PUNTOCOMA":
                return readInt(R.string.punto_coma_pos_key,
                        4);
            case "DOSPUNTOS":
                return readInt(R.string.dos_puntos_pos_key,
                        5);
            case "EXCLAMACION":
                return readInt(R.string.exclamacion_pos_key,
                        6);
            case "INTERROGACION":
                return readInt(R.string.interrogacion_pos_key,
                        7);
            case "START_NEW_LINE":
                return readInt(R.string.start_new_line_pos_key,
                        8);
            case "WHITESPACE":
                return readInt(R.string.whitespace_pos_key,
                        9);
            case "DELETE_LAST_LETTER":
                return readInt(R.string.delete_last_letter_pos_key,
                        10);
            case "DELETE_UNTIL_LAST_WHITESPACE":
                return readInt(
                        R.string.delete_until_last_white_space_pos_key,
                        11);

            case "ARROBA":
                return readInt(R.string.arroba_pos_key,
                        12);
            case "GUION":
                return readInt(R.string.guion_pos_key,
                        13);
            case "DOLAR":
                return readInt(R.string.dolar_pos_key,
                        14);
            case "PORCENTAJE":
                return readInt(R.string.porcentaje_pos_key,
                        15);
            case "PARENTESIS_ABRIR":
                return readInt(R.string.parentesis_abrir_pos_key,
                        16);
            case "PARENTESIS_CERRAR":
                return readInt(R.string.parentesis_cerrar_pos_key,
                        17);
            case "EXCLAMACION_INICIO":
                return readInt(R.string.exclamacion_inicio_pos_key,
                        18);
            case "INTERROGACION_INICIO":
                return readInt(R.string.interrogacion_inicio_pos_key,
                        19);
            case "LOWERCASE":
                return readInt(R.string.lowercase_pos_key,
                        20);
            case "UPPERCASE":
                return readInt(R.string.uppercase_pos_key,
                        21);
            case "CAPITALIZE":
                return readInt(R.string.capitalize_pos_key,
                        22);
            case "RESULTS":
                return readInt(R.string.results_pos_key,
                        23);

            // These five position keys lack the _pos part used above, but they are still separate
            // ids from the is_view_cursor_ visibility keys, so slot and flag never overwrite each
            // other.
            case "CURSOR_TO_LEFT":
                return readInt(R.string.cursor_to_left_key,
                        24);
            case "CURSOR_TO_RIGHT":
                return readInt(R.string.cursor_to_right_key,
                        25);
            case "CURSOR_UP":
                return readInt(R.string.cursor_up_key,
                        26);
            case "CURSOR_DOWN":
                return readInt(R.string.cursor_down_key,
                        27);
            case "FORWARD_DELETE":
                return readInt(R.string.forward_delete_key,
                        28);
            case "EXPAND":
                return readInt(R.string.expand_key,
                        29);

            // Returning 0 makes assignPosition treat an unknown button as having no current slot.
            default:
                return 0;
        }
    }

    /**
     * Visibility flag for the start-new-line button; it has no effect on its slot number.
     */
    void setViewStarNewLine(boolean isStart) {
        writeBoolean(R.string.is_view_star_new_line_key, isStart);
    }

    /**
     * Unset means shown, the same value that setDefaultViews writes.
     */
    boolean isViewStarNewLine() {
        return readBoolean(R.string.is_view_star_new_line_key,
                true);
    }

    void setViewUppercase(boolean isUppercase) {
        writeBoolean(R.string.is_view_uppercase_key, isUppercase);
    }

    boolean isViewUppercase() {
        return readBoolean(R.string.is_view_uppercase_key,
                true);
    }

    /**
     * The whitespace button's visibility, stored apart from its slot (9 by default).
     */
    void setViewWhiteSpace(boolean isWhiteSpace) {
        writeBoolean(R.string.is_view_white_space_key, isWhiteSpace);
    }

    boolean isViewWhiteSpace() {
        return readBoolean(R.string.is_view_white_space_key,
                true);
    }

    /**
     * Rebuilds the factory layout by swapping each button into its default slot. Provided the two
     * tables agree, each call puts one button into its final slot. The button it displaces goes to
     * the moved button's old slot, and that slot is not the final slot of any button already
     * placed. So earlier placements stay put, and the run ends with slots 1 to 29 matching the
     * defaults in getInt and getPositionName.
     */
    void setDefaultPositions() {
        assignPosition("CHECK_BOX", 1);
        assignPosition("COMA", 3);
        // Running after COMA is harmless: the swap logic does not depend on the order of the
        // calls, only on each target slot being distinct.
        assignPosition("PUNTO", 2);
        assignPosition("PUNTOCOMA", 4);
        assignPosition("DOSPUNTOS", 5);
        assignPosition("EXCLAMACION", 6);
        assignPosition("INTERROGACION", 7);
        assignPosition("START_NEW_LINE",
                8);
        assignPosition("WHITESPACE", 9);
        assignPosition("DELETE_LAST_LETTER",
                10);
        assignPosition("DELETE_UNTIL_LAST_WHITESPACE",
                11);

        // From here on are the buttons whose visibility defaults to false, except the case buttons
        // and RESULTS further down.
        assignPosition("ARROBA", 12);
        assignPosition("GUION", 13);
        assignPosition("DOLAR", 14);
        assignPosition("PORCENTAJE", 15);
        assignPosition("PARENTESIS_ABRIR",
                16);
        assignPosition("PARENTESIS_CERRAR",
                17);
        assignPosition("EXCLAMACION_INICIO",
                18);
        assignPosition("INTERROGACION_INICIO",
                19);
        assignPosition("LOWERCASE", 20);
        assignPosition("UPPERCASE", 21);
        assignPosition("CAPITALIZE", 22);
        assignPosition("RESULTS", 23);

        // The cursor and editing buttons take the last slots; EXPAND is pinned at 29.
        assignPosition("CURSOR_TO_LEFT",
                24);
        assignPosition("CURSOR_TO_RIGHT",
                25);
        assignPosition("CURSOR_UP", 26);
        assignPosition("CURSOR_DOWN", 27);
        assignPosition("FORWARD_DELETE",
                28);
        assignPosition("EXPAND", 29);
    }

    /**
     * Writes every visibility flag that has a setter here except the insert flag; the insert flag
     * and anything tied to EXPAND are left as they are. Each value written equals the default its
     * getter returns, so a reset gives the same result as a fresh install.
     */
    void setDefaultViews() {
        // Unlike the other buttons, the check-box flag reads false by default.
        setViewCheckBoxNewLine(false);
        setViewPunto(true);
        setViewComa(true);
        setViewPuntoYComa(false);
        setViewDosPuntos(false);
        setViewExclamacion(true);
        setViewInterrogacion(true);
        setViewStarNewLine(true);
        setViewWhiteSpace(true);
        setViewDeleteLastLetter(true);
        setViewDeleteUntilLastWhiteSpace(
                true);

        // The extra symbol buttons all start hidden, matching the false defaults of their getters.
        setViewArroba(false);
        setViewGuion(false);
        setViewDolar(false);
        setViewPorcentaje(false);
        setViewParentesisAbrir(false);
        setViewParentesisCerrar(false);
        setViewExclamacionInicio(false);
        setViewInterrogacionInicio(
                false);
        // The case buttons and results are shown by default.
        setViewLowercase(true);
        setViewUppercase(true);
        setViewCapitalize(true);
        setViewResults(true);

        setViewCursorToLeft(true);
        setViewCursorToRight(true);
        setViewCursorUp(true);
        setViewCursorDown(true);
        // Forward delete is the only cursor and editing button hidden after a reset.
        setViewForwardDelete(false);
    }

    /**
     * Reverse lookup from slot number to button name, with each slot's default name matching
     * getInt's default slot for that name. A slot outside 1 to 29 returns "", which
     * setPositionInView ignores because it matches none of its cases.
     */
    String getPositionName(int view) {

        switch (view) {
            // Slot 1 holds CHECK_BOX until a swap moves something else there.
            case 1:
                return readString(R.string.pref_view_01_key,
                        "CHECK_BOX");
            case 2:
                // Slot 2 is PUNTO and slot 3 is COMA; this pairing matches getInt's defaults for
                // those two names.
                return readString(R.string.pref_view_02_key,
                        "PUNTO");
            case 3:
                return readString(R.string.pref_view_03_key,
                        "COMA");
            case 4:
                return readString(R.string.pref_view_04_key,
                        "PUNTOCOMA");
            case 5:
                return readString(R.string.pref_view_05_key,
                        "DOSPUNTOS");
            case 6:
                return readString(R.string.pref_view_06_key,
                        "EXCLAMACION");
            case 7:
                return readString(R.string.pref_view_07_key,
                        "INTERROGACION");
            case 8:
                return readString(R.string.pref_view_08_key,
                        "START_NEW_LINE");
            case 9:
                return readString(R.string.pref_view_09_key,
                        "WHITESPACE");
            case 10:
                return readString(R.string.pref_view_10_key,
                        "DELETE_LAST_LETTER");
            case 11:
                return readString(R.string.pref_view_11_key,
                        "DELETE_UNTIL_LAST_WHITESPACE");
            case 12:
                return readString(R.string.pref_view_12_key,
                        "ARROBA");
            case 13:
                return readString(R.string.pref_view_13_key,
                        "GUION");
            case 14:
                return readString(R.string.pref_view_14_key,
                        "DOLAR");
            case 15:
                return readString(R.string.pref_view_15_key,
                        "PORCENTAJE");
            case 16:
                return readString(R.string.pref_view_16_key,
                        "PARENTESIS_ABRIR");
            case 17:
                return readString(R.string.pref_view_17_key,
                        "PARENTESIS_CERRAR");
            case 18:
                return readString(R.string.pref_view_18_key,
                        "EXCLAMACION_INICIO");
            case 19:
                return readString(R.string.pref_view_19_key,
                        "INTERROGACION_INICIO");
            case 20:
                return readString(R.string.pref_view_20_key,
                        "LOWERCASE");
            case 21:
                return readString(R.string.pref_view_21_key,
                        "UPPERCASE");
            case 22:
                return readString(R.string.pref_view_22_key,
                        "CAPITALIZE");
            case 23:
                return readString(R.string.pref_view_23_key,
                        "RESULTS");

            case 24:
                return readString(R.string.pref_view_24_key,
                        "CURSOR_TO_LEFT");
            case 25:
                return readString(R.string.pref_view_25_key,
                        "CURSOR_TO_RIGHT");
            case 26:
                return readString(R.string.pref_view_26_key,
                        "CURSOR_UP");
            case 27:
                return readString(R.string.pref_view_27_key,
                        "CURSOR_DOWN");
            case 28:
                return readString(R.string.pref_view_28_key,
                        "FORWARD_DELETE");
            case 29:
                return readString(R.string.pref_view_29_key,
                        "EXPAND");

            // The empty string stands for "no button", so callers must not assume a non-empty
            // result.
            default:
                return "";
        }
    }

    /**
     * Gives the slot number as decimal text, or "" when the name is unknown. For example, "EXPAND"
     * on a fresh install gives "29", while "FOO" gives "".
     */
    String getPositionCode(String positionName) {
        int position = getInt(positionName);

        // getInt's 0 result means "no slot", so it is turned into the empty string rather than
        // "0".
        if (position != 0) {
            try {
                return String.valueOf(position);
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    // Moves the view to the new position and the view found there to the old one
    void assignPosition(String buttonToAssign, int newPositionTo) {

        // Both lookups must run before any write. If slot newPositionTo were written first,
        // getPositionName would return buttonToAssign itself and the displaced button would be
        // lost.
        final int newPositionFrom = getInt(buttonToAssign);

        // Example: on the default layout, assignPosition("EXPAND", 1) reads newPositionFrom = 29
        // and buttonToSwitch = "CHECK_BOX".
        final String buttonToSwitch = getPositionName(newPositionTo);

        // Writes both tables for the moved button. In the example, slot 1 now names EXPAND and
        // EXPAND's slot becomes 1.
        setViewInPosition(buttonToAssign, newPositionTo);
        setPositionInView(newPositionTo, buttonToAssign);

        // Then the displaced button takes the freed slot: slot 29 names CHECK_BOX and CHECK_BOX's
        // slot becomes 29. If the button was already at newPositionTo, from equals to and both
        // names match, so these writes change nothing. For an unknown name, newPositionFrom is 0
        // and setViewInPosition skips that slot, but the displaced button's slot number is stored
        // as 0.
        setViewInPosition(buttonToSwitch, newPositionFrom);
        setPositionInView(newPositionFrom, buttonToSwitch);
    }

    /**
     * Visibility of the ARROBA button, independent of its slot (12 by default).
     */
    void setViewArroba(boolean isArroba) {
        writeBoolean(R.string.is_view_arroba_key, isArroba);
    }

    /**
     * Hidden until set, which matches the false value setDefaultViews writes.
     */
    boolean isViewArroba() {
        return readBoolean(R.string.is_view_arroba_key,
                false);
    }

    /**
     * Flag for the CAPITALIZE button at default slot 22.
     */
    void setViewCapitalize(boolean isCapitalize) {
        writeBoolean(R.string.is_view_capitalize_key, isCapitalize);
    }

    boolean isViewCapitalize() {
        return readBoolean(R.string.is_view_capitalize_key,
                true);
    }

    /**
     * The check-box flag uses a key named for making a new line; its getter and setDefaultViews
     * both treat false as the default.
     */
    void setViewCheckBoxNewLine(boolean isCheckBox) {
        writeBoolean(R.string.is_view_check_box_make_new_line_key,
                isCheckBox);
    }

    boolean isViewCheckBoxNewLine() {
        return readBoolean(R.string.is_view_check_box_make_new_line_key,
                false);
    }

    /**
     * COMA's visibility; its slot is handled separately through getInt and assignPosition.
     */
    void setViewComa(boolean isComa) {
        writeBoolean(R.string.is_view_coma_key, isComa);
    }

    boolean isViewComa() {
        return readBoolean(R.string.is_view_coma_key,
                true);
    }

    /**
     * The four cursor-direction flags all default to true and are all set to true by
     * setDefaultViews.
     */
    void setViewCursorDown(boolean isCursorDown) {
        writeBoolean(R.string.is_view_cursor_down_key, isCursorDown);
    }

    boolean isViewCursorDown() {
        return readBoolean(R.string.is_view_cursor_down_key,
                true);
    }

    void setViewCursorToLeft(boolean isCursorToLeft) {
        writeBoolean(R.string.is_view_cursor_to_left_key, isCursorToLeft);
    }

    boolean isViewCursorToLeft() {
        return readBoolean(R.string.is_view_cursor_to_left_key,
                true);
    }

    void setViewCursorToRight(boolean isCursorToRight) {
        writeBoolean(R.string.is_view_cursor_to_right_key, isCursorToRight);
    }

    boolean isViewCursorToRight() {
        return readBoolean(R.string.is_view_cursor_to_right_key,
                true);
    }

    void setViewCursorUp(boolean isCursorUp) {
        writeBoolean(R.string.is_view_cursor_up_key, isCursorUp);
    }

    boolean isViewCursorUp() {
        return readBoolean(R.string.is_view_cursor_up_key,
                true);
    }

    /**
     * Flag for the single-letter delete button, shown by default.
     */
    void setViewDeleteLastLetter(boolean isDeleteLastLetter) {
        writeBoolean(R.string.is_view_delete_last_letter_key,
                isDeleteLastLetter);
    }

    boolean isViewDeleteLastLetter() {
        return readBoolean(R.string.is_view_delete_last_letter_key,
                true);
    }

    /**
     * Flag for the delete-to-last-whitespace button; it shares no key with that button's slot
     * entry.
     */
    void setViewDeleteUntilLastWhiteSpace(
            boolean isDeleUntilLastWhiteSpace) {
        writeBoolean(R.string.is_view_delete_until_last_white_space_key,
                isDeleUntilLastWhiteSpace);
    }

    boolean isViewDeleteUntilLastWhiteSpace() {
        return readBoolean(
                R.string.is_view_delete_until_last_white_space_key,
                true);
    }

    /**
     * The DOLAR flag defaults to false.
     */
    void setViewDolar(boolean isDolar) {
        writeBoolean(R.string.is_view_dolar_key, isDolar);
    }

    boolean isViewDolar() {
        return readBoolean(R.string.is_view_dolar_key,
                false);
    }

    void setViewDosPuntos(boolean isDosPuntos) {
        writeBoolean(R.string.is_view_dos_puntos_key, isDosPuntos);
    }

    boolean isViewDosPuntos() {
        return readBoolean(R.string.is_view_dos_puntos_key,
                false);
    }

    /**
     * The closing exclamation is shown by default, while the opening one below is hidden.
     */
    void setViewExclamacion(boolean isExclamacion) {
        writeBoolean(R.string.is_view_exclamacion_key, isExclamacion);
    }

    boolean isViewExclamacion() {
        return readBoolean(R.string.is_view_exclamacion_key,
                true);
    }

    void setViewExclamacionInicio(boolean isExclamacionInicio) {
        writeBoolean(R.string.is_view_exclamacion_inicio_key,
                isExclamacionInicio);
    }

    boolean isViewExclamacionInicio() {
        return readBoolean(R.string.is_view_exclamacion_inicio_key,
                false);
    }

    /**
     * The FORWARD_DELETE flag defaults to false, matching setDefaultViews.
     */
    void setViewForwardDelete(boolean isForwardDelete) {
        writeBoolean(R.string.is_view_forward_delete_key, isForwardDelete);
    }

    boolean isViewForwardDelete() {
        return readBoolean(R.string.is_view_forward_delete_key,
                false);
    }

    void setViewGuion(boolean isGuion) {
        writeBoolean(R.string.is_view_guion_key, isGuion);
    }

    boolean isViewGuion() {
        return readBoolean(R.string.is_view_guion_key,
                false);
    }

    /**
     * The insert flag has no matching entry in the slot tables, and setDefaultViews does not touch
     * it.
     */
    void setViewInsert(boolean isInsert) {
        writeBoolean(R.string.is_view_insert_key, isInsert);
    }

    /**
     * Defaults to true, so it stays shown unless explicitly turned off.
     */
    boolean isViewInsert() {
        return readBoolean(R.string.is_view_insert_key,
                true);
    }

    void setViewInterrogacion(boolean isInterrogacion) {
        writeBoolean(R.string.is_view_interrogacion_key, isInterrogacion);
    }

    boolean isViewInterrogacion() {
        return readBoolean(R.string.is_view_interrogacion_key,
                true);
    }

    /**
     * Like the opening exclamation, the opening question mark defaults to hidden.
     */
    void setViewInterrogacionInicio(boolean isInterrogacioInicio) {
        writeBoolean(R.string.is_view_interrogacion_inicio_key,
                isInterrogacioInicio);
    }

    boolean isViewInterrogacionInicio() {
        return readBoolean(R.string.is_view_interrogacion_inicio_key,
                false);
    }

    /**
     * The LOWERCASE, UPPERCASE and CAPITALIZE flags all default to true.
     */
    void setViewLowercase(boolean isLowercase) {
        writeBoolean(R.string.is_view_lowercase_key, isLowercase);
    }

    boolean isViewLowercase() {
        return readBoolean(R.string.is_view_lowercase_key,
                true);
    }

    /**
     * The parenthesis flags default to false; their slots are 16 and 17 by default.
     */
    void setViewParentesisAbrir(boolean isParentesisAbrir) {
        writeBoolean(R.string.is_view_parentesis_abrir_key,
                isParentesisAbrir);
    }

    boolean isViewParentesisAbrir() {
        return readBoolean(R.string.is_view_parentesis_abrir_key,
                false);
    }

    void setViewParentesisCerrar(boolean isParentesisCerrar) {
        writeBoolean(R.string.is_view_parentesis_cerrar_key,
                isParentesisCerrar);
    }

    boolean isViewParentesisCerrar() {
        return readBoolean(R.string.is_view_parentesis_cerrar_key,
                false);
    }

    /**
     * The PORCENTAJE flag defaults to false.
     */
    void setViewPorcentaje(boolean isPorcentaje) {
        writeBoolean(R.string.is_view_porcentaje_key, isPorcentaje);
    }

    boolean isViewPorcentaje() {
        return readBoolean(R.string.is_view_porcentaje_key,
                false);
    }

    /**
     * PUNTO is shown by default; its slot is 2.
     */
    void setViewPunto(boolean isPunto) {
        writeBoolean(R.string.is_view_punto_key, isPunto);
    }

    boolean isViewPunto() {
        return readBoolean(R.string.is_view_punto_key,
                true);
    }

    /**
     * The semicolon button is hidden by default, though it still holds slot 4 in the layout.
     */
    void setViewPuntoYComa(boolean isPuntoYComa) {
        writeBoolean(R.string.is_view_punto_y_coma_key, isPuntoYComa);
    }

    boolean isViewPuntoYComa() {
        return readBoolean(R.string.is_view_punto_y_coma_key,
                false);
    }

    /**
     * Flag for the RESULTS button at default slot 23.
     */
    void setViewResults(boolean isResults) {
        writeBoolean(R.string.is_view_results_key, isResults);
    }

    /**
     * Defaults to true, matching the value setDefaultViews writes.
     */
    boolean isViewResults() {
        return readBoolean(R.string.is_view_results_key,
                true);
    }

    /**
     * Name-to-slot writer, the inverse of getInt; each case must use the same key id as the
     * matching getInt case or the swap would write where nothing reads.
     */
    private void setPositionInView(int position, String nameView) {

        // Logs before the null check, so a null name still shows up in the debug output.
        UiUtils.logDebug(tag, "setPositionInView: " + nameView + ", " +
                position);

        // The null guard prevents the NullPointerException a String switch would throw.
        if (nameView == null)
            return;

        // Only the 29 names known to getInt are written; an empty name from getPositionName falls
        // through with no effect.
        switch (nameView) {

            case "CHECK_BOX":
                writeInt(R.string.checkbox_pos_key, position);
                break;
            case "COMA":
                writeInt(R.string.coma_pos_key, position);
                break;
            case "PUNTO":
                writeInt(R.string.punto_pos_key, position);
                break;
            case "PUNTOCOMA":
                writeInt(R.string.punto_coma_pos_key, position);
                break;
            case "DOSPUNTOS":
                writeInt(R.string.dos_puntos_pos_key, position);
                break;
            case "EXCLAMACION":
                writeInt(R.string.exclamacion_pos_key, position);
                break;
            case "INTERROGACION":
                writeInt(R.string.interrogacion_pos_key, position);
                break;
            case "START_NEW_LINE":
                writeInt(R.string.start_new_line_pos_key, position);
                break;
            case "WHITESPACE":
                writeInt(R.string.whitespace_pos_key, position);
                break;
            case "DELETE_LAST_LETTER":
                writeInt(R.string.delete_last_letter_pos_key, position);
                break;
            case "DELETE_UNTIL_LAST_WHITESPACE":
                writeInt(
                        R.string.delete_until_last_white_space_pos_key,
                        position);
                break;

            case "ARROBA":
                writeInt(R.string.arroba_pos_key, position);
                break;
            case "GUION":
                writeInt(R.string.guion_pos_key, position);
                break;
            case "DOLAR":
                writeInt(R.string.dolar_pos_key, position);
                break;
            case "PORCENTAJE":
                writeInt(R.string.porcentaje_pos_key, position);
                break;
            case "PARENTESIS_ABRIR":
                writeInt(R.string.parentesis_abrir_pos_key, position);
                break;
            case "PARENTESIS_CERRAR":
                writeInt(R.string.parentesis_cerrar_pos_key, position);
                break;
            case "EXCLAMACION_INICIO":
                writeInt(R.string.exclamacion_inicio_pos_key, position);
                break;
            case "INTERROGACION_INICIO":
                writeInt(R.string.interrogacion_inicio_pos_key, position);
                break;
            case "LOWERCASE":
                writeInt(R.string.lowercase_pos_key, position);
                break;
            case "UPPERCASE":
                writeInt(R.string.uppercase_pos_key, position);
                break;
            case "CAPITALIZE":
                writeInt(R.string.capitalize_pos_key, position);
                break;
            case "RESULTS":
                writeInt(R.string.results_pos_key, position);
                break;

            case "CURSOR_TO_LEFT":
                writeInt(R.string.cursor_to_left_key, position);
                break;
            case "CURSOR_TO_RIGHT":
                writeInt(R.string.cursor_to_right_key, position);
                break;
            case "CURSOR_UP":
                writeInt(R.string.cursor_up_key, position);
                break;
            case "CURSOR_DOWN":
                writeInt(R.string.cursor_down_key, position);
                break;
            case "FORWARD_DELETE":
                writeInt(R.string.forward_delete_key, position);
                break;
            case "EXPAND":
                writeInt(R.string.expand_key, position);
                break;

            // Unknown names are ignored, so no stray key is created.
            default:
                break;
        }
    }

    /**
     * Slot-to-name writer, the inverse of getPositionName. nameView is not checked for null;
     * SharedPreferences treats putString with a null value as removing the key, after which
     * getPositionName returns that slot's default name.
     */
    private void setViewInPosition(String nameView, int position) {

        // Logged even when the position is out of range and nothing is written.
        UiUtils.logDebug(tag, "setViewInPosition: " + nameView + ", " +
                position);

        // Only slots 1 to 29 have keys; this is why assignPosition's write for an unknown button's
        // slot 0 has no effect.
        switch (position) {

            case 1:
                writeString(R.string.pref_view_01_key, nameView);
                break;
            case 2:
                writeString(R.string.pref_view_02_key, nameView);
                break;
            case 3:
                writeString(R.string.pref_view_03_key, nameView);
                break;
            case 4:
                writeString(R.string.pref_view_04_key, nameView);
                break;
            case 5:
                writeString(R.string.pref_view_05_key, nameView);
                break;
            case 6:
                writeString(R.string.pref_view_06_key, nameView);
                break;
            case 7:
                writeString(R.string.pref_view_07_key, nameView);
                break;
            case 8:
                writeString(R.string.pref_view_08_key, nameView);
                break;
            case 9:
                writeString(R.string.pref_view_09_key, nameView);
                break;
            case 10:
                writeString(R.string.pref_view_10_key, nameView);
                break;
            case 11:
                writeString(R.string.pref_view_11_key, nameView);
                break;
            case 12:
                writeString(R.string.pref_view_12_key, nameView);
                break;
            case 13:
                writeString(R.string.pref_view_13_key, nameView);
                break;
            case 14:
                writeString(R.string.pref_view_14_key, nameView);
                break;
            case 15:
                writeString(R.string.pref_view_15_key, nameView);
                break;
            case 16:
                writeString(R.string.pref_view_16_key, nameView);
                break;
            case 17:
                writeString(R.string.pref_view_17_key, nameView);
                break;
            case 18:
                writeString(R.string.pref_view_18_key, nameView);
                break;
            case 19:
                writeString(R.string.pref_view_19_key, nameView);
                break;
            case 20:
                writeString(R.string.pref_view_20_key, nameView);
                break;
            case 21:
                writeString(R.string.pref_view_21_key, nameView);
                break;
            case 22:
                writeString(R.string.pref_view_22_key, nameView);
                break;
            case 23:
                writeString(R.string.pref_view_23_key, nameView);
                break;

            case 24:
                writeString(R.string.pref_view_24_key, nameView);
                break;
            case 25:
                writeString(R.string.pref_view_25_key, nameView);
                break;
            case 26:
                writeString(R.string.pref_view_26_key, nameView);
                break;
            case 27:
                writeString(R.string.pref_view_27_key, nameView);
                break;
            case 28:
                writeString(R.string.pref_view_28_key, nameView);
                break;
            case 29:
                writeString(R.string.pref_view_29_key, nameView);
                break;

            // Out-of-range positions, including 0, write nothing.
            default:
                break;
        }
    }
}
