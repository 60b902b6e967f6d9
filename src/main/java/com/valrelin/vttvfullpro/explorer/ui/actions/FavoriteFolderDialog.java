/*
 * Shows a dialog about the favorite folder and root paths: two preformatted texts travel through
 * the fragment arguments into fields in onCreate, bindView writes them into the custom layout, and
 * three buttons each forward one choice to the host activity and then dismiss. The host must
 * implement FavoriteFolderListener; onAttach enforces this and onDetach drops the reference, so
 * clicks after detaching only dismiss. Calls run in Fragment order: onAttach sets the listener,
 * onCreate reads the texts, and bindView uses both.
 */
package com.valrelin.vttvfullpro.explorer.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.base.BaseDialogFragment;
import app.ui.dialog.base.CheckBoxDialogFragment;
import com.valrelin.vttvfullpro.R;

public class FavoriteFolderDialog extends CheckBoxDialogFragment {

    /**
     * Both strings are stored under fixed keys that onCreate reads back; a null text is stored as
     * null.
     */
    private static FavoriteFolderDialog newInstance(String favoriteFolderText, String rootPathsText){
        Bundle args = new Bundle();
        args.putString(ARG_TEXT_FOLDER_FAVORITE, favoriteFolderText);
        args.putString(ARG_TEXT_ROOT_PATHS_UI, rootPathsText);
        FavoriteFolderDialog fragment = new FavoriteFolderDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(AppCompatActivity activity, String favoriteFolderText, String rootPathsText) {
        BaseDialogFragment.showFragment(activity,
                newInstance(favoriteFolderText, rootPathsText));
    }

    /**
     * Keys shared by newInstance and onCreate; renaming one without the other makes onCreate read
     * null.
     */
    private static final String ARG_TEXT_FOLDER_FAVORITE = "ARG_TEXT_FOLDER_FAVORITE";
    private static final String ARG_TEXT_ROOT_PATHS_UI = "ARG_TEXT_ROOT_PATHS_UI";
    /**
     * Default to empty so bindView has text even when no arguments were set.
     */
    private String mFavoriteFolderText = "";
    private String mRootPathsText = "";
    /**
     * Host activity, set in onAttach and cleared in onDetach; every use is null-checked.
     */
    private FavoriteFolderListener mFavoriteFolderListener;

    public interface FavoriteFolderListener {
        void onSelectFavorite();
        void onSetRootPaths();
        void onSetAllToRoot();
        void styleButton(Button button);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFavoriteFolderListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException naming the context when the host cannot receive the
        // button callbacks.
        if (context instanceof FavoriteFolderListener) {
            mFavoriteFolderListener = (FavoriteFolderListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + FavoriteFolderListener.class.getSimpleName());
        }
    }

    @Override
    protected void configure(Builder builder) {
        applyIconAndTitle(builder);
        addCustomView(builder);
        addCancelButton(builder);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.favorite_folder_layout;
    }

    @Override
    protected void inflateContent() {
        // Header values for the base dialog; the checkbox is turned off and unchecked because this
        // dialog only offers buttons.
        iconResId = R.drawable.ic_folder_open_black_36dp;
        titleResId = R.string.favorite_folder;
        checkboxVisible = false;
        initiallyChecked = false;
    }

    @Override
    protected void bindView(View view) {
        final TextView favoriteFolderInfoTv =
                view.findViewById(R.id.tv_favorite_folder_info);
        if (favoriteFolderInfoTv != null) favoriteFolderInfoTv.setText(mFavoriteFolderText);

        final Button selectFavoriteBtn =
                view.findViewById(R.id.btn_favorite_folder_select_favorite);
        // styleButton is called before the null check, so an implementation may receive null when
        // the layout lacks the button.
        if (mFavoriteFolderListener != null) {
            mFavoriteFolderListener.styleButton(selectFavoriteBtn);
        }
        if (selectFavoriteBtn != null) {
            // The label joins four strings with single spaces, in the order select, current, as,
            // favorite_folder; without an activity the button keeps its layout text.
            if (activity != null) {
                final Resources resources = activity.getResources();
                selectFavoriteBtn.setText(
                        resources.getString(R.string.select)
                                + " " + resources.getString(R.string.current)
                                + " " + resources.getString(R.string.as)
                                + " " + resources.getString(R.string.favorite_folder));
            }
            selectFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFavoriteFolderListener != null)
                        mFavoriteFolderListener.onSelectFavorite();
                    // Every button dismisses after notifying, whether or not a listener is
                    // attached.
                    dismiss();
                }
            });
        }

        final TextView favoriteFolderRootPrefsTv =
                view.findViewById(R.id.tv_favorite_folder_root_prefs);
        if (favoriteFolderRootPrefsTv != null) favoriteFolderRootPrefsTv.setText(mRootPathsText);

        final Button setToRootBtn = view.findViewById(R.id.btn_favorite_folder_set_to_root);
        if (mFavoriteFolderListener != null) mFavoriteFolderListener.styleButton(setToRootBtn);
        if (setToRootBtn != null) {
            setToRootBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFavoriteFolderListener != null) mFavoriteFolderListener.onSetRootPaths();
                    dismiss();
                }
            });
        }

        final Button setAllToRootBtn = view.findViewById(R.id.btn_favorite_folder_set_all_to_root);
        if (mFavoriteFolderListener != null) mFavoriteFolderListener.styleButton(setAllToRootBtn);
        if (setAllToRootBtn != null) {
            setAllToRootBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFavoriteFolderListener != null) mFavoriteFolderListener.onSetAllToRoot();
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their empty defaults; a missing key yields null from
        // getString.
        if (args != null) {
            mFavoriteFolderText = args.getString(ARG_TEXT_FOLDER_FAVORITE);
            mRootPathsText = args.getString(ARG_TEXT_ROOT_PATHS_UI);
        }
    }
}
