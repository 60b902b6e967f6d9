package common.base.app.core.features.keyboard;

import androidx.appcompat.app.AppCompatActivity;

import app.keyboard.order.KeyboardOptions;
import app.ui.dialog.base.BaseDialogFragment;

/**
 * The dialog of the menu item "show elements in keyboard": shows or hides each keyboard key (see
 * KeyboardOptions). The host activity implements KeyboardOptions.OrderCallback.
 */
public class KeyboardOrderDialog extends KeyboardOptions {

    public static void show(AppCompatActivity activity) {
        BaseDialogFragment.showFragment(activity, new KeyboardOrderDialog());
    }
}
