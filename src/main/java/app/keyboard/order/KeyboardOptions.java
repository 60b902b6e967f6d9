package app.keyboard.order;

import android.content.Context;

import app.keyboard.elements.CheckListDialog;
import app.keyboard.elements.ShowElementItem;

import com.valrelin.vttvfullpro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with one checkable row for each of the 29 keyboard keys, read from and written to the
 * visibility flags of ViewSettings, and a last row that resets the keyboard. After each change the
 * host is called back so that it rebuilds the keyboard row.
 */
public abstract class KeyboardOptions extends CheckListDialog {

    /**
     * Implemented by the screen that shows the keyboard row.
     */
    public interface OrderCallback {
        void resetKeyboardPanel();
    }

    /** Rows 0 to 28 are the keys in their default order; this last row resets the keyboard. */
    private static final int RESET_ROW = 29;

    private OrderCallback callback;
    private ViewSettings viewSettings;

    @Override
    protected void inflateContent() {
        titleResId = R.string.menu_title_show_elements_in_keyboard;
    }

    private ViewSettings getViewSettings() {
        if (viewSettings == null && appContext != null) viewSettings = new ViewSettings(appContext, resources);
        return viewSettings;
    }

    @Override
    protected List<ShowElementItem> createItems() {
        List<ShowElementItem> items = new ArrayList<>();
        ViewSettings settings = getViewSettings();
        for (int row = 0; row < RESET_ROW; row++) {
            items.add(new ShowElementItem(iconOf(row), " \t" + labelOf(row),
                    settings == null || isKeyVisible(settings, row), row));
        }
        items.add(new ShowElementItem(android.R.drawable.ic_menu_revert,
                getString(R.string.reset_positions_keyboard), false, RESET_ROW));
        return items;
    }

    @Override
    public void onItemClicked(int position) {
        // The reset row opens its confirmation instead of toggling.
        if (position == RESET_ROW) {
            showResetDialog();
            return;
        }
        super.onItemClicked(position);
    }

    @Override
    protected void onItemToggled(int position, boolean isChecked) {
        ViewSettings settings = getViewSettings();
        if (settings == null || position == RESET_ROW) return;
        setKeyVisible(settings, position, isChecked);
        if (callback != null) callback.resetKeyboardPanel();
    }

    /**
     * Every key shown again, in its default slot.
     */
    @Override
    protected void onResetConfirmed() {
        ViewSettings settings = getViewSettings();
        if (settings == null) return;
        settings.setDefaultViews();
        settings.setDefaultPositions();
        if (callback != null) callback.resetKeyboardPanel();
        showResetMessage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OrderCallback) callback = (OrderCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    private static int iconOf(int row) {
        switch (row) {
            case 7: return R.drawable.ic_keyboard_return_grey600_24dp;
            case 9: return R.drawable.ic_backspace_grey600_24dp;
            case 10: return R.drawable.ic_close_box_grey600_24dp;
            case 23: return R.drawable.ic_arrow_left_grey_rotate;
            case 24: return R.drawable.ic_arrow_right_grey600_24dp;
            case 25: return R.drawable.ic_arrow_up_grey_rotate;
            case 26: return R.drawable.ic_arrow_down_grey_rotate;
            case 27: return R.drawable.ic_backspace_grey600_24dp_rotate;
            default: return 0;
        }
    }

    private String labelOf(int row) {
        switch (row) {
            case 0: return getString(R.string.make_new_line_after_each_record);
            case 1: return getString(R.string.punto);
            case 2: return getString(R.string.comma);
            case 3: return getString(R.string.punto_y_coma);
            case 4: return getString(R.string.dos_puntos);
            case 5: return getString(R.string.exclamacion);
            case 6: return getString(R.string.interrogacion);
            case 7: return getString(R.string.key_new_line);
            case 8: return getString(R.string.key_space);
            case 9: return getString(R.string.key_backspace);
            case 10: return getString(R.string.key_delete_word);
            case 11: return getString(R.string.arroba);
            case 12: return getString(R.string.guion);
            case 13: return getString(R.string.dolar);
            case 14: return getString(R.string.porcentaje);
            case 15: return getString(R.string.parentesis_abrir);
            case 16: return getString(R.string.parentesis_cerrar);
            case 17: return getString(R.string.exclamacion_inicio);
            case 18: return getString(R.string.interrogacion_inicio);
            case 19: return getString(R.string.key_lowercase);
            case 20: return getString(R.string.key_uppercase);
            case 21: return getString(R.string.key_capitalize);
            case 22: return getString(R.string.results_voice_to_text);
            case 23: return getString(R.string.key_cursor_left);
            case 24: return getString(R.string.key_cursor_right);
            case 25: return getString(R.string.key_cursor_up);
            case 26: return getString(R.string.key_cursor_down);
            case 27: return getString(R.string.key_forward_delete);
            default: return getString(R.string.ins);
        }
    }

    private static boolean isKeyVisible(ViewSettings settings, int row) {
        switch (row) {
            case 0: return settings.isViewCheckBoxNewLine();
            case 1: return settings.isViewPunto();
            case 2: return settings.isViewComa();
            case 3: return settings.isViewPuntoYComa();
            case 4: return settings.isViewDosPuntos();
            case 5: return settings.isViewExclamacion();
            case 6: return settings.isViewInterrogacion();
            case 7: return settings.isViewStarNewLine();
            case 8: return settings.isViewWhiteSpace();
            case 9: return settings.isViewDeleteLastLetter();
            case 10: return settings.isViewDeleteUntilLastWhiteSpace();
            case 11: return settings.isViewArroba();
            case 12: return settings.isViewGuion();
            case 13: return settings.isViewDolar();
            case 14: return settings.isViewPorcentaje();
            case 15: return settings.isViewParentesisAbrir();
            case 16: return settings.isViewParentesisCerrar();
            case 17: return settings.isViewExclamacionInicio();
            case 18: return settings.isViewInterrogacionInicio();
            case 19: return settings.isViewLowercase();
            case 20: return settings.isViewUppercase();
            case 21: return settings.isViewCapitalize();
            case 22: return settings.isViewResults();
            case 23: return settings.isViewCursorToLeft();
            case 24: return settings.isViewCursorToRight();
            case 25: return settings.isViewCursorUp();
            case 26: return settings.isViewCursorDown();
            case 27: return settings.isViewForwardDelete();
            default: return settings.isViewInsert();
        }
    }

    private static void setKeyVisible(ViewSettings settings, int row, boolean visible) {
        switch (row) {
            case 0: settings.setViewCheckBoxNewLine(visible); break;
            case 1: settings.setViewPunto(visible); break;
            case 2: settings.setViewComa(visible); break;
            case 3: settings.setViewPuntoYComa(visible); break;
            case 4: settings.setViewDosPuntos(visible); break;
            case 5: settings.setViewExclamacion(visible); break;
            case 6: settings.setViewInterrogacion(visible); break;
            case 7: settings.setViewStarNewLine(visible); break;
            case 8: settings.setViewWhiteSpace(visible); break;
            case 9: settings.setViewDeleteLastLetter(visible); break;
            case 10: settings.setViewDeleteUntilLastWhiteSpace(visible); break;
            case 11: settings.setViewArroba(visible); break;
            case 12: settings.setViewGuion(visible); break;
            case 13: settings.setViewDolar(visible); break;
            case 14: settings.setViewPorcentaje(visible); break;
            case 15: settings.setViewParentesisAbrir(visible); break;
            case 16: settings.setViewParentesisCerrar(visible); break;
            case 17: settings.setViewExclamacionInicio(visible); break;
            case 18: settings.setViewInterrogacionInicio(visible); break;
            case 19: settings.setViewLowercase(visible); break;
            case 20: settings.setViewUppercase(visible); break;
            case 21: settings.setViewCapitalize(visible); break;
            case 22: settings.setViewResults(visible); break;
            case 23: settings.setViewCursorToLeft(visible); break;
            case 24: settings.setViewCursorToRight(visible); break;
            case 25: settings.setViewCursorUp(visible); break;
            case 26: settings.setViewCursorDown(visible); break;
            case 27: settings.setViewForwardDelete(visible); break;
            case 28: settings.setViewInsert(visible); break;
            default: break;
        }
    }
}
