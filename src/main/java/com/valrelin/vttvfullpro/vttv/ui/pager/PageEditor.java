/*
 * Specialises EditTextHelper to follow whichever page EditText the pager controller hands it.
 * initEditText switches the target, saves the latest non-null key listener it sees, and reapplies
 * the long-click, soft-input and key-listener settings. showPage also styles the view from
 * AppPreferences and sets its text. Editability is toggled by installing the saved key listener or
 * null. A long-click hides the keyboard and reports the visible EditText's selection start back
 * through the listener.
 */
package com.valrelin.vttvfullpro.vttv.ui.pager;

import android.app.Activity;
import android.os.Build;
import android.text.method.KeyListener;
import android.widget.EditText;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.editor.EditTextHelper;

class PageEditor extends EditTextHelper {

    /**
     * Resolved once at construction: the grey 100 colour is used for a dark theme, black
     * otherwise.
     */
    private final int darkTextColor;
    private final int lightTextColor;

    /**
     * Passes null as the third EditTextHelper argument; the target EditText arrives later through
     * initEditText or showPage.
     */
    PageEditor(Activity activity, AppPreferences settings,
               EditTextListener listener) {
        super(activity, settings, null, listener);
        darkTextColor = UiUtils.getGrey100Color(this.activity);
        lightTextColor = UiUtils.getBlackColor(this.activity);
    }

    /**
     * Stores both flags in the inherited fields before applying them, so later initEditText calls
     * reuse them for the next page.
     */
    private void applyStyle(EditText editText, boolean playOnLongClick, boolean openKeyboard) {
        this.longClickEnabled = playOnLongClick;
        this.keyboardOnFocus = openKeyboard;
        setLongClickListener(editText, longClickEnabled);
        setShowSoftInput(editText, keyboardOnFocus);
        updateKeyListener(editText);
    }

    /**
     * With long-click enabled, the saved key listener is restored and the view accepts typing;
     * otherwise null is set, which makes the view non-editable.
     */
    private void updateKeyListener(EditText editText) {
        UiUtils.logDebug(logTag, "allowUseETOrNot playOnLongClick " + longClickEnabled);

        KeyListener keyListenerToSet = null;
        if (longClickEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                keyListenerToSet = keyListener;
            } else {
                keyListenerToSet = keyListener;
            }
        } else {
            keyListenerToSet = null;
        }
        editText.setKeyListener(keyListenerToSet);
    }

    private void applyBackground(EditText editText, boolean isDark) {
        int shadowColor;
        if (isDark) {
            editText.setBackgroundResource(R.drawable.bg_edittext_dark);
            shadowColor = darkTextColor;
        } else {
            editText.setBackgroundResource(R.drawable.bg_edittext_light);
            shadowColor = lightTextColor;
        }
        editText.setTextColor(shadowColor);
    }

    /**
     * Skipped entirely without preferences. Line spacing is a two-element array: index 0 is the
     * extra spacing and index 1 the multiplier, matching TextView.setLineSpacing(add, mult).
     */
    private void applyTextMetrics(EditText editText) {
        if (settings != null) {
            applyBackground(editText, settings.isThemeDark());
            editText.setTextSize(settings.getTextBoxTextSize());
            float[] textSpacing = settings.getTextBoxLineSpacing();
            editText.setLineSpacing(textSpacing[0], textSpacing[1]);
        }
    }

    /**
     * Asks the listener for the visible page's EditText, which may differ from the inherited
     * editText target.
     */
    private EditText findEditText() {
        return listener != null ? listener.getEditText() : null;
    }

    /**
     * Switches the target to this view first, then styles it and writes the text; a null view is
     * ignored.
     */
    void showPage(EditText editText, String text) {
        if (editText != null) {
            initEditText(editText);
            applyTextMetrics(editText);
            setText(text);
        }
    }

    /**
     * After the base call, the key listener is reapplied to the EditText the listener reports as
     * visible, not necessarily the stored target; nothing happens if none is found.
     */
    @Override
    public void setLongClickAndKeyboard(boolean longClickEnabled,
                                        boolean keyboardOnFocus) {
        super.setLongClickAndKeyboard(longClickEnabled, keyboardOnFocus);
        EditText editText = findEditText();
        if (editText != null) {
            updateKeyListener(editText);
        }
    }

    /**
     * A null view is ignored and the previous target kept. A view whose key listener is null does
     * not overwrite the saved listener, so editability can be restored later.
     */
    void initEditText(EditText editTextTemp) {
        UiUtils.logDebug(logTag, "initEditText");
        if (editTextTemp != null) {
            this.editText = editTextTemp;
            if (editText != null && editText.getKeyListener() != null) {
                keyListener = editText.getKeyListener();
            }
            applyStyle(editText, longClickEnabled, keyboardOnFocus);
        }
    }

    @Override
    protected void handleLongClick() {
        UiUtils.hideKeyboard(activity);
        EditText editText = findEditText();
        int marginVertical = editText != null ? editText.getSelectionStart() : 0;
        if (listener != null) {
            listener.onSelectionChanged(marginVertical);
        }
    }
}
