/*
 * Shows offline speech help. It builds explanatory text from four string resources and gives three
 * buttons a title line plus a label, then routes their clicks to a TtsManager. The order in
 * afterSetContentView matters: initThemeHelper replaces the English default labels with resource
 * strings before prepareExtras and initHelpers read them. TtsManager is created last and released
 * in onDestroy, and its onTtsReady callback does nothing here.
 */
package com.valrelin.vttvfullpro.gral.ui_gral;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.base.BaseActivity;
import app.preferences.FileNames;
import app.preferences.ShareIntents;

import com.valrelin.vttvfullpro.R;
import com.valrelin.vttvfullpro.gral.ui_gral.tabs.info_tabs.TtsManager;

public class InfoOffLineActivity extends BaseActivity implements
		TtsManager.TtsListener, View.OnClickListener {

	public static void start(Activity activity) {
		ShareIntents.startActivityClass(activity, InfoOffLineActivity.class);
	}

	private TtsManager ttsManager;

	/**
	 * These English defaults are used only when resources is null; otherwise initThemeHelper
	 * overwrites all four.
	 */
	private String voiceToTextTitle = "VOICE TO TEXT";
	private String settingsLabel = "Preferences";
	private String checkLanguagesLabel = "Check downloaded languages";
	private String oldSettingsLabel = "Preferences old";

	@Override
	protected void afterSetContentView(Bundle savedInstanceState) {
		super.afterSetContentView(savedInstanceState);

		initThemeHelper();

		TextView tv = findViewById(R.id.tv_explanation_in_info_off_line);
		if (tv != null) {
			tv.setText(prepareExtras());
		}

		initHelpers();

		if (ttsManager != null) {
			ttsManager = null;
		}
		// Created after the buttons are wired, so an earlier click hits the null check and does
		// nothing.
		ttsManager = new TtsManager(activity, this);
	}

	@Override
	protected boolean showHomeButton() {
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_info_offline;
	}

	@Override
	protected int getToolbarTitleResId() {
		return R.string.info_off_line;
	}

	@Override
	public void onTtsReady() {
	}

	/**
	 * Joins four strings as A + "\n\n" + B + "\n" + C + "\n\n\n" + D, and returns "" when
	 * resources is null.
	 */
	private String prepareExtras() {

		String msg = "";

		if (resources != null) {

			msg = resources.getString(R.string.without_internet_tts_need_)
					+ "\n\n";

			msg += resources
					.getString(R.string.google_tts_or_samsung_explanation);

			msg += "\n";

			msg += resources.getString(R.string.find_on_market);

			msg += "\n\n\n";

			msg += resources.getString(R.string.off_line_explanation_tts2);
		}
		return msg;
	}

	private void initHelpers() {
		Button b = findViewById(R.id.btn_vt_settings_gral_ok);
		if (b != null) {
			// With resources, the title ends in "\n", so the label sits on a second line. With the
			// defaults, the text runs together as "VOICE TO TEXTPreferences".
			b.setText(voiceToTextTitle + settingsLabel);
			b.setOnClickListener(this);
		}
		styleButton(b);

		b = findViewById(R.id.btn_vt_check_languages_downloaded);
		if (b != null) {
			b.setText(voiceToTextTitle + checkLanguagesLabel);
			b.setOnClickListener(this);
		}
		styleButton(b);

		b = findViewById(R.id.btn_vt_settings_gral_old);
		if (b != null) {
			b.setText(voiceToTextTitle + oldSettingsLabel);
			b.setOnClickListener(this);
		}
		styleButton(b);
	}

	private void initThemeHelper() {
		if (resources != null) {
			// The title is upper-cased through FileNames.toUpperCaseSafe, and a newline is
			// appended so every button breaks before its label.
			voiceToTextTitle = FileNames.toUpperCaseSafe(resources
					.getString(R.string.voice_to_text))
					+ "\n";
			settingsLabel = resources.getString(R.string.preferences);
			checkLanguagesLabel = resources
					.getString(R.string.check_languages_downloaded);
			oldSettingsLabel = resources
					.getString(R.string.voice_to_text_settings_language_old);
		}
	}

	@Override
	public void onClick(View v) {
		// The ok button opens voice recognition settings, the old button opens language settings,
		// and the check-languages button opens app info.
		switch (v.getId()) {
		case R.id.btn_vt_settings_gral_ok:
			if (ttsManager != null) {
				ttsManager
						.startVoiceRecognitionSettings(activity);
			}
			break;
		case R.id.btn_vt_settings_gral_old:
			if (ttsManager != null) {
				ttsManager.openLanguageSettings(activity);
			}
			break;

		case R.id.btn_vt_check_languages_downloaded:
			if (ttsManager != null) {
				ttsManager.openAppInfo(activity);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy, then nulled so later calls skip it.
		if (ttsManager != null) {
			ttsManager.release();
		}
		ttsManager = null;
		super.onDestroy();
	}
}
