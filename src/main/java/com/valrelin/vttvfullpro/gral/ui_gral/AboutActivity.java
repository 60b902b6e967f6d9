/*
 * Shows the app's about screen. After the layout is set, it puts the version text from
 * resourceHelper into a label and underlines the credits label. It also makes the activity the
 * click handler for both the credits label and the policy label. A credits click builds a dialog
 * from the credits string and resourceHelper's credits text, and a policy click opens the privacy
 * policy. The layout and toolbar title come from the overrides that BaseActivity asks for.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.preferences.PrivacyPolicy;
import app.preferences.ShareIntents;

import com.valrelin.vttvfullpro.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Activity activity) {
        ShareIntents.startActivityClass(activity, AboutActivity.class);
    }

    /**
     * Starts empty so the version label shows blank text when resourceHelper is null.
     */
    private String appNameAndVersion = "";

    @Override
    protected void afterSetContentView(Bundle savedInstanceState) {
        super.afterSetContentView(savedInstanceState);

        if (resourceHelper != null) {
            appNameAndVersion = resourceHelper.versionInfo();
        }

        // Runs after super.afterSetContentView so the views of activity_about exist when
        // prepareExtras looks them up.
        prepareExtras();
    }

    @Override
    protected boolean showHomeButton() {
        return true;
    }

    private void prepareExtras() {
        TextView tv = findViewById(R.id.tv_app_name_and_version);
        if (tv != null) {
            tv.setText(appNameAndVersion);
        }

        tv = findViewById(R.id.tv_credits);
        if (tv != null) {
            tv.setOnClickListener(this);
            // OR-ing keeps the label's existing paint flags and only adds underlining.
            tv.setPaintFlags(
                    tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        tv = findViewById(R.id.tv_private_policy);
        if (tv != null) {
            tv.setOnClickListener(this);
        }

        // tv holds whatever the last lookup returned, the policy label, so that view receives the
        // policy text.
        PrivacyPolicy.showPolicyText(tv, resources, false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected int getToolbarTitleResId() {
        return R.string.about;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the two labels falls through to default and does nothing.
        if (v != null) {
            switch (v.getId()) {
                case R.id.tv_credits:
                    initHelpers();
                    break;

                case R.id.tv_private_policy:
                    PrivacyPolicy.openPrivacyPolicy(this);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Uses empty strings when resources or resourceHelper is missing, so showInfo is always passed
     * non-null title and message.
     */
    private void initHelpers() {
        String title = "";
        if (resources != null) {
            title = resources.getString(R.string.credits);
        }

        String message = "";
        if (resourceHelper != null) {
            message = resourceHelper.creditsText();
        }
        showInfo(title, message);
    }
}
