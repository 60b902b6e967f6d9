/*
 * Lets the user pick a sort field (date or name) and an order through two radio groups, and writes
 * the picks to AppPreferences. showSortDialog passes the current sort type and order as arguments,
 * and onCreate reads them back. inflateContent sets the icon and the title, and bindView replaces
 * the parent's checkbox binding to preselect the radio buttons. The radio listeners only record
 * flags; pressing OK writes the groups the user touched, notifies the host through SortListener
 * and closes the dialog.
 */
package app.ui.dialog.choice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valrelin.vttvfullpro.R;

import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.ResourceCheckBoxDialogFragment;

public class SortDialogFragment extends ResourceCheckBoxDialogFragment {
    private SortListener listener;
    private boolean sortByDate;
    private boolean orderGroupChanged;
    private boolean ascendingChecked;
    private boolean dateGroupChanged;
    private String sortType;
    private boolean ascending;

    public static void showSortDialog(
            AppCompatActivity activity, String sortType, boolean ascending){
        SortDialogFragment sortDialogFragment = newInstance(sortType, ascending);
        BaseDialogFragment.showFragment(activity, sortDialogFragment);
    }

    private static SortDialogFragment newInstance(String sortType, boolean ascending){
        SortDialogFragment sortDialogFragment = new SortDialogFragment();
        Bundle forwardArgs = new Bundle();
        forwardArgs.putString("ARG_SORT_TYPE", sortType);
        forwardArgs.putBoolean("ARG_IS_SORT_ASC", ascending);
        sortDialogFragment.setArguments(forwardArgs);
        return sortDialogFragment;
    }

    /**
     * The host must implement SortListener; otherwise attaching throws a RuntimeException that
     * names the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SortListener) {
            listener = (SortListener) context;
        }else{
            throw new RuntimeException(
                    context.toString()
                            + " must implement "
                            + SortListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener makes notifyActivity do nothing after detachment.
        super.onDetach();
        listener = null;
    }

    @Override
    protected void configure(AlertDialog.Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addNegativeButton(builder);

        if (builder == null) return;
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOkClicked();
            }
        });
    }

    /**
     * A group the user never touched is not written, so its stored preference stays as it was. The
     * host is notified even when nothing changed.
     */
    private void onOkClicked() {

        if (dateGroupChanged) applySortType();

        if (orderGroupChanged) applyOrder();

        notifyActivity();

        dismiss();
    }

    @Override
    protected void inflateContent() {

        iconResId = R.drawable.ic_sort;

        // No title resource is set, so this message becomes the title; it stays empty when
        // resources are missing. The checkbox flags are cleared, but this class's bindView never
        // runs the checkbox setup.
        message = "";
        if (resources != null)
            message = resources.getString(R.string.sort) + " "
                    + resources.getString(R.string.by);

        checkboxVisible = false;
        initiallyChecked = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the parent onCreate, so resources and helper are already set. Missing keys
        // read as null and false.
        if (args != null) {
            sortType = args.getString("ARG_SORT_TYPE");
            ascending = args.getBoolean("ARG_IS_SORT_ASC");
        }
    }

    private void onOrderChecked(RadioGroup group, int checkedId) {
        // The flag is set before the null checks, so any change event marks the group as changed,
        // even when no button is found.
        orderGroupChanged = true;

        if (group == null) return;
        RadioButton btn = group.findViewById(checkedId);
        if (btn == null) return;

        switch (btn.getId()){
            case R.id.radio_btn_ascending:
                boolean ascChecked = btn.isChecked();
                if (ascChecked) {ascendingChecked = true;}
                break;

            case R.id.radio_btn_descending:
                boolean descChecked = btn.isChecked();
                if (descChecked) {ascendingChecked = false;}
                break;
        }
    }

    private void onDateChecked(RadioGroup group, int checkedId) {
        dateGroupChanged = true;

        if (group == null) return;
        RadioButton btn = group.findViewById(checkedId);
        if (btn == null) return;

        switch (btn.getId()){
            case R.id.radio_btn_date:
                boolean dateChecked = btn.isChecked();
                if (dateChecked) {sortByDate = true;}
                break;

            case R.id.radio_btn_name:
                boolean nameChecked = btn.isChecked();
                if (nameChecked) {sortByDate = false;}
                break;
        }
    }

    private void setupRadioGroups(View view) {
        // sort by date or name
        RadioGroup dateGroup = view.findViewById(R.id.radio_group_sort_date_name);
        // Returning here also skips the order group setup below.
        if (dateGroup == null) return;

        // The initial check is made before the listener is attached, so the preselection does not
        // count as a user change.
        dateGroup.check(sortRadioId());
        dateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onDateChecked(group, checkedId);
            }
        });

        // check order
        RadioGroup orderGroup = view.findViewById(R.id.radio_group_sort_asc_desc);
        if (orderGroup == null) return;

        orderGroup.check(ascendingRadioId());
        orderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onOrderChecked(group, checkedId);
            }
        });

    }

    private int sortRadioId(){
        // Returns 0 when sortType or resources is missing. Any sortType other than the
        // last-modified value selects the name button, so an unknown value shows name sorting.
        if (sortType == null || resources == null) return 0;
        String sortDate = resources.getString(R.string.sort_value_last_modified_type);
        return sortType.equals(sortDate)?
                R.id.radio_btn_date : R.id.radio_btn_name;
    }

    private int ascendingRadioId(){
        return ascending? R.id.radio_btn_ascending : R.id.radio_btn_descending;
    }

    private void applySortType() {

        if (helper == null || resources == null) return;

        // Maps the radio choice back to the stored string value. The local sortType shadows the
        // field, which keeps the value that was passed in.
        int sortRes = sortByDate?
                R.string.sort_value_last_modified_type : R.string.sort_value_alphabetic_type;
        String sortType = resources.getString(sortRes);
        helper.setSortType(sortType);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.sort_layout;
    }

    @Override
    protected void bindView(View view) {
        setupRadioGroups(view);
    }

    private void applyOrder() {
        // Called only after the order group changed, so ascendingChecked holds the last order
        // button the user picked.
        if (helper != null) helper.setSortAscending(ascendingChecked);
    }

    private void notifyActivity() {
        if (listener != null) listener.onSortChanged();
    }

    public interface SortListener {
        void onSortChanged();
    }

}
