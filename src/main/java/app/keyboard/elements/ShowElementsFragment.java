/*
 * Shows an 18-row checklist of keyboard and editor controls and applies each toggle. createItems
 * builds the rows through buildOptions, taking each starting state from the host's
 * KeyboardOptionsListener where it offers a getter, otherwise from helper, otherwise a fixed
 * default. A toggle at a position is routed by the switch in onItemToggled, which writes helper
 * flags for some rows and forwards the change to the listener. The last row instead opens the
 * reset dialog, and onResetConfirmed then pushes a fixed set of defaults. Row order in
 * buildOptions, the case numbers and the reset position 17 must stay in step.
 */
package app.keyboard.elements;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import app.preferences.UiUtils;
import app.ui.dialog.base.BaseDialogFragment;

import com.valrelin.vttvfullpro.R;

import java.util.ArrayList;
import java.util.List;

public class ShowElementsFragment extends CheckListDialog {

    public interface KeyboardOptionsListener {
        boolean isSymbolsKeyboardEnabled();

        void setSymbolsKeyboardEnabled(boolean enabled);

        boolean isMicTopEnabled();

        void setMicTopEnabled(boolean enabled);

        void setResultsSpinnerEnabled(boolean enabled);

        void setBarLinesEnabled(boolean enabled);

        void setBarPagesEnabled(boolean enabled);

        void setDeleteAllEnabled(boolean enabled);

        void setCopyEnabled(boolean enabled);

        void setPasteEnabled(boolean enabled);

        void setUndoEnabled(boolean enabled);

        void setRedoEnabled(boolean enabled);

        void setCursorToEndEnabled(boolean enabled);

        void setDeleteWordEnabled(boolean enabled);

        void setInsertEnabled(boolean enabled);

        void setPitchRateEnabled(boolean enabled);

        boolean isMegaphoneEnabled();

        void setMegaphoneEnabled(boolean enabled);

        void setMicDownEnabled(boolean enabled);

        void setSafEnabled(boolean enabled);
    }

    /**
     * Set in onAttach to the host context and cleared in onDetach; between those calls it is the
     * host itself.
     */
    private KeyboardOptionsListener listener;

    private static ShowElementsFragment newInstance() {
        return new ShowElementsFragment();
    }

    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, newInstance());
    }

    @Override
    protected void inflateContent() {
        titleResId = R.string.show_elements_on_ui;
    }

    /**
     * Fills the three parallel arrays at the same index, one row per block, then advances the
     * index, so all three must hold at least 18 slots because the last write is at index 17. Where
     * neither listener nor helper is available, rows start checked except bar lines, bar pages,
     * pitch rate, mic bottom and SAF. The reset row always starts unchecked.
     */
    private void buildOptions(int[] icons, CharSequence[] titles, boolean[] checked) {
        int index = 0;

        icons[index] = 0;
        // A space and a tab separate the symbols text from the small-keyboard text in one title;
        // bind strips only the tab, and only for the checkbox description.
        titles[index] = resources.getString(R.string.symbols_small_keyboard) + " \t" + resources.getString(R.string.small_keyboard);
        boolean showKeyboard = true;
        // The listener's answer takes priority for this row; helper is asked only when there is no
        // listener, and true is used when neither exists.
        if (listener != null) {
            showKeyboard = listener.isSymbolsKeyboardEnabled();
        } else if (helper != null) {
            showKeyboard = helper.isShowMyKeyboard();
        }
        checked[index++] = showKeyboard;

        icons[index] = R.drawable.ic_mic_black_36dp;
        titles[index] = resources.getString(R.string.fab_mic_top_title);
        boolean showMicTop = true;
        if (listener != null) {
            showMicTop = listener.isMicTopEnabled();
        } else if (helper != null) {
            showMicTop = helper.isShowFabMicTop();
        }
        checked[index++] = showMicTop;

        icons[index] = 0;
        // A leading space and two tabs indent this title; they stay in the shown label.
        titles[index] = " \t\t" + resources.getString(R.string.results_voice_to_text);
        // Without helper this row starts checked, unlike the rows written as helper != null &&
        // ..., which start unchecked.
        checked[index++] = helper == null || helper.isShowSpinnerResults();

        icons[index] = 0;
        titles[index] = " \t\t" + resources.getString(R.string.bar_lines);
        checked[index++] = helper != null && helper.isShowSeekbarLines();

        icons[index] = 0;
        titles[index] = " \t\t" + resources.getString(R.string.bar_pages) + " (" + resources.getString(R.string.tv_plus) + ")";
        checked[index++] = helper != null && helper.isBarPages();

        // Prefix shared by rows 5 to 12, e.g. the button string, a space, then the copy text
        // string for row 6.
        String extra = resources.getString(R.string.button) + " ";
        icons[index] = R.drawable.ic_close_grey600_24dp;
        titles[index] = extra + resources.getString(R.string.delete_all_text);
        checked[index++] = helper == null || helper.isButtonDeleteAllTextVisible();

        icons[index] = R.drawable.ic_content_copy_grey600_24dp;
        titles[index] = extra + resources.getString(R.string.copy_text);
        checked[index++] = helper == null || helper.isButtonCopyTextVisible();

        icons[index] = R.drawable.ic_content_paste_grey600_24dp;
        titles[index] = extra + resources.getString(R.string.paste_text);
        checked[index++] = helper == null || helper.isButtonPasteTextVisible();

        icons[index] = R.drawable.ic_undo_grey600_24dp;
        titles[index] = extra + resources.getString(R.string.undo_text);
        checked[index++] = helper == null || helper.isButtonUndoTextVisible();

        icons[index] = R.drawable.ic_redo_grey600_24dp;
        titles[index] = extra + resources.getString(R.string.redo_text);
        checked[index++] = helper == null || helper.isButtonRedoTextVisible();

        icons[index] = R.drawable.ic_arrow_down_grey_rotate;
        titles[index] = extra + resources.getString(R.string.cursor_to_end);
        checked[index++] = helper == null || helper.isButtonCursorToEndVisible();

        icons[index] = R.drawable.ic_close_box_grey600_24dp;
        titles[index] = extra + resources.getString(R.string.delete_word_with_cursor);
        checked[index++] = helper == null || helper.isButtonDeleteWordVisible();

        icons[index] = 0;
        // Row 12 puts the ins string first, then two spaces and two tabs, then the button prefix
        // and the insert string.
        titles[index] = resources.getString(R.string.ins) + "  \t\t" + extra + resources.getString(R.string.insert);
        checked[index++] = helper == null || helper.isInsInEtVisible();

        icons[index] = R.drawable.ic_speedometer_black_24dp;
        titles[index] = " \t\t" + resources.getString(R.string.bars_pitch_rate);
        checked[index++] = helper != null && helper.isShowSeekbarPitchRate();

        icons[index] = R.drawable.ic_megaphone;
        // The newline puts the note about hiding pitch rate on a second title line.
        titles[index] = resources.getString(R.string.megaphone) + "\n(" + resources.getString(R.string.off) + " " + resources.getString(R.string.will_hide_btn_pitch_rate) + ")";
        boolean megaphoneEnabled = true;
        if (listener != null) {
            megaphoneEnabled = listener.isMegaphoneEnabled();
        } else if (helper != null) {
            megaphoneEnabled = helper.isShowFabMegaphone();
        }
        checked[index++] = megaphoneEnabled;

        icons[index] = R.drawable.ic_mic_black_36dp;
        titles[index] = resources.getString(R.string.fab_mic_down_title) + "\n(" + resources.getString(R.string.on) + " " + resources.getString(R.string.will_hide_megaphone) + ")";
        checked[index++] = helper != null && helper.isShowFabMicBottom();

        icons[index] = 0;
        titles[index] = " \t\t" + resources.getString(R.string.SAF);
        checked[index++] = helper != null && helper.isSafVisible();

        // Position 17 is an action rather than a setting: its box starts unchecked, and
        // handleSpecialItem catches row clicks on it.
        icons[index] = android.R.drawable.ic_menu_revert;
        titles[index] = resources.getString(R.string.reset_positions_keyboard);
        checked[index++] = false;
    }

    @Override
    protected List<ShowElementItem> createItems() {
        // Must equal the number of rows buildOptions writes. Fewer slots throw
        // ArrayIndexOutOfBoundsException there; more leave trailing rows with null titles and icon
        // 0.
        final int NUM_ITEMS = 18;
        int[] icons = new int[NUM_ITEMS];
        CharSequence[] array = new CharSequence[NUM_ITEMS];
        boolean[] checked = new boolean[NUM_ITEMS];
        buildOptions(icons, array, checked);
        List<ShowElementItem> items = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            // Each row's position is its array index, the same number onItemToggled switches on.
            // The cast holds because every title is built by String concatenation.
            items.add(new ShowElementItem(icons[i], (String) array[i], checked[i], i));
        }
        return items;
    }

    // the last row resets the keyboard positions instead of toggling
    private boolean handleSpecialItem(int position) {
        // 17 is the index of the reset row written last by buildOptions, so it must track
        // NUM_ITEMS - 1.
        if (position == 17) {
            showResetDialog();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClicked(int position) {
        // Row clicks on position 17 never reach the superclass handling.
        if (handleSpecialItem(position)) {
            return;
        }
        super.onItemClicked(position);
    }

    @Override
    protected void onItemToggled(int position, boolean checked) {
        UiUtils.logDebug(className, "onClickPosition " + position + " , " + checked);
        // Without helper no row is applied, not even the rows that only call the listener.
        if (helper == null) {
            return;
        }
        switch (position) {
            // Rows 0 and 1 share the combined keyboard-and-top-mic flag. Turning either one on
            // sets it true, while turning one off clears it only when the other is already off.
            // For example, unchecking row 0 while helper still reports the top mic shown leaves
            // the combined flag as it was.
            case 0:
                helper.setShowMyKeyboard(checked);
                if (checked) {
                    helper.setShowKeyboardAndMicTop(true);
                } else if (!helper.isShowFabMicTop()) {
                    helper.setShowKeyboardAndMicTop(false);
                }
                if (listener != null) {
                    listener.setSymbolsKeyboardEnabled(checked);
                }
                break;
            case 1:
                helper.setShowFabMicTop(checked);
                if (checked) {
                    helper.setShowKeyboardAndMicTop(true);
                } else if (!helper.isShowMyKeyboard()) {
                    helper.setShowKeyboardAndMicTop(false);
                }
                if (listener != null) {
                    listener.setMicTopEnabled(checked);
                }
                break;
            // Rows 2, 3, 4, 14, 15 and 16 write no helper flag here; the change goes only through
            // the listener, so with no host attached it is dropped.
            case 2:
                if (listener != null) {
                    listener.setResultsSpinnerEnabled(checked);
                }
                break;
            case 3:
                if (listener != null) {
                    listener.setBarLinesEnabled(checked);
                }
                break;
            case 4:
                if (listener != null) {
                    listener.setBarPagesEnabled(checked);
                }
                break;
            case 5:
                helper.setButtonDeleteAllTextVisible(checked);
                if (listener != null) {
                    listener.setDeleteAllEnabled(checked);
                }
                break;
            case 6:
                helper.setButtonCopyTextVisible(checked);
                if (listener != null) {
                    listener.setCopyEnabled(checked);
                }
                break;
            case 7:
                helper.setButtonPasteTextVisible(checked);
                if (listener != null) {
                    listener.setPasteEnabled(checked);
                }
                break;
            case 8:
                helper.setButtonUndoTextVisible(checked);
                if (listener != null) {
                    listener.setUndoEnabled(checked);
                }
                break;
            case 9:
                helper.setButtonRedoTextVisible(checked);
                if (listener != null) {
                    listener.setRedoEnabled(checked);
                }
                break;
            case 10:
                helper.setButtonCursorToEndVisible(checked);
                if (listener != null) {
                    listener.setCursorToEndEnabled(checked);
                }
                break;
            case 11:
                helper.setButtonDeleteWordVisible(checked);
                if (listener != null) {
                    listener.setDeleteWordEnabled(checked);
                }
                break;
            case 12:
                helper.setInsInEtVisible(checked);
                if (listener != null) {
                    listener.setInsertEnabled(checked);
                }
                break;
            case 13:
                helper.setShowSeekbarPitchRate(checked);
                if (listener != null) {
                    listener.setPitchRateEnabled(checked);
                }
                break;
            case 14:
                if (listener != null) {
                    listener.setMegaphoneEnabled(checked);
                }
                break;
            case 15:
                if (listener != null) {
                    listener.setMicDownEnabled(checked);
                }
                break;
            case 16:
                if (listener != null) {
                    listener.setSafEnabled(checked);
                }
                break;
            // Row 17 also opens the reset dialog when toggled through this path, matching
            // handleSpecialItem.
            case 17:
                showResetDialog();
                break;
        }
    }

    @Override
    protected void onResetConfirmed() {
        // Each default below is written to helper, sent to the listener, or both. With either one
        // missing, nothing is reset, not even the half that is present.
        if (helper == null || listener == null) {
            return;
        }
        // show keyboard and top mic
        helper.setShowKeyboardAndMicTop(true);

        // --------- Show _ AllKeyboard / Symbols
        helper.setShowMyKeyboard(true);
        // Rows 0 and 1 both return to on, which agrees with the combined flag set just above.
        listener.setSymbolsKeyboardEnabled(true);

        // mic top
        helper.setShowFabMicTop(true);
        listener.setMicTopEnabled(true);

        // results spinner
        listener.setResultsSpinnerEnabled(true);

        // --------- bar lines, bar pages
        listener.setBarLinesEnabled(false);
        // Reset defaults differ from the no-source defaults in buildOptions: bar pages here, and
        // pitch rate below, come back on although they start unchecked there without helper.
        listener.setBarPagesEnabled(true);

        // --------- Buttons
        // delete all clear button
        helper.setButtonDeleteAllTextVisible(true);
        listener.setDeleteAllEnabled(true);

        // copy to clipboard button
        helper.setButtonCopyTextVisible(true);
        listener.setCopyEnabled(true);

        // paste from clipboard button
        helper.setButtonPasteTextVisible(true);
        listener.setPasteEnabled(true);

        // undo button
        helper.setButtonUndoTextVisible(true);
        listener.setUndoEnabled(true);

        // redo button
        helper.setButtonRedoTextVisible(true);
        listener.setRedoEnabled(true);

        // --------- Buttons CURSOR positions
        // cursor to end
        helper.setButtonCursorToEndVisible(false);
        // Cursor-to-end, delete-word and insert are reset to hidden, although buildOptions shows
        // them checked when helper is missing.
        listener.setCursorToEndEnabled(false);

        // delete word button
        helper.setButtonDeleteWordVisible(false);
        listener.setDeleteWordEnabled(false);

        // insert word button
        helper.setInsInEtVisible(false);
        listener.setInsertEnabled(false);

        // pitch rate
        helper.setShowSeekbarPitchRate(true);
        listener.setPitchRateEnabled(true);

        // megaphone
        listener.setMegaphoneEnabled(true);

        // mic bottom and SAF
        listener.setMicDownEnabled(false);
        // The results spinner, megaphone, mic bottom and SAF are reset only through the listener,
        // with no helper write, just as their toggles work.
        listener.setSafEnabled(false);

        // Shown last, after every default has been written.
        showResetMessage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement KeyboardOptionsListener, otherwise attaching throws. After a
        // successful attach the listener is non-null until onDetach() clears it.
        if (context instanceof KeyboardOptionsListener) {
            listener = (KeyboardOptionsListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + KeyboardOptionsListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it makes buildOptions fall back to helper and makes toggles skip listener calls
        // until the next attach.
        listener = null;

    }

}
