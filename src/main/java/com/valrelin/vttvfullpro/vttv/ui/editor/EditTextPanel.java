/*
 * Binds the main text screen's EditText, its scroll container and eight tool buttons, and routes
 * each tap to a TextEditorPresenter, an UndoManager or the owning screen's EditPanelListener.
 * Short taps run an action; long presses open help dialogs that offer to hide the button, and the
 * undo and redo dialogs also offer to clear history or ask for a save. The presenter and undo
 * manager are built with this panel as their callback, and their calls to show or hide buttons,
 * show messages and report edits mostly end up at the listener. The scroll margin, the EditText
 * right padding and the history settings are read from AppPreferences in the constructor and read
 * again by reload and refresh. release drops every reference, after which the methods that check
 * for a null presenter or undo manager do nothing.
 */
package com.valrelin.vttvfullpro.vttv.ui.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.preferences.AppPreferences;
import app.preferences.DialogLayouts;
import app.preferences.UiUtils;
import app.voice.ui.MessageProvider;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.undo.UndoManager;

/**
 * Panel del EditText principal.
 *
 * Esta clase concentra la logica propia de esa parte visual:
 * - conecta botones insert/copy/paste/delete/undo/redo.
 * - muestra dialogos informativos.
 */
public class EditTextPanel implements View.OnClickListener, View.OnLongClickListener,
        TextBoxView, TextEditorPresenter.ViewCallback, EditTextHelper.EditTextListener,
        UndoManager.UndoCallback {

    /**
     * Callbacks the panel sends to its owning screen; each call site checks the listener for null,
     * and release sets it to null, so after release no callback reaches the screen.
     */
    public interface EditPanelListener {
        void onInsertRequested();

        /**
         * Requested by the busy dialog's positive button and by the neutral button that the undo
         * and redo dialogs show while history is disabled.
         */
        void onSaveRequested();

        void onCopyTextRequested();

        void onDeleteWordRequested();

        void showMessageRes(int resId);

        /**
         * Receives every string passed to showMessage and showMessage4.
         */
        void showMessage2(String message);

        /**
         * Receives, unchanged, the margin value that onSelectionChanged is given.
         */
        void onMarginChanged(int marginRes);

        void onFinished();
    }

    /**
     * These collaborators, the resources and the listener are all set to null by release.
     */
    private Activity activity;
    private MessageProvider messageProvider;
    private AppPreferences prefs;
    private EditPanelListener listener;
    /**
     * Created in the constructor around an EditTextHelper that wraps editText, so bindViews must
     * have run first; if the view was not found, the helper is given null.
     */
    private TextEditorPresenter textEditor;
    /**
     * Created after the presenter and the layout steps; before that, the history setters only
     * store their values in fields.
     */
    private UndoManager undoManager;

    // Resources que se obtiene del activity
	private Resources resources;

    // UI
    private FrameLayout editContainer;

    /**
     * Its layout params are cast to FrameLayout.LayoutParams in setScrollRightMargin, so its
     * parent is expected to be a FrameLayout.
     */
    private ScrollView scrollView;
    /**
     * Holds the dp value read from prefs.
     */
    private int scrollRightMargin = 0;

    /**
     * Each button is optional: if its id is missing from the activity layout, the field stays
     * null, no listeners are attached and its visibility setter does nothing.
     */
    private Button deleteAllButton;
    private Button copyButton;
    private Button pasteButton;
    private Button cursorToEndButton;
    private Button deleteWordButton;
    private Button insertButton;
    private Button undoButton;
    private Button redoButton;

    private EditText editText;

    //padding derecho del editText si no llega de prefs
    private int editPaddingRight = 16;
    //padding del editText
    private int padding = 16;

    /**
     * Read by isHistoryEnabled to pick the undo dialog buttons and to decide when to show the
     * busy dialog.
     */
    private boolean historyEnabled = true;
    /**
     * Default undo history limit; applySettings replaces it from prefs, and refresh compares
     * against it so the undo manager is only updated when the preference changes.
     */
    private int historyLimit = 25;

	/**
	 * The order matters: views are bound before the presenter, which needs editText; padding is
	 * converted to pixels before applyRightPadding uses it; and the undo manager exists before
	 * applySettings. With a null activity, bindViews returns early and every view field stays
	 * null.
	 */
	public EditTextPanel(Activity act, MessageProvider msgProv, AppPreferences prefs,
                         EditPanelListener lis) {

        this.activity = act;
        this.messageProvider = msgProv;
        this.prefs = prefs;
        this.listener = lis;

        if( this.activity != null) {
	        this.resources = activity.getResources();
        }

	    // Converts the default 16 dp to pixels once; from here on, padding holds pixels and is
	    // used for the left, top and bottom edges in setEditPaddingRight and for all four edges in
	    // resetPadding.
	    padding = UiUtils.dpToPx(resources,padding);

        bindViews();

	    // The presenter gets this panel twice: as the EditTextHelper listener and as its view
	    // callback, so both paths report back here.
	    textEditor = new TextEditorPresenter( act, prefs, msgProv, new EditTextHelper(act, prefs,editText,this),
			                                 this);
		textEditor.applyTextSettings();
		// loadTextOptions is the same call setMode(0) uses to show the tool buttons that prefs
		// allow.
		textEditor.loadTextOptions();

        applyScrollRightMargin();
	    applyRightPadding();

        // The undo manager works directly on the bound EditText and calls back here with
        // onExhausted and onBusy.
        undoManager = new UndoManager(editText, this);

        // Must run after the UndoManager exists: setHistoryEnabled and applyHistoryLimit only reach
        // the undo manager when it is non-null, so earlier the history limit and enabled state
        // would be stored but never applied to it.
        applySettings();
    }

	/**
	 * Reads the right padding in dp (16 without prefs) and keeps it in editPaddingRight for
	 * refresh to compare. Only a value other than 16 is applied: prefs 24 gives
	 * setEditPaddingRight(dpToPx(24)), with the other edges at the converted default, while 16
	 * leaves the EditText's current padding as it is.
	 */
	private void applyRightPadding(){
		editPaddingRight = 16;
		if(prefs != null)editPaddingRight = prefs.getPaddingRightEt();
		if(editPaddingRight != 16)setEditPaddingRight(UiUtils.dpToPx(resources, editPaddingRight));
	}

    /**
     * Looks up the container, scroll view, EditText and eight buttons in the activity layout, and
     * registers this panel as both click and long-click listener on each button that is found.
     */
    private void bindViews() {
        if (activity == null) return;

	    editContainer = activity.findViewById(R.id.container_et_frame_layout);

	    scrollView = activity.findViewById(R.id.container_scroll_edit_text_staff);

        editText = activity.findViewById(R.id.et_main);

        deleteAllButton = activity.findViewById(R.id.btn_delete_all_text);
        if(deleteAllButton != null) {
            deleteAllButton.setOnClickListener(this);
            deleteAllButton.setOnLongClickListener(this);
        }

        copyButton = activity.findViewById(R.id.btn_copy_text);
        if(copyButton != null) {
            copyButton.setOnClickListener(this);
            copyButton.setOnLongClickListener(this);
        }

        pasteButton = activity.findViewById(R.id.btn_paste_text);
        if(pasteButton != null) {
            pasteButton.setOnClickListener(this);
            pasteButton.setOnLongClickListener(this);
        }

        undoButton = activity.findViewById(R.id.btn_undo);
        if(undoButton != null) {
            undoButton.setOnClickListener(this);
            undoButton.setOnLongClickListener(this);
        }

        redoButton = activity.findViewById(R.id.btn_redo);
        if(redoButton != null) {
            redoButton.setOnClickListener(this);
            redoButton.setOnLongClickListener(this);
        }

        cursorToEndButton = activity.findViewById(R.id.btn_cursor_to_end);
        if(cursorToEndButton != null) {
            cursorToEndButton.setOnClickListener(this);
            cursorToEndButton.setOnLongClickListener(this);
        }

        deleteWordButton = activity.findViewById(R.id.btn_delete_word_with_cursor);
        if(deleteWordButton != null) {
            deleteWordButton.setOnClickListener(this);
            deleteWordButton.setOnLongClickListener(this);
        }

        insertButton = activity.findViewById(R.id.btn_insert_in_et);
        if(insertButton != null) {
            insertButton.setOnClickListener(this);
            insertButton.setOnLongClickListener(this);
        }
    }

    /**
     * getText returns an empty string when there is no presenter, but copyText is skipped in that
     * case anyway, and only the listener is told of the request.
     */
    private void onCopyButtonClick() {
        // The text goes to the clipboard; the screen is then told of the copy.
        if (textEditor != null) textEditor.copyText(getText());
        if (listener != null) listener.onCopyTextRequested();
    }


    /**
     * For any non-null view the keyboard is hidden first, then the id picks the action; an id not
     * in the switch does nothing beyond hiding the keyboard. Undo, redo and cursor-to-end act
     * directly, delete-word and insert go to the listener, and delete-all, paste and copy go
     * through the presenter.
     */
    @Override
    public void onClick(View view)
    {
        if (null == view) return;

        UiUtils.hideKeyboard(activity);

        switch (view.getId())
        {
            case R.id.btn_delete_all_text:
                onDeleteAllClick();
                break;
            case R.id.btn_paste_text:
                onPasteClick();
                break;
            case R.id.btn_copy_text:
                onCopyButtonClick();
                break;
            case R.id.btn_undo:
                if (undoManager != null) undoManager.undo();
                break;
            case R.id.btn_redo:
                if (undoManager != null) undoManager.redo();
                break;
            case R.id.btn_cursor_to_end:
                if( textEditor != null) textEditor.moveCursorToEnd();
                break;
            case R.id.btn_delete_word_with_cursor:
                if (listener != null) listener.onDeleteWordRequested();
                break;
            case R.id.btn_insert_in_et:
                if (listener != null) listener.onInsertRequested();
                break;
        }
    }

    // al volver a mostrarse un boton con la edicion desactivada se informa al usuario
    private void onHistoryButtonShown(boolean enabled) {
        // Example: setUndoVisibleTracked(true) with historyEnabled false opens the busy dialog;
        // passing false, or showing the button while history is enabled, opens nothing.
        if (enabled && !isHistoryEnabled()) onBusy();
    }

    private void onDeleteAllClick() {
        if( textEditor != null) textEditor.deleteAllText();
    }

    private void onPasteClick() {
        if( textEditor != null) textEditor.pasteFromClipboard();
    }

    @Override
    public EditText getEditText() {
        return editText;
    }

    public EditText getMainEditText() {
        return editText;
    }

    /**
     * This and the next three getters fall back when the presenter is null (after release, for
     * example): empty text, a selection of 0 to 0, and a null Editable.
     */
    @Override
    public String getText() {
        return textEditor != null ? textEditor.getText() : "";
    }

    @Override
    public void setSelectionRange(int start, int end) {
        if( textEditor != null) textEditor.selectRange(start, end);
    }

    @Override
    public int getSelectionStart() {
        return textEditor != null ? textEditor.getSelectionStart() : 0;
    }

    @Override
    public int getSelectionEnd() {
        return textEditor != null ? textEditor.getSelectionEnd() : 0;
    }

    @Override
    public Editable getEditable() {
        return textEditor != null ? textEditor.getEditable() : null;
    }

    /**
     * Re-applies the text settings only; the visibility of the tool buttons is reloaded by
     * updateView instead.
     */
    public void refreshText() {
        if (textEditor != null) textEditor.applyTextSettings();
    }

    public void updateView() {
        if (textEditor != null) textEditor.loadTextOptions();
    }

    @Override
    public void showMessageRes(int msgResId)
    {
        if (listener != null) listener.showMessageRes(msgResId);
    }

    /**
     * Takes the same path as showMessage: both reach the listener's showMessage2.
     */
    @Override
    public void showMessage4(String message) {
        showMessage(message);
    }

    @Override
    public void showMessage(String message) {
        if (listener != null) listener.showMessage2(message);
    }

    @Override
    public void removeSpan(ForegroundColorSpan span) {
        if (textEditor != null) textEditor.removeSpan(span);
    }

    @Override
    public void setSpan(ForegroundColorSpan span, int[] loc) {
        if (textEditor != null) textEditor.setSpan(span, loc);
    }

    @Override
    public void setSpanAndSelect(ForegroundColorSpan span, int[] loc) {
        if (textEditor != null) textEditor.setSpanAndSelect(span, loc);
    }

    /**
     * An edit notification becomes the listener's onFinished; nothing is recorded in the panel
     * itself.
     */
    @Override
    public void onTextEdited() {
        if (listener != null) listener.onFinished();
    }

    @Override
    public void onSelectionChanged(int margin){
        if(listener != null) listener.onMarginChanged(margin);
    }

    /**
     * Mode 0 (normal, book edit) shows the tool buttons that prefs allow; any other mode (book,
     * read only) hides them without touching the stored flags.
     */
    public void setMode(int mode) {
        if (textEditor == null) return;
        if (mode == 0) textEditor.loadTextOptions();
        else textEditor.resetTextOptions();
    }

    /**
     * Mode 1 hides the tool buttons; book edit and normal both use mode 0, so here they behave the
     * same.
     */
    public void setBookMode() {
        setMode(1);
    }

    public void setBookEditMode() {
        setMode(0);
    }

    public void setNormalMode() {
        setMode(0);
    }

    @Override
    public void setCopyButtonVisible(boolean enabled) {
        setButtonVisible(copyButton, enabled);
    }

    @Override
    public void setPasteButtonVisible(boolean enabled) {
        setButtonVisible(pasteButton, enabled);
    }

    @Override
    public void setUndoButtonVisible(boolean enabled) {
        setButtonVisible(undoButton, enabled);
    }

    @Override
    public void setCursorToEndButtonVisible(boolean enabled) {
        setButtonVisible(cursorToEndButton, enabled);
    }

    /**
     * Button extends TextView, so setTextViewVisible gives delete-word and insert the same VISIBLE
     * or GONE result that setButtonVisible gives the others.
     */
    @Override
    public void setDeleteWordButtonVisible(boolean enabled) {
        setTextViewVisible(deleteWordButton, enabled);
    }

    @Override
    public void setRedoButtonVisible(boolean enabled) {
        setButtonVisible(redoButton, enabled);
    }

    @Override
    public void setDeleteAllButtonVisible(boolean enabled) {
        setButtonVisible(deleteAllButton, enabled);
    }

    @Override
    public void setInsertButtonVisible(boolean enabled) {
        setTextViewVisible(insertButton, enabled);
    }

    /**
     * The text comes from the provider for the given resource id; without a provider, a toast is
     * still shown, with empty text.
     */
    @Override
    public void onExhausted(int resId) {
        String message = messageProvider != null ? messageProvider.maxHistoryMessage(resId) : "";
        UiUtils.showToastOnUiThread(activity, message);
    }

    /**
     * createDialog(0, 0) gives the platform info icon and the R.string.info title. The message is
     * the provider's text for history being off, and the positive button, labelled as activating
     * history, asks the listener to save and then dismisses; without a provider, both texts are
     * empty.
     */
    @Override
    public void onBusy() {
        AlertDialog.Builder dialogBuilder = createDialog(0, 0);
        String okButtonTitle = "";
        String dialogMsg = "";

        if (null != messageProvider) {
            dialogMsg = messageProvider.rememberHistoryMessage(false);
            okButtonTitle = messageProvider.activateHistoryLabel();
        }
        dialogBuilder.setMessage(dialogMsg);
        dialogBuilder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onSaveRequested();
                dialog.dismiss();
            }
        });

        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    public void setText(String editedText) {
        if( textEditor != null) textEditor.setText(editedText);
    }
    /**
     * Forwards to setTextForEditor, not to setText or insertText; how the three differ is up to
     * the presenter.
     */
    public void appendText(String editedText) {
        if( textEditor != null) textEditor.setTextForEditor(editedText);
    }

    public void insertText(String editedText) {
        if( textEditor != null) textEditor.insertText(editedText);
    }

    public void moveCursorToEnd() {
        if( textEditor != null) textEditor.moveCursorToEnd();
    }

    @Override
    public void setCursorPosition(int position) {
        if( textEditor != null) textEditor.setCursorPosition(position);
    }

    public void setLongClickAndKeyboard(boolean longClick, boolean keyboardOnFocus) {
        if(textEditor != null ) textEditor.setLongClickAndKeyboard(longClick, keyboardOnFocus);
    }

    public void setHintRes(int id) {
        if( textEditor != null) textEditor.setHintRes(id);
    }

    /**
     * Drops the keyboard's composing state from the text (the text itself stays), so the next
     * programmatic edit or a resume starts clean.
     */
    @Override
    public void clearText() {
        if (editText != null) editText.clearComposingText();
    }

    /**
     * Puts the panel in a bare state: the scroll margin becomes 0, all four EditText edges get the
     * converted default padding, resetTextOptions hides the tool buttons, and history is disabled
     * on the undo manager. The scrollRightMargin and editPaddingRight fields keep their values, so
     * refresh compares prefs against the values held before the reset.
     */
    @Override
    public void resetState()  {
	    setScrollRightMargin(0);
	    resetPadding();
	    if( this.textEditor != null) {
            textEditor.resetTextOptions();
        }
	    setHistoryEnabled(false);
    }

    private void resetPadding() {
	    if(editText != null) editText.setPadding(padding, padding, padding, padding);
    }

    /**
     * Without prefs, the defaults true and 25 stay in the fields and nothing is sent to the undo
     * manager.
     */
    private void applySettings(){
        if( prefs != null) {
            setHistoryEnabled(prefs.isRememberHistory());
            applyHistoryLimit(prefs.getMaxNumberHistories());
        }
    }


    /**
     * Reads the scroll view's right margin in dp and stores it for refresh to compare. Zero is
     * skipped, leaving whatever margin the layout already has; a value such as 8 becomes dpToPx(8)
     * pixels, converted here with the message provider's resources rather than the activity's.
     */
    private void applyScrollRightMargin() {
        scrollRightMargin = 0;
        if( prefs != null) {
	        scrollRightMargin = prefs.getMarginRightScrollView();
        }
	    if(scrollRightMargin != 0)setScrollRightMargin(UiUtils.dpToPx(messageProvider.getResources(), scrollRightMargin));
    }

    /**
     * Re-applies the scroll margin, the padding, the presenter preferences (with the activity's
     * resources) and the history enabled flag; unlike refresh, it does not read the history limit
     * again.
     */
    public void reload() {
        applyScrollRightMargin();
	    applyRightPadding();
        if( textEditor != null) {
            textEditor.applyPreferences(resources);
        }
        if( prefs != null) setHistoryEnabled(prefs.isRememberHistory());
    }

	public void setSavedText(String msg) {
		if( textEditor != null) textEditor.setTextFromEditor(msg);
	}

	/**
	 * Only the positive Delete button calls saveAndClear; the dialog is shown with
	 * create().show(), so it skips the full-width step that showDialog applies.
	 */
	@Override
	public void confirmDeleteAll() {
        final AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_close_grey600_24dp,
                R.string.delete_all_text);
        dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.saveAndClear();

            }
        });
        addCancelButton(dialogBuilder);
        dialogBuilder.create().show();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden container takes no layout space.
     */
    public void setContainerVisible(boolean visible) {
	    if( editContainer != null) {
		    editContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	    }
    }

    /**
     * The width is changed after show(), on the created dialog; every dialog in this class except
     * confirmDeleteAll is shown through here.
     */
    private void showDialog(AlertDialog.Builder dialogBuilder) {
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        DialogLayouts.setFullWidth(dialog);
    }

    /* INICIO DIALOGOS  ****************************************************************************/

    private void showUndoDialog() {
        // Long-press help for undo: the positive button hides the undo button, the neutral button
        // from addHistoryButtons either clears history or asks for a save, and the negative button
        // cancels.
        AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_undo_grey600_24dp,
                R.string.undo_text);
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideUndoButton();
            }
        });
        addHistoryButtons(dialogBuilder);
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    /**
     * Same three-button layout as the undo dialog, but the positive button hides redo.
     */
    private void showRedoDialog() {
        AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_redo_grey600_24dp,
                R.string.redo_text);
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideRedoButton();
            }
        });
        addHistoryButtons(dialogBuilder);
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    /**
     * The paste and copy help dialogs have only the hide and cancel buttons.
     */
    private void showPasteDialog() {
        AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_content_paste_grey600_24dp,
                R.string.paste_text);
        dialogBuilder.setMessage(messageProvider.hideButtonExplanation());
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hidePasteButton();
            }
        });
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    private void showCopyDialog() {
        AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_content_copy_grey600_24dp,
                R.string.copy_text);
        dialogBuilder.setMessage(messageProvider.copyTextExplanation());
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideCopyButton();
            }
        });
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    /**
     * Built without createDialog because the title and message come from the provider; the neutral
     * button reloads the last saved text through the presenter, and the positive button hides the
     * delete-all button.
     */
    private void showClearTextDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setIcon(R.drawable.ic_close_grey600_24dp);
        if( messageProvider != null) dialogBuilder.setTitle(messageProvider.deleteAllTextLabel());
        if( messageProvider != null) dialogBuilder.setMessage(messageProvider.deleteAllExplanation());

        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideDeleteAllButton();
            }
        });

        dialogBuilder.setNeutralButton(R.string.recover_last_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.loadSavedText();
            }
        });
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    /**
     * No icon is set here; the message joins the insert description and the hide explanation with
     * a blank line and ends with a newline, or is empty without a provider.
     */
    private void showInsertDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        dialogBuilder.setTitle(R.string.insert);
        dialogBuilder.setMessage(messageProvider != null ? messageProvider.insertDescriptionLabel() + "\n\n" + messageProvider.hideButtonExplanation() + "\n" : "");
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideInsertButton();
            }
        });

        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    private void showCursorToEndDialog() {
        AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_arrow_down_grey_rotate,
                R.string.cursor_to_end);
        dialogBuilder.setMessage(messageProvider != null ? messageProvider.cursorToEndHelp() + "\n\n" + messageProvider.hideButtonExplanation() + "\n" : "");
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideCursorToEndButton();
            }
        });
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    private void showDeleteWordDialog() {
        AlertDialog.Builder dialogBuilder = createDialog(R.drawable.ic_close_box_grey600_24dp,
                R.string.delete_word_with_cursor);
        dialogBuilder.setMessage(messageProvider != null ? messageProvider.deleteWordHelp() + "\n\n" + messageProvider.hideButtonExplanation() + "\n" : "");
        dialogBuilder.setPositiveButton(R.string.hide_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( textEditor != null)textEditor.hideDeleteWordButton();
            }
        });
        addCancelButton(dialogBuilder);
        showDialog(dialogBuilder);
    }

    /**
     * Zero means not given: icon 0 falls back to the platform info icon and title 0 to
     * R.string.info, as onBusy does with (0, 0).
     */
    private AlertDialog.Builder createDialog(int iconResId, int titleResId) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        int safeIcon = iconResId != 0 ? iconResId : android.R.drawable.ic_menu_info_details;
        dialogBuilder.setIcon(safeIcon);

        if (titleResId != 0) {
            dialogBuilder.setTitle(titleResId);
        } else {
            dialogBuilder.setTitle(R.string.info);
        }

        return dialogBuilder;
    }

    /**
     * Cancel dismisses explicitly; every dialog in this class gets this button.
     */
    private void addCancelButton(AlertDialog.Builder dialogBuilder) {
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Uses the neutral slot, so in addHistoryButtons it and addClearHistoryButton replace each
     * other; the label reads as activating history, but the click only asks the listener to save.
     */
    private void addOkButton(AlertDialog.Builder dialogBuilder) {
        String okButton = messageProvider != null ? messageProvider.activateHistoryLabel() :
			"";
        dialogBuilder.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onSaveRequested();
            }
        });
    }

    private void addHistoryButtons(AlertDialog.Builder dialogBuilder) {
        // The local variable hides the field of the same name and is read once, when the dialog is
        // built, so the message and buttons stay as they were if history is toggled while the
        // dialog is open.
        boolean historyEnabled = isHistoryEnabled();

        // The undo text depends on whether history is enabled; it is empty without a message
        // provider.
        String undoMsg = messageProvider != null
                ? messageProvider.rememberHistoryMessage(historyEnabled) + "\n\n" + messageProvider.hideButtonExplanation()
                : "";
        dialogBuilder.setMessage(undoMsg);

        // With history enabled the dialog offers to clear the history; otherwise it offers an OK
        // that requests a save.
        if( historyEnabled) addClearHistoryButton(dialogBuilder);
        else addOkButton(dialogBuilder);
    }

    private void setButtonVisible(Button button, boolean visible) {
        if (button != null) button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setTextViewVisible(TextView view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /* FIN DIALOGOS  ********************************************************************************/


    private void applyHistoryLimit(int textHistorySizeLimit) {
        // Stored before the null check, so the value is kept for refresh to compare even when no
        // undo manager exists.
        historyLimit = textHistorySizeLimit;
        if (undoManager != null) undoManager.setLimit(historyLimit);
    }


	// pixels a la derecha
    private void setEditPaddingRight(int paddingR) {
        // Replaces all four paddings: left, top and bottom take the converted default and right
        // takes paddingR, which is already in pixels.
        if (editText != null)editText.setPadding(padding,padding,paddingR,padding);
    }

    private boolean isHistoryEnabled() {
        return historyEnabled;
    }

    @Override
    public void setEditEnabled(boolean enabled) {
        // Only forwards to the presenter; the local historyEnabled flag and the undo manager are
        // left as they are.
        if (textEditor != null) textEditor.setEditEnabled(enabled);
    }

    public void setHistoryEnabled(boolean enabled) {
        // This flag is what isHistoryEnabled and the history dialogs read; setEditEnabled only
        // forwards to the presenter and does not touch it.
        historyEnabled = enabled;
	    if(undoManager != null) undoManager.setEnabled(this.historyEnabled);
    }

    public void setUndoVisibleTracked(boolean enabled) {
        setButtonVisible(undoButton, enabled);
        // Undo and redo each run this check, so showing both buttons while history is disabled
        // opens the busy dialog twice.
        onHistoryButtonShown(enabled);
    }

    /**
     * Redo version of setUndoVisibleTracked: showing the button while history is disabled opens
     * the busy dialog.
     */
    public void setRedoVisibleTracked(boolean enabled) {
        setButtonVisible(redoButton, enabled);
        onHistoryButtonShown(enabled);
    }


    public void setHistoryLimit(int limit) {
        applyHistoryLimit(limit);
    }

    /**
     * Clears the undo history without asking; the clear-history dialog button does the same and
     * then dismisses.
     */
    public void clearHistory() {
        if (undoManager != null) undoManager.clear();
    }

    private void addClearHistoryButton(AlertDialog.Builder dialogBuilder) {
        dialogBuilder.setNeutralButton(R.string.clear_history, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (undoManager != null) undoManager.clear();
                dialog.dismiss();
            }
        });
    }

	/**
	 * The value is in pixels; only the right margin is set and the other three become 0. The
	 * params are set back on the view so the new margin takes effect.
	 */
	private void setScrollRightMargin(int scrollRightMargin) {
		if( scrollView != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
			lp.setMargins(0, 0, scrollRightMargin, 0);
			scrollView.setLayoutParams(lp);
		}
	}

    /**
     * Each of the eight buttons opens its help dialog and returns true to consume the press, so
     * Android does not also deliver a click; other ids return false and leave the event to the
     * system.
     */
    @Override
    public boolean onLongClick(View view)
    {
        if (null == view) return false;

        UiUtils.hideKeyboard(activity);

        switch (view.getId())
        {
            case R.id.btn_delete_all_text:
                onDeleteAllLongClick();
                return true;
            case R.id.btn_paste_text:
                onPasteLongClick();
                return true;
            case R.id.btn_copy_text:
                onCopyLongClick();
                return true;
            case R.id.btn_undo:
                onUndoLongClick();
                return true;
            case R.id.btn_redo:
                onRedoLongClick();
                return true;
            case R.id.btn_cursor_to_end:
                onCursorToEndLongClick();
                return true;
            case R.id.btn_delete_word_with_cursor:
                onDeleteWordLongClick();
                return true;
            case R.id.btn_insert_in_et:
                onInsertLongClick();
                return true;
        }
        return false;
    }

    private void onInsertLongClick() {
        showInsertDialog();
    }

    private void onDeleteWordLongClick() {
        showDeleteWordDialog();
    }

    private void onCursorToEndLongClick() {
        showCursorToEndDialog();
    }

    private void onRedoLongClick() {
        showRedoDialog();
    }

    private void onUndoLongClick() {
        showUndoDialog();
    }

    private void onPasteLongClick() {
        showPasteDialog();
    }

    private void onCopyLongClick() {
        showCopyDialog();
    }

    private void onDeleteAllLongClick() {
        showClearTextDialog();
    }

    /**
     * Re-syncs with prefs, changing only what differs from the stored values. Example: stored
     * scroll margin 0 and prefs 12 dp give a field of 12 and a margin of dpToPx(12), while an
     * unchanged value does nothing. Both margins are compared in dp and converted with the
     * activity's resources.
     */
    public void refresh() {
	    // se vuelven a pasar los recursos de mensajes al editor
        Resources messagesRes = messageProvider != null ? messageProvider.getResources() : null;
	    if(messagesRes != null && textEditor != null)textEditor.applyPreferences(messagesRes);

        boolean historyEnabled = prefs.isRememberHistory();
        int historyTextLimit = prefs.getMaxNumberHistories();

        // Comparing first avoids calling setEnabled on the undo manager again when the flag has
        // not changed.
        if (this.historyEnabled !=historyEnabled) setHistoryEnabled(historyEnabled);

        if (this.historyLimit != historyTextLimit) applyHistoryLimit(historyTextLimit);


        if( prefs != null) {
	        int scrollMargin = prefs.getMarginRightScrollView();
	        if(scrollRightMargin != scrollMargin) {
		        scrollRightMargin = scrollMargin;
		        setScrollRightMargin(UiUtils.dpToPx(resources, scrollMargin));
	        }
			int editMargin = prefs.getPaddingRightEt();
	        if(editPaddingRight != editMargin) {
		        editPaddingRight = editMargin;
		        setEditPaddingRight(UiUtils.dpToPx(resources, editMargin));
	        }
        }

    }

	/**
	 * Releases the presenter and the undo manager before dropping the references, then nulls every
	 * collaborator; nothing in the class creates them again, and the guarded methods become
	 * no-ops.
	 */
	public void release() {

        if(textEditor != null)textEditor.release();
		textEditor = null;

        if(undoManager != null)undoManager.release();
		undoManager = null;

		resources = null;
		listener = null;
		prefs = null;
		messageProvider = null;
		activity = null;
	}


}
