/*
 * Drives a custom row of on-screen keys that edit a TextBoxView. The constructor binds 29 layout
 * views: punctuation, deletion, cursor, case, results and insert keys, plus a new-line checkbox.
 * It then orders and shows them from the visibility flags and slot order held in ViewSettings. A
 * tap goes through onClick to handleKeyId, which either edits the editor's Editable directly or
 * hands off to the KeyboardListener. A long press opens KeyboardOrderDialog for that key, and
 * saveKeyEntry stores a new slot and rebuilds the row. The view fields are filled once by
 * findViews and shared by every handler; destroy resets the saved layout and release clears the
 * held references.
 */
package app.keyboard.order;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.explorer.insert.InsertFragment;
import app.preferences.AppPreferences;
import app.preferences.FileNames;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.vttv.ui.editor.TextBoxView;

/**
 * One instance is the click, long-click and checked-change listener for every key view, so each
 * handler tells keys apart by view id or by view type.
 */
public class KeyboardController implements View.OnClickListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag passed to every UiUtils.logError call in this class.
     */
    private final String TAG = KeyboardController.class.getSimpleName();

    /**
     * Callbacks supplied by the host, and every use of listener is null-checked. isInputLocked and
     * getAbsPath gate openSavedFile, onResultsClicked serves the results key, onNewLineChanged
     * follows the checkbox, and showMessageRes receives string resource ids from showMessage.
     */
    public interface KeyboardListener {
        boolean isInputLocked();
        String getAbsPath();
        void onResultsClicked();
        void onNewLineChanged(boolean checked);
        void showMessageRes(int resId);
    }

    /**
     * Used for view lookups, the soft keyboard, toasts, and as the host of the dialog and the
     * insert fragment; cleared by release.
     */
    private Activity activity;
    /**
     * Holds the application context taken in the constructor, not the context that was passed in.
     */
    private Context context;
    private Resources resources;
    private final AppPreferences settings;
    private KeyboardListener listener;
    /**
     * Keeps the per-key visibility flags and the slot-to-key order. It is final and created in the
     * constructor, so release does not clear it.
     */
    private final ViewSettings keyboard;

    private LinearLayout keyboardContainer;
    private CheckBox newLineCheckBox;
    /**
     * Initial checked state for newLineCheckBox, read from settings before findViews applies it;
     * false when settings is null.
     */
    private boolean newLineAfterRecord;
    /**
     * Target of every editing action; each action reads the selection start or end and works on
     * the editor's Editable.
     */
    private TextBoxView editor;

    // BUTTONS
    private TextView periodButton;
    private TextView commaButton;
    private TextView semicolonButton;
    private TextView colonButton;
    private TextView exclamationButton;
    private TextView questionButton;
    private ImageView deleteWordButton;
    private ImageView backspaceButton;
    private ImageView newLineButton;
    private TextView spaceButton;
    private TextView atButton;
    private TextView hyphenButton;
    private TextView dollarButton;
    private TextView percentButton;
    private TextView openParenButton;
    private TextView closeParenButton;
    private TextView openExclamationButton;
    private TextView openQuestionButton;
    private TextView lowercaseButton;
    private TextView uppercaseButton;
    private TextView capitalizeButton;
    private TextView resultsButton;
    private TextView expandButton;
    private ImageView cursorLeftButton;
    private ImageView cursorRightButton;
    private ImageView cursorUpButton;
    private ImageView cursorDownButton;
    private ImageView forwardDeleteButton;

    /**
     * Must run after the activity's layout is inflated, since findViews looks every key up through
     * activity.findViewById. An id missing from the layout leaves that field null, and the setup
     * and visibility helpers skip null views.
     */
    public KeyboardController(Activity activity,
                              Context context,
                              Resources resources,
                              AppPreferences appPreferences,
                              TextBoxView editor,
                              KeyboardListener listener) {
        this.activity = activity;
        this.context = context.getApplicationContext();
        this.resources = resources;
        this.settings = appPreferences;
        this.editor = editor;
        this.listener = listener;
        this.keyboard = new ViewSettings(this.context, this.resources);

        // Defaults used when settings is null: the keyboard is shown and newLineAfterRecord stays
        // false.
        boolean showKeyboard = true;
        if (this.settings != null) {
            this.newLineAfterRecord = this.settings.isSaltarLinea();
            showKeyboard = this.settings.isShowMyKeyboard();
        }

        // Order matters here. newLineAfterRecord must be set before findViews checks the box, and
        // the view fields must exist before the container is shown and rebuildKeys re-adds them.
        findViews();
        setContainerVisible(showKeyboard);
        rebuildKeys();
    }

    private void findViews() {
        this.keyboardContainer = activity.findViewById(R.id.linear_keyboard_container);
        this.newLineCheckBox = activity.findViewById(R.id.checkbox_keyboard_saltar_linea);
        if (this.newLineCheckBox != null) {
            // The state is set before the change listener is attached, so this first setChecked
            // does not trigger onCheckedChanged, with its toast and settings write.
            this.newLineCheckBox.setChecked(this.newLineAfterRecord);
            this.newLineCheckBox.setOnLongClickListener(this);
            this.newLineCheckBox.setOnCheckedChangeListener(this);
        }
        // Every key gets this controller as both its click and its long-click listener; the
        // overloads for TextView and ImageView skip keys that the lookup did not find.
        this.periodButton = activity.findViewById(R.id.tv_keyboard_punto);
        setupClick(this.periodButton);
        setupLongClick(this.periodButton);

        this.commaButton = activity.findViewById(R.id.tv_keyboard_coma);
        setupClick(this.commaButton);
        setupLongClick(this.commaButton);

        this.semicolonButton = activity.findViewById(R.id.tv_keyboard_punto_y_coma);
        setupClick(this.semicolonButton);
        setupLongClick(this.semicolonButton);

        this.colonButton = activity.findViewById(R.id.tv_keyboard_dos_puntos);
        setupClick(this.colonButton);
        setupLongClick(this.colonButton);

        this.exclamationButton = activity.findViewById(R.id.tv_keyboard_exclamacion);
        setupClick(this.exclamationButton);
        setupLongClick(this.exclamationButton);

        this.questionButton = activity.findViewById(R.id.tv_keyboard_interrogacion);
        setupClick(this.questionButton);
        setupLongClick(this.questionButton);

        this.deleteWordButton = activity.findViewById(R.id.iv_keyboard_delete_word_with_cursor);
        setupClick(this.deleteWordButton);
        setupLongClick(this.deleteWordButton);

        this.backspaceButton = activity.findViewById(R.id.iv_keyboard_backward_delete);
        setupClick(this.backspaceButton);
        setupLongClick(this.backspaceButton);

        this.newLineButton = activity.findViewById(R.id.iv_keyboard_return);
        setupClick(this.newLineButton);
        setupLongClick(this.newLineButton);

        this.spaceButton = activity.findViewById(R.id.tv_keyboard_space);
        setupClick(this.spaceButton);
        setupLongClick(this.spaceButton);

        this.atButton = activity.findViewById(R.id.tv_keyboard_arroba);
        setupClick(this.atButton);
        setupLongClick(this.atButton);

        this.hyphenButton = activity.findViewById(R.id.tv_keyboard_guion);
        setupClick(this.hyphenButton);
        setupLongClick(this.hyphenButton);

        this.dollarButton = activity.findViewById(R.id.tv_keyboard_dolar);
        setupClick(this.dollarButton);
        setupLongClick(this.dollarButton);

        this.percentButton = activity.findViewById(R.id.tv_keyboard_porcentaje);
        setupClick(this.percentButton);
        setupLongClick(this.percentButton);

        this.openParenButton = activity.findViewById(R.id.tv_keyboard_parentesis_abrir);
        setupClick(this.openParenButton);
        setupLongClick(this.openParenButton);

        this.closeParenButton = activity.findViewById(R.id.tv_keyboard_parentesis_cerrar);
        setupClick(this.closeParenButton);
        setupLongClick(this.closeParenButton);

        this.openExclamationButton = activity.findViewById(R.id.tv_keyboard_exclamacion_inicio);
        setupClick(this.openExclamationButton);
        setupLongClick(this.openExclamationButton);

        this.openQuestionButton = activity.findViewById(R.id.tv_keyboard_interrogacion_inicio);
        setupClick(this.openQuestionButton);
        setupLongClick(this.openQuestionButton);

        this.lowercaseButton = activity.findViewById(R.id.tv_lowercase);
        setupClick(this.lowercaseButton);
        setupLongClick(this.lowercaseButton);

        this.uppercaseButton = activity.findViewById(R.id.tv_uppercase);
        setupClick(this.uppercaseButton);
        setupLongClick(this.uppercaseButton);

        this.capitalizeButton = activity.findViewById(R.id.tv_capitalize);
        setupClick(this.capitalizeButton);
        setupLongClick(this.capitalizeButton);

        this.resultsButton = activity.findViewById(R.id.tv_results);
        setupClick(this.resultsButton);
        setupLongClick(this.resultsButton);

        this.expandButton = activity.findViewById(R.id.tv_ins_smallkeyboard);
        setupClick(this.expandButton);
        setupLongClick(this.expandButton);

        this.cursorLeftButton = activity.findViewById(R.id.iv_cursor_to_left);
        setupClick(this.cursorLeftButton);
        setupLongClick(this.cursorLeftButton);

        this.cursorRightButton = activity.findViewById(R.id.iv_cursor_to_right);
        setupClick(this.cursorRightButton);
        setupLongClick(this.cursorRightButton);

        this.cursorUpButton = activity.findViewById(R.id.iv_cursor_line_up);
        setupClick(this.cursorUpButton);
        setupLongClick(this.cursorUpButton);

        this.cursorDownButton = activity.findViewById(R.id.iv_cursor_line_down);
        setupClick(this.cursorDownButton);
        setupLongClick(this.cursorDownButton);

        this.forwardDeleteButton = activity.findViewById(R.id.iv_keyboard_forward_delete);
        setupClick(this.forwardDeleteButton);
        setupLongClick(this.forwardDeleteButton);
    }

    /**
     * Resets the stored layout in ViewSettings: first the default visibility through
     * resetKeyboard, then the default slot order. It does not call rebuildKeys, so the row on
     * screen keeps its current order until the next rebuild.
     */
    public void destroy() {
        resetKeyboard();
        if (this.keyboard != null) this.keyboard.setDefaultPositions();
    }

    /**
     * Clears the view, editor, listener and Android references so the controller no longer points
     * at the activity. settings and keyboard are final and stay set. After this, rebuildKeys
     * returns at once and the editing helpers return early on the null editor.
     */
    public void release() {
        this.keyboardContainer = null;
        this.listener = null;
        this.editor = null;
        this.resources = null;
        this.context = null;
        this.activity = null;
    }

    public void rebuildKeys() { //refresh key visibility, then re-add the keys in their saved order
        // Returns when release has run or when the layout had no container.
        if (this.keyboardContainer == null) return;
        // The key views are already children of this container from the layout. They are removed
        // first because addView throws IllegalStateException for a view that still has a parent,
        // and for the same reason each key can fill only one slot.
        this.keyboardContainer.removeAllViews();
        // Visibility is applied before the views are re-added. Hidden keys are still added, but as
        // GONE views that take no space.
        refreshFromSettings();
        // Slots run from 1 to 29 inclusive, one for each name viewForKey knows. getPositionName(i)
        // gives the key name stored for slot i; for example, slot 1 holding "COMA" puts
        // commaButton first. A null, empty or unknown name leaves that slot out and is logged.
        for (int i = 1; i <= 29; i++) {
            View view = null;
            if (this.keyboard != null) {
                view = viewForKey(this.keyboard.getPositionName(i));
            }
            if (view != null) {
                this.keyboardContainer.addView(view);
            } else {
                UiUtils.logError(TAG,"VIEW NULL" + i);
            }
        }
    }

    /**
     * Maps a stored key name to its view and is the inverse of keyNameForId. Adding a key
     * therefore needs a case here and there, a lookup in findViews, a flag in refreshFromSettings,
     * an action in handleKeyId and a higher loop bound in rebuildKeys. Null, empty or unknown
     * names give null.
     */
    private View viewForKey(String key) {
        if (key == null || key.equals("")) return null;
        switch (key) {
            case "PUNTO": return this.periodButton;
            case "COMA": return this.commaButton;
            case "PUNTOCOMA": return this.semicolonButton;
            case "DOSPUNTOS": return this.colonButton;
            case "EXCLAMACION": return this.exclamationButton;
            case "INTERROGACION": return this.questionButton;
            case "DELETE_UNTIL_LAST_WHITESPACE": return this.deleteWordButton;
            case "DELETE_LAST_LETTER": return this.backspaceButton;
            case "START_NEW_LINE": return this.newLineButton;
            case "WHITESPACE": return this.spaceButton;
            case "ARROBA": return this.atButton;
            case "GUION": return this.hyphenButton;
            case "DOLAR": return this.dollarButton;
            case "PORCENTAJE": return this.percentButton;
            case "PARENTESIS_ABRIR": return this.openParenButton;
            case "PARENTESIS_CERRAR": return this.closeParenButton;
            case "EXCLAMACION_INICIO": return this.openExclamationButton;
            case "INTERROGACION_INICIO": return this.openQuestionButton;
            case "LOWERCASE": return this.lowercaseButton;
            case "UPPERCASE": return this.uppercaseButton;
            case "CAPITALIZE": return this.capitalizeButton;
            case "RESULTS": return this.resultsButton;
            case "CURSOR_TO_LEFT": return this.cursorLeftButton;
            case "CURSOR_TO_RIGHT": return this.cursorRightButton;
            case "CURSOR_UP": return this.cursorUpButton;
            case "CURSOR_DOWN": return this.cursorDownButton;
            case "FORWARD_DELETE": return this.forwardDeleteButton;
            case "EXPAND": return this.expandButton;
            // The checkbox takes a slot like any key, but its taps are handled by
            // onCheckedChanged, not by handleKeyId.
            case "CHECK_BOX": return this.newLineCheckBox;
            default: return null;
        }
    }

    @Override
    public void onClick(View view) {
        // An exception from any key action, such as a string lookup after release, is logged and
        // swallowed so a tap does not crash the screen.
        if (view == null) return;
        try {
            handleKeyId(view.getId());
        } catch (Exception e) {
            UiUtils.logError(TAG,"ko" + e);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, so Android does not also deliver a click for it.
        if (view == null) return true;

        int id = view.getId();
        // CheckBox extends TextView, so this branch must come first and return; otherwise the
        // TextView branch below would open a second dialog. The checkbox dialog gets an empty
        // label and the new-line string as its description.
        if (view instanceof CheckBox) {
            showKeyDialog(R.id.checkbox_keyboard_saltar_linea, "",
                    this.resources != null ?
                            this.resources.getString(R.string.make_new_line_after_each_record) : "");
            return true;
        }

        // Text keys pass their visible label and content description to the dialog. The view is
        // looked up again by id through the activity instead of using the argument, so this step
        // is skipped once activity is null.
        if (view instanceof TextView) {
            if (this.activity != null) {
                TextView textView = this.activity.findViewById(id);
                if (textView != null) {
                    CharSequence text = textView.getText();
                    String label = text != null ? text.toString() : "";
                    CharSequence description = textView.getContentDescription();
                    String descriptionText = description != null ? description.toString() : "";
                    showKeyDialog(id, label, descriptionText);
                }
            }
        }

        // Image keys have no text, so only the content description is passed, and showKeyDialog
        // adds the icon from drawableForId.
        if (view instanceof ImageView) {
            if (this.activity != null) {
                ImageView imageView = this.activity.findViewById(id);
                if (imageView != null) {
                    CharSequence description = imageView.getContentDescription();
                    String descriptionText = description != null ? description.toString() : "";
                    showKeyDialog(id, "", descriptionText);
                }
            }
        }

        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.settings != null) this.settings.setSaltarLinea(isChecked);
        UiUtils.showToast(this.activity,
                this.resources.getString(isChecked ?
                        R.string.make_new_line_after_each_record : R.string.not_make_new_line_after_each_record));
        if (this.listener != null) this.listener.onNewLineChanged(isChecked);
    }

    /**
     * Gives the name ViewSettings stores for a key view id. The checkbox has a name too, so its
     * slot can be edited. Unknown ids give an empty string.
     */
    private String keyNameForId(int id) {
        switch (id) {
            case R.id.tv_keyboard_punto: return "PUNTO";
            case R.id.tv_keyboard_coma: return "COMA";
            case R.id.tv_keyboard_punto_y_coma: return "PUNTOCOMA";
            case R.id.tv_keyboard_dos_puntos: return "DOSPUNTOS";
            case R.id.tv_keyboard_exclamacion: return "EXCLAMACION";
            case R.id.tv_keyboard_interrogacion: return "INTERROGACION";
            case R.id.iv_keyboard_delete_word_with_cursor: return "DELETE_UNTIL_LAST_WHITESPACE";
            case R.id.iv_keyboard_backward_delete: return "DELETE_LAST_LETTER";
            case R.id.iv_keyboard_return: return "START_NEW_LINE";
            case R.id.tv_keyboard_space: return "WHITESPACE";
            case R.id.tv_keyboard_arroba: return "ARROBA";
            case R.id.tv_keyboard_guion: return "GUION";
            case R.id.tv_keyboard_dolar: return "DOLAR";
            case R.id.tv_keyboard_porcentaje: return "PORCENTAJE";
            case R.id.tv_keyboard_parentesis_abrir: return "PARENTESIS_ABRIR";
            case R.id.tv_keyboard_parentesis_cerrar: return "PARENTESIS_CERRAR";
            case R.id.tv_keyboard_exclamacion_inicio: return "EXCLAMACION_INICIO";
            case R.id.tv_keyboard_interrogacion_inicio: return "INTERROGACION_INICIO";
            case R.id.tv_lowercase: return "LOWERCASE";
            case R.id.tv_uppercase: return "UPPERCASE";
            case R.id.tv_capitalize: return "CAPITALIZE";
            case R.id.tv_results: return "RESULTS";
            case R.id.iv_cursor_to_left: return "CURSOR_TO_LEFT";
            case R.id.iv_cursor_to_right: return "CURSOR_TO_RIGHT";
            case R.id.iv_cursor_line_up: return "CURSOR_UP";
            case R.id.iv_cursor_line_down: return "CURSOR_DOWN";
            case R.id.iv_keyboard_forward_delete: return "FORWARD_DELETE";
            case R.id.tv_ins_smallkeyboard: return "EXPAND";
            case R.id.checkbox_keyboard_saltar_linea: return "CHECK_BOX";
            default: return "";
        }
    }

    /**
     * Icon resource shown in the dialog. Only the image keys have one; text keys and unknown ids
     * get 0.
     */
    private int drawableForId(int id) {
        switch (id) {
            case R.id.iv_keyboard_delete_word_with_cursor: return R.drawable.ic_close_box_grey600_24dp;
            case R.id.iv_keyboard_backward_delete: return R.drawable.ic_backspace_grey600_24dp;
            case R.id.iv_cursor_to_left: return R.drawable.ic_arrow_left_grey_rotate;
            case R.id.iv_cursor_to_right: return R.drawable.ic_arrow_right_grey600_24dp;
            case R.id.iv_cursor_line_down: return R.drawable.ic_arrow_down_grey_rotate;
            case R.id.iv_cursor_line_up: return R.drawable.ic_arrow_up_grey_rotate;
            case R.id.iv_keyboard_forward_delete: return R.drawable.ic_backspace_grey600_24dp_rotate;
            case R.id.iv_keyboard_return: return R.drawable.ic_keyboard_return_grey600_24dp;
            default: return 0;
        }
    }

    /**
     * Both lookups run before the null check because neither needs resources or keyboard.
     * positionText is the slot code ViewSettings reports for the key name. The cast requires the
     * host to be an AppCompatActivity; any other Activity throws ClassCastException.
     */
    private void showKeyDialog(int id, String label, String description) {
        String keyName = keyNameForId(id);
        int drawableRes = drawableForId(id);

        if (this.resources == null || this.keyboard == null) return;

        String positionText = this.keyboard.getPositionCode(keyName);
        // Null and empty values both become an empty string, so the dialog never receives null.
        String labelValue = label != null && label.length() > 0 ? label : "";
        String descriptionValue = description != null && description.length() > 0 ? description : "";

        KeyboardOrderDialog.show((AppCompatActivity) this.activity, keyName, positionText, labelValue, descriptionValue, drawableRes);
    }

    /**
     * Dispatches a tap by view id. UiUtils.hideKeyboard runs first for every id, including unknown
     * ones. Character keys insert a string resource at the cursor, while space inserts a literal
     * blank. The checkbox id falls to the default case and does nothing here.
     */
    private void handleKeyId(int id) {
        UiUtils.hideKeyboard(this.activity);
        switch (id) {
            case R.id.tv_keyboard_punto: insertText(this.resources.getString(R.string.punto)); break;
            case R.id.tv_keyboard_coma: insertText(this.resources.getString(R.string.comma)); break;
            case R.id.tv_keyboard_punto_y_coma: insertText(this.resources.getString(R.string.punto_y_coma)); break;
            case R.id.tv_keyboard_dos_puntos: insertText(this.resources.getString(R.string.dos_puntos)); break;
            case R.id.tv_keyboard_exclamacion: insertText(this.resources.getString(R.string.exclamacion)); break;
            case R.id.tv_keyboard_interrogacion: insertText(this.resources.getString(R.string.interrogacion)); break;
            case R.id.tv_keyboard_space: insertText(" "); break;
            // The new-line key inserts the salto_linea_n resource, not a character written in
            // code.
            case R.id.iv_keyboard_return: insertText(this.resources.getString(R.string.salto_linea_n)); break;
            case R.id.iv_keyboard_backward_delete: deleteBackward(); break;
            case R.id.iv_keyboard_delete_word_with_cursor: deleteSelection(); break;
            case R.id.tv_keyboard_arroba: insertText(this.resources.getString(R.string.arroba)); break;
            case R.id.tv_keyboard_guion: insertText(this.resources.getString(R.string.guion)); break;
            case R.id.tv_keyboard_dolar: insertText(this.resources.getString(R.string.dolar)); break;
            case R.id.tv_keyboard_porcentaje: insertText(this.resources.getString(R.string.porcentaje)); break;
            case R.id.tv_keyboard_parentesis_abrir: insertText(this.resources.getString(R.string.parentesis_abrir)); break;
            case R.id.tv_keyboard_parentesis_cerrar: insertText(this.resources.getString(R.string.parentesis_cerrar)); break;
            case R.id.tv_keyboard_exclamacion_inicio: insertText(this.resources.getString(R.string.exclamacion_inicio)); break;
            case R.id.tv_keyboard_interrogacion_inicio: insertText(this.resources.getString(R.string.interrogacion_inicio)); break;
            case R.id.tv_lowercase: lowercase(); break;
            case R.id.tv_uppercase: uppercase(); break;
            case R.id.tv_capitalize: capitalize(); break;
            // The results key is handed to the host; with no listener, the tap does nothing.
            case R.id.tv_results: if (this.listener != null) this.listener.onResultsClicked(); break;
            case R.id.iv_cursor_to_left: moveCursorLeft(); break;
            case R.id.iv_cursor_to_right: moveCursorRight(); break;
            case R.id.iv_cursor_line_up: moveLineUp(); break;
            case R.id.iv_cursor_line_down: moveLineDown(); break;
            case R.id.iv_keyboard_forward_delete: deleteForward(); break;
            // The insert key opens the file insert fragment instead of editing text.
            case R.id.tv_ins_smallkeyboard: openSavedFile(); break;
            default: break;
        }
    }

    /**
     * Each of the four wiring overloads ignores a null view, so a key missing from the layout is
     * simply left unwired.
     */
    private void setupClick(TextView view) {
        if (view != null) view.setOnClickListener(this);
    }

    private void setupLongClick(TextView view) {
        if (view != null) view.setOnLongClickListener(this);
    }

    private void setupClick(ImageView view) {
        if (view != null) view.setOnClickListener(this);
    }

    private void setupLongClick(ImageView view) {
        if (view != null) view.setOnLongClickListener(this);
    }

    /**
     * Uses GONE, not INVISIBLE, so a hidden key gives up its place in the row.
     */
    private void setVisible(TextView view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setVisible(ImageView view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * These public per-key setters change only the current view. The next rebuildKeys overwrites
     * them from the ViewSettings flags through refreshFromSettings.
     */
    public void setPeriodVisible(boolean visible) {setVisible(this.periodButton, visible);}
    public void setCommaVisible(boolean visible) {setVisible(this.commaButton, visible);}
    public void setSemicolonVisible(boolean visible) {setVisible(this.semicolonButton, visible);}
    public void setColonVisible(boolean visible) {setVisible(this.colonButton, visible);}
    public void setExclamationVisible(boolean visible) {setVisible(this.exclamationButton, visible);}
    public void setQuestionVisible(boolean visible) {setVisible(this.questionButton, visible);}
    public void setDeleteWordVisible(boolean visible) {setVisible(this.deleteWordButton, visible);}
    public void setBackspaceVisible(boolean visible) {setVisible(this.backspaceButton, visible);}
    public void setNewLineVisible(boolean visible) {setVisible(this.newLineButton, visible);}
    public void setNewLineCheckVisible(boolean visible) {
        if (this.newLineCheckBox != null) {
            this.newLineCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    public void setSpaceVisible(boolean visible) {setVisible(this.spaceButton, visible);}
    public void setAtVisible(boolean visible) {setVisible(this.atButton, visible);}
    public void setHyphenVisible(boolean visible) {setVisible(this.hyphenButton, visible);}
    public void setDollarVisible(boolean visible) {setVisible(this.dollarButton, visible);}
    public void setPercentVisible(boolean visible) {setVisible(this.percentButton, visible);}
    public void setOpenParenVisible(boolean visible) {setVisible(this.openParenButton, visible);}
    public void setCloseParenVisible(boolean visible) {setVisible(this.closeParenButton, visible);}
    public void setOpenExclamationVisible(boolean visible) {setVisible(this.openExclamationButton, visible);}
    public void setOpenQuestionVisible(boolean visible) {setVisible(this.openQuestionButton, visible);}
    public void setLowercaseVisible(boolean visible) {setVisible(this.lowercaseButton, visible);}
    public void setUppercaseVisible(boolean visible) {setVisible(this.uppercaseButton, visible);}
    public void setCapitalizeVisible(boolean visible) {setVisible(this.capitalizeButton, visible);}
    public void setResultsVisible(boolean visible) {setVisible(this.resultsButton, visible);}
    public void setCursorLeftVisible(boolean visible) {setVisible(this.cursorLeftButton, visible);}
    public void setCursorRightVisible(boolean visible) {setVisible(this.cursorRightButton, visible);}
    public void setCursorUpVisible(boolean visible) {setVisible(this.cursorUpButton, visible);}
    public void setCursorDownVisible(boolean visible) {setVisible(this.cursorDownButton, visible);}
    public void setForwardDeleteVisible(boolean visible) {setVisible(this.forwardDeleteButton, visible);}
    public void setExpandVisible(boolean visible) {setVisible(this.expandButton, visible);}

    /**
     * Uses INVISIBLE, unlike the single keys, so the hidden container keeps its space in the
     * layout.
     */
    public void setContainerVisible(boolean visible) {
        if (this.keyboardContainer != null) {
            this.keyboardContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * False after release, when the container was not found, or when the container is INVISIBLE or
     * GONE.
     */
    public boolean isKeyboardVisible() {
        return this.keyboardContainer != null && this.keyboardContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * keyId is a key name as produced by keyNameForId. The row is rebuilt at once, so the new
     * order shows immediately; what happens to a key already in that slot is decided by
     * ViewSettings.assignPosition.
     */
    public void saveKeyEntry(String keyId, int position) {
        if (this.keyboard != null) {
            this.keyboard.assignPosition(keyId, position);
        }
        rebuildKeys();
    }

    /**
     * Restores the default flags in ViewSettings only; the views change on the next rebuildKeys.
     */
    private void resetKeyboard() {
        if (this.keyboard != null) this.keyboard.setDefaultViews();
    }

    /**
     * Copies each ViewSettings flag onto its key view. rebuildKeys calls it just before re-adding
     * the views.
     */
    private void refreshFromSettings() {
        if (this.keyboard == null) return;
        setNewLineCheckVisible(this.keyboard.isViewCheckBoxNewLine());
        setPeriodVisible(this.keyboard.isViewPunto());
        setCommaVisible(this.keyboard.isViewComa());
        setSemicolonVisible(this.keyboard.isViewPuntoYComa());
        setColonVisible(this.keyboard.isViewDosPuntos());
        setExclamationVisible(this.keyboard.isViewExclamacion());
        setQuestionVisible(this.keyboard.isViewInterrogacion());
        setDeleteWordVisible(this.keyboard.isViewDeleteUntilLastWhiteSpace());
        setBackspaceVisible(this.keyboard.isViewDeleteLastLetter());
        setNewLineVisible(this.keyboard.isViewStarNewLine());
        setSpaceVisible(this.keyboard.isViewWhiteSpace());
        setAtVisible(this.keyboard.isViewArroba());
        setHyphenVisible(this.keyboard.isViewGuion());
        setDollarVisible(this.keyboard.isViewDolar());
        setPercentVisible(this.keyboard.isViewPorcentaje());
        setOpenParenVisible(this.keyboard.isViewParentesisAbrir());
        setCloseParenVisible(this.keyboard.isViewParentesisCerrar());
        setOpenExclamationVisible(this.keyboard.isViewExclamacionInicio());
        setOpenQuestionVisible(this.keyboard.isViewInterrogacionInicio());
        setLowercaseVisible(this.keyboard.isViewLowercase());
        setUppercaseVisible(this.keyboard.isViewUppercase());
        setCapitalizeVisible(this.keyboard.isViewCapitalize());
        setResultsVisible(this.keyboard.isViewResults());
        setCursorLeftVisible(this.keyboard.isViewCursorToLeft());
        setCursorRightVisible(this.keyboard.isViewCursorToRight());
        setCursorUpVisible(this.keyboard.isViewCursorUp());
        setCursorDownVisible(this.keyboard.isViewCursorDown());
        setForwardDeleteVisible(this.keyboard.isViewForwardDelete());
        setExpandVisible(this.keyboard.isViewInsert());
    }

    /**
     * Inserts at the selection start and leaves any selected text in place; for example, "abc"
     * with the cursor at 1 and "," gives "a,bc". A negative start, meaning no cursor, skips the
     * whole call. Otherwise edit mode is re-enabled and the editor state reset afterwards, even
     * when the insert threw.
     */
    private void insertText(String value) {
        if (this.editor == null) return;

        int startPos = this.editor.getSelectionStart();
        if (startPos < 0) return;

        Editable editable = this.editor.getEditable();
        if (editable != null) {
            try {
                editable.insert(startPos, value);
            } catch (Exception e) {
                UiUtils.logError(TAG,"ko" + e);
            }
        } else {
            // With no Editable buffer, the value is passed to showMessage4 instead.
            this.editor.showMessage4(value);
        }
        this.editor.setEditEnabled(true);
        this.editor.resetState();
    }

    /**
     * Removes the one character before the cursor; at position 5 it deletes range 4 to 5. At 0
     * there is nothing before the cursor, so it returns. The selection end is ignored.
     */
    private void deleteBackward() {
        if (this.editor == null) return;

        int startPos = this.editor.getSelectionStart();
        if (startPos <= 0) return;

        Editable editable = this.editor.getEditable();
        if (editable != null) {
            try {
                editable.delete(startPos - 1, startPos);
            } catch (Exception e) {
                UiUtils.logError(TAG,"ko " + e);
            }
        }
    }

    /**
     * Removes the character after the cursor. With a text length of 10, cursor 9 deletes range 9
     * to 10, while cursor 10 is past the last index 9 and shows the end message instead.
     */
    private void deleteForward() {
        if (this.editor == null) return;

        int startPos = this.editor.getSelectionStart();
        if (startPos < 0) return;

        Editable editable = this.editor.getEditable();
        if (editable != null && startPos > editable.length() - 1) {
            showMessage(R.string.end);
        } else {
            if (editable != null) {
                try {
                    editable.delete(startPos, startPos + 1);
                } catch (Exception e) {
                    UiUtils.logError(TAG,"ko " + e);
                }
            }
        }
    }

    /**
     * Uses FileNames.isBlank and reports text_box_is_empty through the listener. The cursor, case
     * and word-delete actions call it as their first check.
     */
    private boolean validateNotEmpty(String text) {
        if (FileNames.isBlank(text)) {
            showMessage(R.string.text_box_is_empty);
            return false;
        }
        return true;
    }

    /**
     * Every cursor move goes through setCursorPosition followed by resetState. Line moves use the
     * offset LineNavigator computes from the EditText.
     */
    private void setCursorPosition(int position) {
        if (this.editor != null) {
            this.editor.setCursorPosition(position);
            this.editor.resetState();
        }
    }

    /**
     * Returns the selection start, or 0 when there is no editor. A negative start (no cursor) is
     * fixed by first moving the cursor to 0, so callers get 0 or more.
     */
    private int getCursorPosition() {
        if (this.editor == null) return 0;

        int startPos = this.editor.getSelectionStart();
        if (startPos < 0) {
            setCursorPosition(0);
            startPos = 0;
        }
        return startPos;
    }

    /**
     * Blank text shows a message and nothing moves; with no EditText, nothing moves either.
     */
    private void moveLineUp() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            EditText editText = this.editor.getEditText();
            if (editText != null) {
                setCursorPosition(LineNavigator.getPreviousLineOffset(editText));
            }
        }
    }

    private void moveLineDown() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            EditText editText = this.editor.getEditText();
            if (editText != null) {
                setCursorPosition(LineNavigator.getNextLineOffset(editText));
            }
        }
    }

    /**
     * Steps one character left from getCursorPosition, for example from 3 to 2.
     */
    private void moveCursorLeft() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            int cursorPos = getCursorPosition();
            if (cursorPos < 0) return;
            setCursorPosition(cursorPos - 1);
        }
    }

    /**
     * Steps one character right, for example from 3 to 4; no upper bound is checked here.
     */
    private void moveCursorRight() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            int cursorPos = getCursorPosition();
            setCursorPosition(cursorPos + 1);
        }
    }

    /**
     * lowercase, uppercase and capitalize share this shape: check the editor, reject blank text,
     * then rewrite the range TextRange chooses around the selection.
     */
    private void lowercase() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            lowercaseSelection(text);
        }
    }

    private void uppercase() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            uppercaseSelection(text);
        }
    }

    private void capitalize() {
        if (this.editor == null) return;

        String text = this.editor.getText();
        if (validateNotEmpty(text)) {
            applyCapitalize(text);
        }
    }

    /**
     * Does nothing once the listener is gone.
     */
    private void showMessage(int id) {
        if (this.listener != null) this.listener.showMessageRes(id);
    }

    /**
     * Gets a range from the text and the selection start through TextRange.getRange and deletes
     * it. When the range is empty, with start equal to end, the replace changes nothing, and
     * deleteBackward removes the one character before the cursor instead. It is public, so the
     * host can call it outside the key as well.
     */
    public void deleteSelection() {
        if (this.editor == null) return;

        Editable editable = this.editor.getEditable();
        if (editable != null) {
            String text = editable.toString();
            if (!validateNotEmpty(text)) return;
            int[] range = TextRange.getRange(text, this.editor.getSelectionStart());
            if (range == null) return;
            replaceRange(editable, range, "");
            if (range[0] == range[1]) deleteBackward();
        }
    }

    /**
     * Opens InsertFragment for the host's current path. It does nothing when the listener is gone,
     * when input is locked, or when the path is null or empty, and the first and last of these
     * cases are logged. The cast requires an AppCompatActivity.
     */
    public void openSavedFile() {
        if (this.listener == null) {
            UiUtils.logError(TAG,"ko listener null");
            return;
        }

        if (this.listener.isInputLocked()) return;

        String absPath = this.listener.getAbsPath();
        if (absPath == null || absPath.length() <= 0) {
            UiUtils.logError(TAG,"ko absPathAndroid null");
            return;
        }

        InsertFragment.showFragment((AppCompatActivity) this.activity, absPath);
    }

    /**
     * The editor must be non-null, which its caller checks. The range comes from the text snapshot
     * and the selection bounds but is applied to the live Editable, so both must hold the same
     * content. TextRange.capitalizeText rewrites the range text.
     */
    private void applyCapitalize(String text) {
        int startPos = this.editor.getSelectionStart();
        int endPos = this.editor.getSelectionEnd();
        if (startPos < 0) return;
        Editable editable = this.editor.getEditable();
        int[] range = TextRange.getRange(text, startPos, endPos);
        String correctedText = TextRange.getRangeText(text, range);
        correctedText = TextRange.capitalizeText(correctedText);
        replaceRange(editable, range, correctedText);
    }

    private void lowercaseSelection(String text) {
        int startPos = this.editor.getSelectionStart();
        int endPos = this.editor.getSelectionEnd();
        if (startPos < 0) return;
        Editable editable = this.editor.getEditable();
        int[] range = TextRange.getRange(text, startPos, endPos);
        String correctedText = TextRange.getRangeText(text, range);
        try {
            // No-argument toLowerCase uses the device's default locale. If it throws, the original
            // range text is written back.
            correctedText = correctedText.toLowerCase();
        } catch (Exception e) {
            UiUtils.logError(TAG,"ko " + e);
        }
        replaceRange(editable, range, correctedText);
    }

    private void uppercaseSelection(String text) {
        int startPos = this.editor.getSelectionStart();
        int endPos = this.editor.getSelectionEnd();
        if (startPos < 0) return;
        Editable editable = this.editor.getEditable();
        int[] range = TextRange.getRange(text, startPos, endPos);
        String correctedText = TextRange.getRangeText(text, range);
        try {
            // Same locale rule as above. Upper-casing can change the length, for example "ß"
            // becomes "SS", which Editable.replace accepts because the replacement may have any
            // length.
            correctedText = correctedText.toUpperCase();
        } catch (Exception e) {
            UiUtils.logError(TAG,"ko " + e);
        }
        replaceRange(editable, range, correctedText);
    }

    /**
     * Replaces the span from range[0] to range[1] with text. A null editable or range does
     * nothing, and any exception from replace, such as an out-of-bounds index, is only logged.
     */
    private void replaceRange(Editable editable, int[] range, String text) {
        if (editable == null || range == null) {
            return;
        }

        try {
            editable.replace(range[0], range[1], text);
        } catch (Exception e) {
            UiUtils.logError(TAG,"ko " + e);
        }
    }
}
