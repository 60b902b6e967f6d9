/*
 * Dialog that shows a list of strings and tells the host activity which one was picked. show
 * stores the array in the fragment arguments, and onCreate reads it back together with a text size
 * from helper. A RecyclerView filled through ChoiceAdapter displays the strings at that size. A
 * tap reaches onItemSelected, which reports the index and string to the activity and then
 * dismisses. A neutral button asks the activity for a text size change instead. The activity must
 * implement ChoiceDialogListener; onAttach enforces this and onDetach drops the reference.
 */
package app.ui.dialog.choice2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.ResourceDialogFragment;

import com.valrelin.vttvfullpro.R;

import java.util.Arrays;
import java.util.List;

public class ChoiceDialog extends ResourceDialogFragment
        implements ChoiceAdapter.ChoiceListener{

    public interface ChoiceDialogListener {
        void onChoiceSelected(int index, String item);
        void onTextSizeRequested();
    }

    private ChoiceDialogListener listener;
    /**
     * Stays at 14 unless helper is present in onCreate, in which case helper's stored size
     * replaces it.
     */
    private int textSize = 14;
    private String[] choices;
    private RecyclerView recyclerView;

    /**
     * The strings travel in the arguments Bundle under "ARG_RESULTS", so onCreate can read them
     * again when the fragment is recreated.
     */
    private static ChoiceDialog newInstance(String[] resultsArray) {
        ChoiceDialog fragment = new ChoiceDialog();
        Bundle extras = new Bundle();
        extras.putStringArray("ARG_RESULTS", resultsArray);
        fragment.setArguments(extras);
        return fragment;
    }

    public static void show(AppCompatActivity activity, String[] resultsArray) {
        BaseDialogFragment.showFragment(activity, newInstance(resultsArray));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recycler_alone_layout;
    }

    @Override
    protected void bindView(final View view) {
        recyclerView = view.findViewById(R.id.recycler_view_alone);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
            recyclerView.setHasFixedSize(true);
            // 1 is DividerItemDecoration.VERTICAL, which draws a divider line between stacked
            // rows.
            recyclerView.addItemDecoration(new DividerItemDecoration( activity, 1));
            setupRecyclerView(recyclerView);
        }
    }

    /**
     * The neutral text size button is not added here; onCreateDialog adds it after this runs.
     */
    @Override
    protected void configure(AlertDialog.Builder builder){
        addCustomView(builder);
        addCancelButton(builder);
    }

    private void addTextSizeButton(AlertDialog.Builder builder) {
        if (builder != null) {
            // After asking the host for a text size change, the dialog closes itself.
            builder.setNeutralButton(R.string.text_size, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null){
                        listener.onTextSizeRequested();
                    }
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof Activity) {
            try { listener = (ChoiceDialogListener) context; }
            catch (ClassCastException e) { throw new ClassCastException(context.toString()
                    + " must implement "
                    + ChoiceDialogListener.class.getSimpleName()); }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(helper!=null) textSize = helper.getTextSizeResults();
        Bundle args = getArguments();
        if (args!=null) choices = args.getStringArray("ARG_RESULTS");
    }

    /**
     * Installs a fresh adapter on the current RecyclerView, so the list uses the choices and text
     * size as they stand when the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupRecyclerView(getRecyclerView());
    }

    @Override
    public void onDetach(){
        listener = null;
        super.onDetach();
    }

    /**
     * The dialog cannot be cancelled by touching outside it, so it closes only through a button or
     * a row pick. The no-title feature is requested before the dialog is returned.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(activity==null) activity = resolveActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        configure(builder);
        addTextSizeButton(builder);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null) window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onItemSelected(final int position) {
        // The position indexes straight into choices. Tapping the third row, for example, reports
        // (2, choices[2]).
        if (listener != null) listener.onChoiceSelected(position,choices[position]);
        dismiss();
    }

    private RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Arrays.asList wraps the array without copying it, so the adapter reads the same strings that
     * onItemSelected indexes.
     */
    private void setupRecyclerView(final RecyclerView recyclerView) {
        final List<String> items = Arrays.asList(choices);
        recyclerView.setAdapter(new ChoiceAdapter(activity, items, textSize, this));
    }

}
