/*
 * Wraps one EditText so callers can write and read its text, move the caret, replace the
 * selection, attach or remove foreground-color spans, and turn typing, the keyboard on focus and a
 * long-click handler on or off. Calls that may arrive off the main thread are posted through
 * activity.runOnUiThread or editText.post. Each posted task checks editText again, because release
 * clears the shared fields. The key listener read at construction is the one setEditAllowed
 * restores. A long press hides the keyboard and passes the caret position to
 * EditTextListener.onSelectionChanged.
 */
package com.valrelin.vttvfullpro.vttv.ui.editor;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.preferences.AppPreferences;
import app.preferences.UiUtils;

public class EditTextHelper {

    protected final String logTag = getClass().getSimpleName();
    protected EditText editText;
    /**
     * Key listener the view had when this helper was built; setEditAllowed puts it back to allow
     * typing again after it was set to null.
     */
    protected KeyListener keyListener;
    /**
     * Last values applied by setLongClickAndKeyboard.
     */
    protected boolean keyboardOnFocus;
    protected boolean longClickEnabled;
    protected EditTextListener listener;
    protected AppPreferences settings;
    protected Activity activity;

    protected EditTextHelper(Activity activity, AppPreferences settings, EditText editText,
                             EditTextListener listener) {
        this.activity = activity;
        this.settings = settings;
        this.editText = editText;
        this.listener = listener;

        // The listener is captured only when a view is given; with a null EditText, keyListener
        // stays null and the view methods below do nothing.
        if (this.editText != null) {
            keyListener = this.editText.getKeyListener();
        }
    }

    public void setText(String text) {
        try {
            if (editText != null) {
                editText.setText(text, TextView.BufferType.SPANNABLE);
            }
        } catch (Throwable e) {
            // Any failure, errors included, is reported to the user as a toast instead of being
            // thrown.
            UiUtils.showToastOnUiThread(activity, "Opps! Error set text on screen");
        }
    }

    /**
     * Same steps as setText; the presenter uses this one to write, clear and restore the whole
     * text.
     */
    void setTextSafely(String text) {
        try {
            if (editText != null) {
                editText.setText(text, TextView.BufferType.SPANNABLE);
            }
        } catch (Throwable e) {
            UiUtils.showToastOnUiThread(activity, "Opps! Error set text on screen");
        }
    }

    // UTILS

    void appendText(String text) {
        if (editText != null) {
            editText.append(text);
        }
    }

    void insertText(String text) {
        Editable editable = getEditable();
        if (editable != null) {
            try {
                // Inserts at the caret without replacing a selection; an out-of-range start makes
                // insert throw, which is printed, and the text stays unchanged.
                editable.insert(getSelectionStart(), text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the view's live buffer, so edits made through it show on screen; null after release
     * or when reading fails.
     */
    Editable getEditable() {
        if (editText != null) {
            try {
                return editText.getText();
            } catch (Throwable e) {
                UiUtils.logError(logTag, "ko " + e);
            }
        }
        return null;
    }

    /**
     * Never returns null: gives "" after release or when reading the text fails.
     */
    public String getText() {
        Editable editable = getEditable();
        if (editable != null) {
            try {
                return editable.toString();
            } catch (Throwable e) {
                UiUtils.logError(logTag, "ko " + e);
            }
        }

        return "";
    }

    /**
     * Drops the references so the activity is no longer held; afterwards the null-checked methods
     * do nothing and the UI-thread methods return before posting.
     */
    public void release() {
        listener = null;
        editText = null;
        settings = null;
        activity = null;
    }

    void setHintRes(int id) {
        if (editText != null) {
            try {
                editText.setHint(id);
            } catch (Exception e) {
                UiUtils.logError(logTag, "ko " + e);
            }
        }
    }

    // FOCUS
    void requestFocusOnUi() {
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // editText is checked again here because release may clear it between posting and
                // running.
                if (editText != null) {
                    try {
                        editText.requestFocus();
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            }
        });
    }

    void clearFocusOnUi() {
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    try {
                        editText.clearFocus();
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            }
        });
    }

    /**
     * Works on any EditText: makes it focusable, focuses it, shows the caret and puts it after the
     * last character, e.g. text "abc" gets selection 3.
     */
    public static void focusEditText(EditText editText) {
        if (editText == null) return;
        try {
            editText.setFocusable(true);
            editText.requestFocus();
            editText.setCursorVisible(true);
            // mandar el cursor al final (otorgo el foco en esta función)
            editText.setSelection(editText.getText().length());
        } catch (Exception e) {
            UiUtils.logError(TAG, "ko " + e);
        }
    }

    // CURSOR

    void setSelectionRange(final int start, final int end) {
        // A negative start or non-positive end leaves the caret alone. Only a single caret point
        // is set: end when the range covers at most one character, else start; e.g. (9, 10) puts
        // it at 10 and (3, 10) at 3.
        if (start < 0 || end <= 0)
            return;

        if (editText != null) {
            // post queues the change on the view's own handler behind messages already queued
            // there.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (start >= end - 1) {
                            editText.setSelection(end);
                        } else {
                            editText.setSelection(start);
                        }
                        editText.setCursorVisible(true);
                        editText.requestFocus();

                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            });
        }
    }

    void setCursorVisible(boolean value) {
        if (editText != null) {
            editText.setCursorVisible(value);
        }
    }

    void setCursorPosition(final int position) {
        if (position < 0)
            return;

        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    try {
                        editText.setSelection(position);
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            }
        });
    }

    /**
     * Like setCursorPosition but also requests focus; moveCursorToEnd uses it for its final step.
     */
    private void setSelectionOnUi(final int position) {
        if (position < 0)
            return;

        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    try {
                        editText.setSelection(position);
                        editText.requestFocus();
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            }
        });
    }

    int getSelectionStart() {
        if (editText != null) {
            // Can be -1 when the text has no selection; 0 is returned after release.
            return editText.getSelectionStart();
        }
        return 0;
    }

    int getSelectionEnd() {
        if (editText != null) {
            return editText.getSelectionEnd();
        }
        return 0;
    }

    void replaceSelection(String textStyle) {
        if (editText != null && textStyle != null) {

            // Clamping to 0 and ordering the ends makes a missing or backward selection usable:
            // start 8, end 3 replaces characters 3 to 7, and no selection (-1, -1) inserts at 0.
            int selectionStart = Math.max(editText.getSelectionStart(), 0);
            int selectionEnd = Math.max(editText.getSelectionEnd(), 0);
            int start = Math.min(selectionStart, selectionEnd);
            int end = Math.max(selectionStart, selectionEnd);
            int length = textStyle.length();

            Editable editable = getEditable();
            if (editable != null) {
                try {
                    editable.replace(start, end, textStyle, 0, length);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // SPAN
    public void setSpanAndSelect(final ForegroundColorSpan span, final int[] range) {

        // Span and caret work run in one UI-thread task, so the caret lands at range[1], the
        // span's end, after the span is attached.
        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                applySpan(span, range);

                if (editText != null) {
                    try {
                        editText.requestFocus();
                        editText.setCursorVisible(true);
                        editText.setSelection(range[1]);
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            }
        });

    }

    public void setSpanOnUi(final ForegroundColorSpan span, final int[] range) {
        UiUtils.logDebug(logTag, "setSpan " + range[0] + ", " + range[1]);

        if (activity == null)
            return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applySpan(span, range);
            }
        });
    }

    /**
     * range holds start and end indices into the current text; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * typed at either edge out of the color; out-of-range indices throw and are only logged.
     */
    private void applySpan(ForegroundColorSpan span, int[] range) {
        UiUtils.logDebug(logTag, "setSpanInET");

        if (editText != null && span != null) {
            try {
                editText.getText().setSpan(span, range[0], range[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                UiUtils.logError(logTag, "ko SPAN " + e);
            }
        }
    }

    public void removeSpanOnUi(final ForegroundColorSpan span) {

        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (editText != null && span != null) {
                    try {
                        // Takes the same span object that was passed to setSpanOnUi or
                        // setSpanAndSelect; a span that was never attached leaves the text as it
                        // is.
                        editText.getText().removeSpan(span);
                    } catch (Exception e) {
                        UiUtils.logError(logTag, "ko " + e);
                    }
                }
            }
        });
    }

    void setEditAllowed(boolean value) {
        UiUtils.logDebug(logTag, "allowUseEditText " + value);
        if (editText != null) {
            // A null key listener stops key and keyboard input from editing the text; true
            // restores the listener saved at construction.
            editText.setKeyListener((value) ? keyListener : null);
        }
    }

    protected void setShowSoftInput(EditText editText, boolean value) {
        // setShowSoftInputOnFocus exists only from API 21, so on older devices the keyboard
        // setting has no effect.
        if (editText != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(value);
        }
    }

    protected void setLongClickListener(EditText editText, boolean value) {
        if (editText != null) {
            // Returning true consumes the long press, so the view's default long-press handling
            // does not run; false removes the handler.
            editText.setOnLongClickListener(value ? new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    handleLongClick();
                    return true;
                }
            } : null);
        }
    }

    void setTextSize(float textSize) {
        if (editText != null) {
            editText.setTextSize(textSize);
        }
    }

    void setLineSpacing(float[] lineSpacing) {
        try {
            if (editText != null) {
                // Expects {extra spacing, multiplier} in the order TextView.setLineSpacing takes
                // them; a shorter array throws and is only logged.
                editText.setLineSpacing(lineSpacing[0], lineSpacing[1]);
            }
        } catch (Exception e) {
            UiUtils.logError(logTag, "ko " + e);
        }
    }

    public void setLongClickAndKeyboard(boolean longClickListener, boolean keyboard) {
        UiUtils.logDebug(logTag, "PADRE setOnLongClickAndOpenKeyboard " + longClickListener + ", " + keyboard);

        longClickEnabled = longClickListener;
        setLongClickListener(editText, longClickEnabled);

        keyboardOnFocus = keyboard;
        setShowSoftInput(editText, keyboardOnFocus);
    }

    /**
     * Hides the keyboard first, then reports the caret start, or 0 after release, to the listener.
     */
    protected void handleLongClick() {
        UiUtils.hideKeyboard(activity);

        int selectionStart = 0;
        if (editText != null) {
            selectionStart = editText.getSelectionStart();
        }

        if (listener != null) {
            listener.onSelectionChanged(selectionStart);
        }
    }

    /**
     * Receives the caret start from handleLongClick.
     */
    public interface EditTextListener {
        void onSelectionChanged(int selectionStart);

        EditText getEditText();
    }

    /**
     * Two caret moves are posted in order: first to length - 1 when that is above 0, then to
     * length with focus. For example, "hello" goes to 4 and ends at 5, "a" goes straight to 1, and
     * "" goes to 0.
     */
    void moveCursorToEnd() {
        String text = getText();
        if (text != null) {
            int length = text.length();
            if (length - 1 > 0)
                setCursorPosition(length - 1);

            setSelectionOnUi(length);
        }
    }

    private final static String TAG = "b";
}
