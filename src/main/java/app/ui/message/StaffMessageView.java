/*
 * Shows a status bar with a message, an optional amber spinner and a close icon, built lazily from
 * a ViewStub the first time a show call runs. ensureInflated inflates the stub, and bindViews
 * looks up the child views and shows the bar; later calls only change text and visibility. An
 * empty message or a tap on the close icon hides the bar and the spinner. release drops all view
 * and activity references, after which show calls do nothing.
 */
package app.ui.message;

import android.app.Activity;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

public class StaffMessageView implements View.OnClickListener {

    private final String tag = StaffMessageView.class.getSimpleName();

    private RelativeLayout layout;
    private ProgressBar progressBar;
    private TextView messageView;
    private ImageView iconView;
    private Activity activity;
    /**
     * Set only after a successful inflate, so a failed inflate is retried on the next show call.
     */
    private boolean inflated;

    public StaffMessageView(Activity activity) {
        this.activity = activity;
    }


    private void bindViews(View rootView, Activity activity) {
        layout = rootView.findViewById(R.id.relative_msg_staff);
        progressBar = rootView.findViewById(R.id.progress_bar_msg_working);
        if (progressBar != null) {
            // BlendModeColorFilter exists only from API 29; older versions tint the spinner
            // through the PorterDuff overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                progressBar.getIndeterminateDrawable().setColorFilter(new
                        BlendModeColorFilter(ContextCompat.getColor(activity,
                        R.color.amber500), BlendMode.SRC_ATOP));
            } else {
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(activity,
                        R.color.amber500), PorterDuff.Mode.SRC_IN);
            }
        }
        messageView = rootView.findViewById(R.id.tv_msg01);
        iconView = rootView.findViewById(R.id.iv_msg02);
        if (iconView != null) iconView.setOnClickListener(this);
        // Runs after inflated is set, so the ensureInflated call inside it does not inflate again.
        setLayoutVisible(true);
    }

    private void setLayoutVisible(boolean visible) {
        ensureInflated();
        if (layout != null) {
            if (visible) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
                // Hiding the bar also hides the spinner, so the spinner does not reappear when the
                // bar is next shown.
                setProgressVisible(false);
            }
        }
    }

    private void ensureInflated() {
        if (!inflated) inflateStub();
    }

    private void setProgressVisible(boolean visible) {
        if (progressBar != null)
            progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void inflateStub() {
        if (activity != null) {
            ViewStub stub = activity.findViewById(R.id.view_stub_msg);
            View inflatedView;
            try {
                // A missing stub throws here; the error is logged and toasted, and the views stay
                // unbound.
                inflatedView = stub.inflate();
                inflated = true;
                UiUtils.logDebug(tag, "OK inflate stub Msg");
            } catch (Exception e) {
                UiUtils.logError(tag, "error inflate stub Msg " + e);
                UiUtils.showToast(activity, "error inflate stub Msg");
                return;
            }
            if(inflatedView != null) bindViews(inflatedView, activity);
        }
    }

    /**
     * Leaves inflated unchanged, so ensureInflated does not retry, and each later show call finds
     * null views and does nothing.
     */
    public void release() {
        iconView = null;
        messageView = null;
        progressBar = null;
        layout = null;
        activity = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PUBLIC
    ///////////////////////////////////////////////////////////////////////////
    public void showMessageRes(int messageRes) {
        ensureInflated();
        if (messageView != null) {
            setLayoutVisible(true);
            messageView.setText(messageRes);
        }
    }

    public void showMessageResWithProgress(int messageRes, boolean visibleProgress) {
        ensureInflated();
        showMessageRes(messageRes);
        setProgressVisible(visibleProgress);
    }

    public void showMessage(String message) {
        ensureInflated();
        if (messageView != null) {
            // A null or empty message hides the bar and clears the text instead of showing an
            // empty bar.
            if (message != null && message.length() > 0) {
                setLayoutVisible(true);
                messageView.setText(message);
            } else {
                setLayoutVisible(false);
                messageView.setText("");
            }
        }
    }

    public void showMessageWithProgress(String message, boolean visibleProgress) {
        ensureInflated();
        showMessage(message);
        setProgressVisible(visibleProgress);
    }

    @Override
    public void onClick(View view) {
        if (view != null) switch (view.getId()) {
            case R.id.iv_msg02:
                // The close icon hides the bar by passing an empty message with the spinner off.
                showMessageWithProgress("", false);
                break;
        }
    }

}
