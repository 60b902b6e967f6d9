/*
 * Sits between the editor screen, reached through ViewCallback, and an EditTextHelper. Most calls
 * are forwarded to the helper behind null checks, so they do nothing once release has run. Text
 * size, line spacing, the delete-all alert and each button's visibility are read from
 * AppPreferences, and the hide methods write those button flags back. It also copies to and pastes
 * from the system clipboard, and it saves text to preferences before clearing so loadSavedText can
 * bring it back. Results are reported through the callback's messages or a toast. The constructor
 * only reads size and spacing, so applyTextSettings is what first applies them to the view.
 */
package com.valrelin.vttvfullpro.vttv.ui.editor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;

class TextEditorPresenter {

    private final String logTag = TextEditorPresenter.class.getSimpleName();
    private AppPreferences settings;
    private EditTextHelper editor;
    private ViewCallback callback;
    /**
     * Source of the clipboard label and the copy-failure message used by copyText.
     */
    private MessageProvider textData;
    private Activity activity;
    /**
     * Defaults kept only when no settings are given; otherwise the constructor replaces them with
     * the stored values.
     */
    private float textSize = 16f;
    /**
     * Index 0 is the extra spacing and index 1 the multiplier, passed on through
     * EditTextHelper.setLineSpacing.
     */
    private float[] lineSpacing = {0f, 1.1f};

    TextEditorPresenter(Activity activity, AppPreferences settings, MessageProvider textData,
                        EditTextHelper editor, ViewCallback callback) {
        this.activity = activity;
        this.settings = settings;
        this.editor = editor;
        this.textData = textData;
        this.callback = callback;

        if (this.settings != null) {
            textSize = this.settings.getTextBoxTextSize();
            lineSpacing = this.settings.getTextBoxLineSpacing();
        }
    }

    // CONTROL DE PREFERENCES
    void applyPreferences(Resources resources) {
        if (settings == null) return;
        // Compares the cached values with those stored now and pushes only the changed ones to the
        // editor, so an unchanged preference causes no relayout.
        float textSizePreference = settings.getTextBoxTextSize();
        float[] lineSpacingPreference = settings.getTextBoxLineSpacing();

        // VOY CONCATENANDO STRINGS
        // PARA AVISAR CON UN SOLO TOAST DE TODOS LOS PREFERENCES MODIFICADOS
        String preferencesStrings = "";

        if (textSize != textSizePreference) {
            textSize = textSizePreference;
            setTextSize(textSize);
            preferencesStrings += "\n"
                    + resources.getString(R.string.text_box_text_size_title);
        }

        // Line spacing counts as changed only when its first element differs; the whole stored
        // array then replaces the cached one.
        if (lineSpacing[0] != lineSpacingPreference[0]) {
            lineSpacing = lineSpacingPreference;
            setLineSpacing(lineSpacing);
            preferencesStrings += "\n"
                    + resources.getString(R.string.text_box_line_spacing_title);
        }

        // One toast lists every change; with both changed, the modifying_preference_ text is
        // followed by a newline and the size title, then a newline and the spacing title.
        if (preferencesStrings != null && preferencesStrings.length() > 0) {
            String message = resources.getString(R.string.modifying_preference_)
                    + preferencesStrings;
            UiUtils.showToastOnUiThread(activity, message);
        }
    }

    void setTextFromEditor(String text) {
        if (editor != null) {
            editor.setTextSafely(text);
        }
    }

    /**
     * Appends to the end of the current text instead of replacing it.
     */
    void setTextForEditor(String text) {
        if (editor != null) {
            editor.appendText(text);
        }
    }

    void setText(String text) {
        if (editor != null) {
            editor.setText(text);
        }
    }

    String getText() {
        if (editor != null) {
            return editor.getText();
        }
        return "";
    }

    Editable getEditable() {
        if (editor != null) {
            return editor.getEditable();
        }
        return null;
    }

    void insertText(String text) {
        if (editor != null) {
            editor.insertText(text);
        }
    }

    /**
     * Replaces the selection, or inserts at the caret when nothing is selected; see
     * EditTextHelper.replaceSelection.
     */
    void replaceSelection(String text) {
        if (editor != null) {
            editor.replaceSelection(text);
        }
    }

    int getSelectionStart() {
        if (editor != null) {
            return editor.getSelectionStart();
        }
        return 0;
    }

    int getSelectionEnd() {
        if (editor != null) {
            return editor.getSelectionEnd();
        }
        return 0;
    }

    /**
     * Places a single caret, not a range; EditTextHelper.setSelectionRange chooses which end.
     */
    void selectRange(int start, int end) {
        if (editor != null) {
            editor.setSelectionRange(start, end);
        }
    }

    void setSpanAndSelect(ForegroundColorSpan span, int[] range) {
        if (editor != null) {
            editor.setSpanAndSelect(span, range);
        }
    }

    void setSpan(ForegroundColorSpan span, int[] range) {
        if (editor != null) {
            editor.setSpanOnUi(span, range);
        }
    }

    void removeSpan(ForegroundColorSpan span) {
        if (editor != null) {
            editor.removeSpanOnUi(span);
        }
    }

    void clearFocus() {
        if (editor != null) {
            editor.clearFocusOnUi();
        }
    }

    void requestFocusOnEditor() {
        if (editor != null) {
            editor.requestFocusOnUi();
        }
    }

    void setCursorPosition(int position) {
        if (editor != null) {
            editor.setCursorPosition(position);
        }
    }


    void moveCursorToEnd() {
        if (editor != null) {
            editor.moveCursorToEnd();
        }
    }

    void setCursorVisible(boolean value) {
        if (editor != null) {
            editor.setCursorVisible(value);
        }
    }

    void setHintRes(int id) {
        if (editor != null) {
            editor.setHintRes(id);
        }
    }

    void setEditEnabled(boolean value) {
        if (editor != null) {
            editor.setEditAllowed(value);
        }
    }

    /**
     * applyPreferences pushes only differences from the cached values, so this call is what first
     * sends the constructor's values to the view.
     */
    void applyTextSettings() {
        setTextSize(textSize);
        setLineSpacing(lineSpacing);
    }


    void copyText(String textToCopy) {
        UiUtils.logDebug(logTag, "copyText " + textToCopy);

        // The clip label is empty when textData is absent.
        String labelSrc = "";
        String labelDst = "";
        if (textData != null) {
            labelSrc = textData.copiedFromMessage();
            labelDst = textData.errorCopiedMessage();
        }

        // Without an activity there is no clipboard service, so only the generic error message is
        // shown.
        if (activity == null) {
            if (callback != null) {
                callback.showMessageRes(R.string.error);
            }
            return;
        }

        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(labelSrc, textToCopy);

            if (clip != null && clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }

        } catch (Exception e) {
            // A failure while copying shows the errorCopiedMessage text; the copied message is
            // shown only when no exception occurred.
            UiUtils.logError(logTag, "ko " + e);
            if (callback != null) {
                callback.showMessage(labelDst);
            }
            return;
        }

        if (callback != null) {
            callback.showMessageRes(R.string.copied);
        }
    }

    /**
     * Reads the first clipboard item as plain text; if that throws, it reads it again through a
     * SpannableString copy. A null result from either attempt leads to the empty-paste message.
     */
    void pasteFromClipboard() {
        if (editor == null || settings == null) return;

        String textToPaste = null;
        try {
            textToPaste = readClipboardString();
        } catch (Exception e) {
            try {
                textToPaste = readClipboardSpannable();
            } catch (Exception e1) {
                UiUtils.logError(logTag, "ko " + e);
            }
        }

        pasteText(textToPaste);
    }

    private void pasteText(String text) {
        // Non-empty text replaces the current selection; null or "" shows the paste_text and empty
        // strings joined by a newline.
        if (text != null && text.length() > 0) {
            if (editor != null) {
                editor.replaceSelection(text);
            }
        } else if (activity != null) {
            String toastMessage = activity.getResources().getString(R.string.paste_text)
                    + "\n" + activity.getResources().getString(R.string.empty);
            if (callback != null) {
                callback.showMessage(toastMessage);
            }
        }
    }

    private String readClipboardString() {
        CharSequence text = readClipboard();
        if (text == null) {
            return null;
        }
        return text.toString();
    }

    private String readClipboardSpannable() {
        CharSequence text = readClipboard();
        if (text == null) return null;

        text = new SpannableString(text);
        return text + "";
    }

    /**
     * Only the first item of the primary clip is read. Each step returns null when the service,
     * clip, item or text is missing; an item without text, such as a URI, therefore counts as
     * empty.
     */
    private CharSequence readClipboard() {
        if (activity == null) return null;

        ClipboardManager clipboard = (ClipboardManager) activity.getApplicationContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null) return null;

        ClipData clipData = clipboard.getPrimaryClip();

        if (clipData == null) return null;

        ClipData.Item clipItem = clipData.getItemAt(0);

        if (clipItem == null) return null;

        CharSequence text = clipItem.getText();

        if (text == null) return null;

        return text;
    }

    /**
     * Empty text only shows a message. When the alert setting is on, clearing is left to the view
     * through confirmDeleteAll instead of being done here.
     */
    void deleteAllText() {
        if (editor == null) return;

        if (settings == null) return;

        String text = editor.getText();
        if (text != null && text.length() > 0) {
            if (settings.isAlertBeforeDeleteAll()) {
                if (callback != null) {
                    callback.confirmDeleteAll();
                }
            } else {
                saveAndClear();
            }

        } else if (callback != null) {
            callback.showMessageRes(R.string.text_box_is_empty);
        }
    }

    /**
     * Stores the current text before clearing so loadSavedText can restore it; with editor or
     * settings released, nothing is stored or cleared.
     */
    void saveAndClear() {
        if (editor != null && settings != null) {
            String text = editor.getText();
            settings.setLastTextDeleted(text);
            editor.setTextSafely("");
        }
    }

    /**
     * Restores the text stored by saveAndClear and replaces what the box holds now; stored text
     * that FileNames.isBlank rejects shows the empty message instead.
     */
    void loadSavedText() {
        if (settings == null) return;

        String textDeleted = settings.getLastTextDeleted();
        if (!FileNames.isBlank(textDeleted)) {
            if (editor != null) {
                editor.setTextSafely(textDeleted);
            }
        } else {
            if (callback != null) {
                callback.showMessageRes(R.string.empty);
            }
        }
    }

    /**
     * Each hide method turns off one stored flag and hides the button that showTextOptions
     * and loadTextOptions read from that same flag. Keep these pairs in step with those methods.
     */
    void hideCopyButton() {
        if (settings != null) {
            settings.setButtonCopyTextVisible(false);
        }
        if (callback != null) {
            callback.setCopyButtonVisible(false);
        }
    }

    void hideCursorToEndButton() {
        if (settings != null) {
            settings.setButtonCursorToEndVisible(false);
        }
        if (callback != null) {
            callback.setCursorToEndButtonVisible(false);
        }
    }

    void hideDeleteAllButton() {
        if (settings != null) {
            settings.setButtonDeleteAllTextVisible(false);
        }
        if (callback != null) {
            callback.setDeleteAllButtonVisible(false);
        }
    }

    void hideDeleteWordButton() {
        if (settings != null) {
            settings.setButtonDeleteWordVisible(false);
        }
        if (callback != null) {
            callback.setDeleteWordButtonVisible(false);
        }
    }

    void hidePasteButton() {
        if (settings != null) {
            settings.setButtonPasteTextVisible(false);
        }
        if (callback != null) {
            callback.setPasteButtonVisible(false);
        }
    }

    void hideRedoButton() {
        if (settings != null) {
            settings.setButtonRedoTextVisible(false);
        }
        if (callback != null) {
            callback.setRedoButtonVisible(false);
        }
    }

    void hideUndoButton() {
        if (settings != null) {
            settings.setButtonUndoTextVisible(false);
        }
        if (callback != null) {
            callback.setUndoButtonVisible(false);
        }
    }

    void hideInsertButton() {
        if (settings != null) {
            settings.setInsInEtVisible(false);
        }
        if (callback != null) {
            callback.setInsertButtonVisible(false);
        }
    }

    /**
     * Enables editing and shows each button from its stored flag. It then removes the long-click
     * handler and lets the keyboard open on focus.
     */
    void showTextOptions() {
        if (editor != null) {
            editor.setEditAllowed(true);
        }

        if (callback != null) {
            callback.setDeleteAllButtonVisible(settings.isButtonDeleteAllTextVisible());
            callback.setCopyButtonVisible(settings.isButtonCopyTextVisible());
            callback.setPasteButtonVisible(settings.isButtonPasteTextVisible());
            callback.setUndoButtonVisible(settings.isButtonUndoTextVisible());
            callback.setRedoButtonVisible(settings.isButtonRedoTextVisible());
            callback.setCursorToEndButtonVisible(settings.isButtonCursorToEndVisible());
            callback.setDeleteWordButtonVisible(settings.isButtonDeleteWordVisible());
            callback.setInsertButtonVisible(settings.isInsInEtVisible());
        }

        setLongClickAndKeyboard(false, true);
    }

    /**
     * Same button and editing setup as showTextOptions, but long-click and keyboard behaviour are
     * left as they were.
     */
    void loadTextOptions() {
        if (editor != null) {
            editor.setEditAllowed(true);
        }

        if (callback != null) {
            callback.setDeleteAllButtonVisible(settings.isButtonDeleteAllTextVisible());
            callback.setCopyButtonVisible(settings.isButtonCopyTextVisible());
            callback.setPasteButtonVisible(settings.isButtonPasteTextVisible());
            callback.setUndoButtonVisible(settings.isButtonUndoTextVisible());
            callback.setRedoButtonVisible(settings.isButtonRedoTextVisible());
            callback.setCursorToEndButtonVisible(settings.isButtonCursorToEndVisible());
            callback.setDeleteWordButtonVisible(settings.isButtonDeleteWordVisible());
            callback.setInsertButtonVisible(settings.isInsInEtVisible());
        }
    }

    /**
     * Hides every editor button whatever the stored flags say and leaves those flags unchanged;
     * editing stays enabled.
     */
    void resetTextOptions() {

        if (editor != null) {
            editor.setEditAllowed(true);
        }

        if (callback != null) {
            callback.setDeleteAllButtonVisible(false);
            callback.setCopyButtonVisible(false);
            callback.setPasteButtonVisible(false);
            callback.setUndoButtonVisible(false);
            callback.setRedoButtonVisible(false);
            callback.setCursorToEndButtonVisible(false);
            callback.setDeleteWordButtonVisible(false);
            callback.setInsertButtonVisible(false);
        }
    }

    private void setTextSize(float size) {
        if (editor != null) {
            editor.setTextSize(size);
        }
    }

    private void setLineSpacing(float[] lineSpacing) {
        if (editor != null) {
            editor.setLineSpacing(lineSpacing);
        }
    }

    /**
     * EditTextHelper stores both flags and applies them to the view.
     */
    void setLongClickAndKeyboard(boolean listener, boolean keyboard) {
        if (editor != null) {
            editor.setLongClickAndKeyboard(listener, keyboard);
        }
    }

    /**
     * callback is cleared first and the helper is released before the other references are
     * dropped; afterwards the null-checked methods do nothing.
     */
    void release() {
        callback = null;
        if (editor != null) {
            editor.release();
        }
        editor = null;
        textData = null;
        settings = null;
        activity = null;
    }

    /**
     * Implemented by the editor screen. Messages, confirmation of delete-all, and the visibility of
     * each editor button.
     */
    interface ViewCallback {
        void showMessage(String textError);

        void showMessageRes(int message);

        void confirmDeleteAll();

        void setDeleteAllButtonVisible(boolean b);

        void setCopyButtonVisible(boolean isButtonCopyTextVisible);

        void setPasteButtonVisible(boolean isButtonPasteTextVisible);

        void setUndoButtonVisible(boolean isButtonUndoTextVisible);

        void setRedoButtonVisible(boolean isButtonRedoTextVisible);

        void setCursorToEndButtonVisible(boolean b);

        void setDeleteWordButtonVisible(boolean isButtonDeleteWordVisible);

        void setInsertButtonVisible(boolean isInsInEtVisible);
    }


}
