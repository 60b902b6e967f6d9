/*
 * Shows a dialog that lets the user move a view to a new position from 1 to 29, passing the chosen
 * number back to the hosting Activity. show builds the fragment through newInstance, which stores
 * the arguments in a Bundle; onCreate reads them back into fields, and bindView fills the labels
 * and keeps the position input. The Activity must implement OrderListener; onAttach stores it and
 * onDetach clears it. Pressing the positive button checks the typed value and either reports the
 * position or sends an error message through the listener.
 */
package app.keyboard.order;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.R;
import app.preferences.UiUtils;
import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.ConfigurableDialogFragment;

public class KeyboardOrderDialog extends ConfigurableDialogFragment {


    /**
     * Callbacks the host Activity receives: a message given as a string resource, a message given
     * as ready-made text, or the accepted position together with the view name taken from the
     * arguments.
     */
    public interface OrderListener {
        void showMessageRes(int strRes);

        void showMessage2(String str);

        void onPositionSelected(String nameView, int index);
    }

    private OrderListener listener;
    private String viewName;
    private String actualPosition;
    private String textHas;
    private String explanation;
    private int drawableResId;

    private EditText positionInput;

    private Resources resources;

    /**
     * Android recreates fragments through a public no-argument constructor, so all inputs travel
     * in the argument Bundle rather than through constructor parameters.
     */
    public KeyboardOrderDialog() {
        super();
    }

    @Override
    protected void inflateContent() {
        titleResId = R.string.swap_with_position;
    }

    /**
     * Returns an empty string when no Resources are available; otherwise, with actualPosition "5",
     * it builds "<actual_position> 5", a line break, then "<swap_with_position> <one_to_>29)".
     */
    private String buildPositionHint() {
        String str = "";

        if (resources == null) {
            resources = getResources();
        }

        if (resources != null) {
            String leftLabel = resources.getString(R.string.actual_position);
            str = leftLabel + " " + actualPosition;
            str = str + "\n" + resources.getString(R.string.swap_with_position);
            str = str + " " + resources.getString(R.string.one_to_);
            // Concatenating the int appends the digits "29", the same upper bound that
            // validatePosition enforces.
            str = str + 29 + ")";
        }

        return str;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.keyboard_order_layout;
    }

    /**
     * The Bundle keys written here must match the ones onCreate reads; the arguments are kept when
     * the fragment is recreated.
     */
    private static KeyboardOrderDialog newInstance(
            String viewName,
            String actualPosition,
            String textHas,
            String explanation,
            int drawableResId) {
        KeyboardOrderDialog fragment = new KeyboardOrderDialog();
        Bundle args = new Bundle();
        args.putString("ARG_VIEW_NAME", viewName);
        args.putString("ARG_ACTUAL_POS", actualPosition);
        args.putString("ARG_TEXT_HAS", textHas);
        args.putString("ARG_EXPLANATION", explanation);
        args.putInt("ARG_DRAWABLE", drawableResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null, and every callback below is then skipped
        // silently.
        if (context instanceof Activity) {
            try {
                // An Activity that does not implement OrderListener fails here with a message
                // naming this dialog class.
                listener = (OrderListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement " + KeyboardOrderDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Crea el dialogo con los argumentos dados y lo muestra.
     *
     * @param activity    activity
     * @param viewName    nombre de la vista
     * @param actualPos   posicion actual
     * @param textHas     texto mostrado
     * @param explanation explicacion, oculta si esta vacia
     * @param drawableRId res id del drawable (0 si no hay)
     */
    static void show(androidx.appcompat.app.AppCompatActivity activity,
                     String viewName,
                     String actualPos,
                     String textHas,
                     String explanation,
                     int drawableRId) {
        KeyboardOrderDialog keyboardOrderDialog =
                KeyboardOrderDialog.newInstance(viewName, actualPos, textHas, explanation, drawableRId);
        BaseDialogFragment.showFragment(activity, keyboardOrderDialog);
    }

    @Override
    protected void configure(final androidx.appcompat.app.AlertDialog.Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addNegativeButton(builder);

        if (builder != null) {
            // The dialog is dismissed after validation whether the input was accepted or rejected;
            // errors reach the user only through the listener.
            builder.setPositiveButton(R.string.swap, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    validatePosition(positionInput);
                    dialog.dismiss();
                }
            });
        }

    }

    /**
     * A null input does nothing; blank text triggers the empty-box message; anything else goes
     * through the range check.
     */
    private void validatePosition(EditText positionInput) {
        if (positionInput != null) {
            String strPos = positionInput.getText().toString();
            if (strPos != null && strPos.length() > 0) {
                int newPos = 0;
                try {
                    // Unparseable text such as "abc" leaves newPos at 0, so it takes the
                    // out-of-range branch instead of failing.
                    newPos = Integer.parseInt(strPos);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // For example, "7" is reported as position 7, while "0" or "30" produce the range
                // error.
                if (newPos > 0
                        && newPos <= 29
                        ) {

                    if (listener != null) {
                        listener.onPositionSelected(viewName, newPos);
                    }

                } else {
                    String msg = "";
                    // Without Resources, the listener still receives the message, but it is an
                    // empty string.
                    if (resources != null) {
                        msg = resources.getString(R.string.error_position_out_of_range);
                        msg += "\n" + resources.getString(R.string.one_to_) + 29 + ")";
                    }
                    if (listener != null) {
                        listener.showMessage2(msg);
                    }
                }
            } else {

                if (listener != null) {
                    listener.showMessageRes(R.string.text_box_is_empty);
                }
            }
        }
    }

    @Override
    protected void bindView(View view) {
        TextView textHasTV = view.findViewById(R.id.tv_order_text);
        if (textHasTV != null) {
            textHasTV.setText(textHas);

            // Zero means no icon; otherwise the drawable is placed to the left of the text with 8
            // pixels of padding, and any failure is only logged.
            if (drawableResId != 0) {
                try {
                    textHasTV.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
                    textHasTV.setCompoundDrawablePadding(8);
                } catch (Exception ex) {
                    UiUtils.logError(className, "ko " + ex);
                }
            }
        }

        TextView explanationTV = view.findViewById(R.id.tv_order_explanation);
        if (explanationTV != null) {
            // Both a null and an empty explanation hide the row entirely (GONE), so it takes no
            // space.
            if (explanation != null && explanation.length() > 0) {
                explanationTV.setVisibility(View.VISIBLE);
                explanationTV.setText(explanation);
            } else {
                explanationTV.setVisibility(View.GONE);
            }

        }

        TextView positionHintTV = view.findViewById(R.id.tv_order_title_for_et);
        if (positionHintTV != null) {
            String positionHint = buildPositionHint();
            positionHintTV.setText(positionHint);
        }

        // This reference is kept so that the positive button can read the typed value when it is
        // clicked.
        positionInput = view.findViewById(R.id.et_order_position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();

        // The fields stay null or 0 when no arguments were set, which bindView treats as no
        // explanation and no icon.
        if (args != null) {
            viewName = args.getString("ARG_VIEW_NAME");
            actualPosition = args.getString("ARG_ACTUAL_POS");
            textHas = args.getString("ARG_TEXT_HAS");
            explanation = args.getString("ARG_EXPLANATION");
            drawableResId = args.getInt("ARG_DRAWABLE");
        }

    }
}
