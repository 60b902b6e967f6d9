/*
 * Wraps a TextToSpeech engine passed in by the caller with static helpers. They stop or shut it
 * down, apply pitch and rate on a background thread, and synthesize text into files under fixed
 * utterance ids. They also report the installed engines, the default language and the locales the
 * engine fully supports. Every method that takes an engine guards against a null one, and no state
 * is shared besides the log tag. Language lookups choose an API by SDK level: getLanguage below
 * 18, getDefaultLanguage from 18 to 20, and from 21 the default voice's locale, falling back to
 * getDefaultLanguage.
 */
package app.speech.tts;

import android.app.Activity;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import app.preferences.FileNames;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TtsHelper {

	private static final String logTag = TtsHelper.class.getSimpleName();

	/**
	 * A null activity does nothing; otherwise the toast is always posted through runOnUiThread, so
	 * this can be called from any thread.
	 */
	public static void showTtsNotAvailable(final Activity hostActivity) {
		if (null == hostActivity) return;

		new Thread(new Runnable() {
			@Override
			public void run() {
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UiUtils.showToast(hostActivity, hostActivity.getResources().getString(R.string.error_tts_not_available));
					}
				});
			}
		}).start();
	}

	/**
	 * Maps the TextToSpeech error constants to log text, with any other code falling to the
	 * default; for example ERROR_NETWORK gives "Text to Voice, error network".
	 */
	static String describeError(final int errorCode) {
		switch (errorCode) {
		case (TextToSpeech.ERROR_SYNTHESIS):
			return "Text to Voice, error " + "synthesis";
		case (TextToSpeech.ERROR_SERVICE):
			return "Text to Voice, error " + "service";
		case (TextToSpeech.ERROR_OUTPUT):
			return "Text to Voice, error " + "output";
		case (TextToSpeech.ERROR_NETWORK):
			return "Text to Voice, error " + "network";
		case (TextToSpeech.ERROR_NETWORK_TIMEOUT):
			return "Text to Voice, error " + "network timeout";
		case (TextToSpeech.ERROR_INVALID_REQUEST):
			return "Text to Voice, error " + "invalid request";
		case (TextToSpeech.ERROR_NOT_INSTALLED_YET):
			return "Text to Voice, error " + "not installed yet";
		default:
			return "Text to Voice, error " + "unknown";
		}
	}

	/**
	 * Stops playback only while speaking and then shuts the engine down; each call has its own
	 * try, so a failing stop still lets shutdown run.
	 */
	public static void shutdownTts(final TextToSpeech ttsnew) {
		if (ttsnew != null) {

			if (ttsnew.isSpeaking()) {
				try {
					ttsnew.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				ttsnew.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}

			UiUtils.logDebug(logTag, "finishTts ok ");
		}
	}

	/**
	 * Returns the package name the engine reports as its default, or null when no engine is given.
	 */
	public static String getDefaultEngineName(final TextToSpeech ttsnew) {
		if (ttsnew != null) {
			return ttsnew.getDefaultEngine();
		}
		return null;
	}

	/**
	 * Unlike shutdownTts, this only interrupts current speech and leaves the engine usable; a
	 * failure is logged rather than thrown.
	 */
	static void stopSpeaking(final TextToSpeech ttsnew) {
		if (ttsnew != null) {
			if (ttsnew.isSpeaking()) {
				try {
					ttsnew.stop();
				} catch (Exception e) {
					UiUtils.logError(logTag, "ko " + e);
				}
			}
		}
	}

	/**
	 * The values are set on a new thread and the method returns at once without waiting, so speech
	 * started right after this call has no guarantee of using the new pitch and rate.
	 */
	static void setPitchAndRate(final TextToSpeech ttsnew, final float pitch,
			final float rate) {
		if (ttsnew != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ttsnew.setPitch(pitch);
						ttsnew.setSpeechRate(rate);
					} catch (Exception e) {
						UiUtils.logError(logTag, "Error, e " + e);
					}

				}
			}).start();
		}
	}

	/**
	 * From SDK 21 the File overload takes the utterance id directly; older levels pass it in a
	 * params map under "utteranceId" with the file's absolute path. The three synthesize methods
	 * differ only in that id, which is what the engine reports back to progress callbacks.
	 */
	static void synthesizeShareVoice(final TextToSpeech ttsnew, final String frase, final File fileTtsVoz) {
		if (ttsnew == null || null == fileTtsVoz || FileNames.isBlank(frase)) return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ttsnew.synthesizeToFile(frase, null, fileTtsVoz, "utterance_id_share_voz");
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("utteranceId", "utterance_id_share_voz");
			ttsnew.synthesizeToFile(frase, params, fileTtsVoz.getAbsolutePath());
		}
	}

	/**
	 * Same steps as synthesizeShareVoice with its own utterance id; a null engine or file, or
	 * blank text, skips synthesis without any error.
	 */
	static void synthesizeOneMoreVoice(final TextToSpeech ttsnew, final String frase, final File fileMp3Voz) {
		UiUtils.logDebug(logTag, "grabarTtsAndSaveVozONEMORE");
		if (ttsnew == null || null == fileMp3Voz || FileNames.isBlank(frase)) return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ttsnew.synthesizeToFile(frase, null, fileMp3Voz, "utterance_id_save_voz_one_more");
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("utteranceId", "utterance_id_save_voz_one_more");
			ttsnew.synthesizeToFile(frase, params, fileMp3Voz.getAbsolutePath());
		}
	}

	/**
	 * Same steps again with the last-voice utterance id; the debug log is written even when the
	 * guard then returns early.
	 */
	static void synthesizeLastVoice(final TextToSpeech ttsnew, final String frase, final File fileMp3Voz) {
		UiUtils.logDebug(logTag, "grabarTtsAndSaveVozLAST");
		if (ttsnew == null || null == fileMp3Voz || FileNames.isBlank(frase)) return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ttsnew.synthesizeToFile(frase, null, fileMp3Voz, "utterance_id_save_voz_last");
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("utteranceId", "utterance_id_save_voz_last");
			ttsnew.synthesizeToFile(frase, params, fileMp3Voz.getAbsolutePath());
		}

	}

	/**
	 * Builds one "\t-name\n" line per engine, so two engines a and b give "\t-a\n\t-b\n"; below
	 * SDK 14 or with no engines the result is empty. Each entry has its own try, so one failure
	 * skips only that line.
	 */
	public static String listEngineNames(TextToSpeech ttsnew) {
		StringBuilder sb = new StringBuilder();

		if (ttsnew != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				List<TextToSpeech.EngineInfo> listaEntines = ttsnew.getEngines();
				if (listaEntines != null && !listaEntines.isEmpty()) {
					for (int i = 0; i < listaEntines.size(); i++) {
						try {
							sb.append("\t-").append(listaEntines.get(i).name).append("\n");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Uses the same line format over the display names of fully supported locales; when
	 * getAvailableLocaleNames returns null, the result is an empty string.
	 */
	public static String listLocaleNames(TextToSpeech ttsnew) {
		StringBuilder sb = new StringBuilder();

		if (ttsnew != null) {

			String[] localeNames = getAvailableLocaleNames(ttsnew);
			if (localeNames != null) {
				for (String localeName : localeNames) {
					sb.append("\t-").append(localeName).append("\n");
				}
			}

		}
		return sb.toString();
	}

	/**
	 * The three SDK ranges do not overlap, so exactly one block runs for any level. The
	 * one-element array holds the result, which starts empty and stays so if no locale is found;
	 * names come from getDisplayName in the device's current locale.
	 */
	public static String getDefaultLanguageName(TextToSpeech ttsnew) {

		String[] idiomaTts = {""};

		if (ttsnew != null) {
			//Menor a 18
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Locale locale = ttsnew.getLanguage();
				if (locale != null) {
					idiomaTts[0] = locale.getDisplayName();
				}
			}

			//Entre 4.3 y 5.0 (18-21)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Locale locale = ttsnew.getDefaultLanguage();
				if (locale != null) {
					idiomaTts[0] = locale.getDisplayName();
				}
			}

			//+(21)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					android.speech.tts.Voice voiceDefault = ttsnew.getDefaultVoice();
					if (voiceDefault != null) {
						Locale locale = voiceDefault.getLocale();
						if (locale != null) {
							idiomaTts[0] = locale.getDisplayName();
						}
					} else {
						Locale locale = ttsnew.getDefaultLanguage();
						if (locale != null) {
							idiomaTts[0] = locale.getDisplayName();
						}
					}
				} catch (Exception e) {
					UiUtils.logError(logTag, "Error, e " + e);
				}
			}
		}

		return idiomaTts[0];
	}

	/**
	 * Picks the locale the same way as getDefaultLanguageName but returns as soon as one is found.
	 * A null locale, a null engine or an exception gives false.
	 */
	public static boolean isDefaultLanguageAvailable(TextToSpeech ttsnew) {
		String[] idiomaTts = {""};

		if (ttsnew != null) {
			//Menor a 18
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Locale locale = ttsnew.getLanguage();
				if (locale != null) {
					idiomaTts[0] = locale.getDisplayName();
					UiUtils.logDebug(logTag, "idiomaTts[0] (-18) " + idiomaTts[0]);
					return isLocaleAvailable(ttsnew, locale);
				} else {
					return false;
				}
			}

			//Entre 4.3 y 5.0 (18-21)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Locale locale = ttsnew.getDefaultLanguage();
				if (locale != null) {
					idiomaTts[0] = locale.getDisplayName();
					UiUtils.logDebug(logTag, "idiomaTts[0] (18-21) " + idiomaTts[0]);
					return isLocaleAvailable(ttsnew, locale);
				} else {
					return false;
				}
			}

			//+(21)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					android.speech.tts.Voice voiceDefault = ttsnew.getDefaultVoice();
					if (voiceDefault != null) {
						Locale locale = voiceDefault.getLocale();
						if (locale != null) {
							idiomaTts[0] = locale.getDisplayName();
							UiUtils.logDebug(logTag, "idiomaTts[0] 1(+21) " + idiomaTts[0]);
							return isLocaleAvailable(ttsnew, locale);
						} else {
							return false;
						}
					} else {
						Locale locale = ttsnew.getDefaultLanguage();
						if (locale != null) {
							idiomaTts[0] = locale.getDisplayName();
							UiUtils.logDebug(logTag, "idiomaTts[0] 2(+21) " + idiomaTts[0]);
							return isLocaleAvailable(ttsnew, locale);
						} else {
							return false;
						}
					}
				} catch (Exception e) {
					UiUtils.logError(logTag, "Error, e " + e);
					return false;
				}
			}

			return false;
		}

		return false;
	}

	/**
	 * Requires exactly LANG_COUNTRY_AVAILABLE, so an engine answering LANG_AVAILABLE or
	 * LANG_COUNTRY_VAR_AVAILABLE for the locale makes this false.
	 */
	private static boolean isLocaleAvailable(TextToSpeech ttsnew, Locale localeDefault) {
		return ttsnew.isLanguageAvailable(localeDefault) == TextToSpeech.LANG_COUNTRY_AVAILABLE;
	}

	/**
	 * Compares only the three-letter ISO language codes of the device locale and the engine's
	 * locale, so the country is ignored: en_US against en_GB gives "eng" and "eng", a match.
	 */
	public static boolean isDefaultLanguageMatchingLocale(TextToSpeech ttsnew) {
		String languageLocale1 = "";
		Locale locale = Locale.getDefault();
		if (locale != null) {
			languageLocale1 = locale.getISO3Language();
		}

		String[] idiomaTts = {""};

		if (ttsnew != null) {
			//Menor a 18
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Locale ttsLocale = ttsnew.getLanguage();
				if (ttsLocale != null) {
					idiomaTts[0] = ttsLocale.getISO3Language();
				}
			}

			//Entre 4.3 y 5.0 (18-21)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				Locale ttsLocale = ttsnew.getDefaultLanguage();
				if (ttsLocale != null) {
					idiomaTts[0] = ttsLocale.getISO3Language();
				}
			}

			//+(21)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// An exception in the voice lookup is logged, and the comparison then uses
				// whatever code was set before it.
				try {
					android.speech.tts.Voice voiceDefault = ttsnew.getDefaultVoice();
					if (voiceDefault != null) {
						idiomaTts[0] = voiceDefault.getLocale().getISO3Language();
					} else {
						Locale ttsLocale = ttsnew.getDefaultLanguage();
						if (ttsLocale != null) {
							idiomaTts[0] = ttsLocale.getISO3Language();
						}
					}
				} catch (Exception e) {
					UiUtils.logError(logTag, "Error, e " + e);
				}
			}
		}

		return languageLocale1.equals(idiomaTts[0]);

	}

	//Locales
	private static String[] getAvailableLocaleNames(TextToSpeech ttsnew) {
		// Returns null rather than an empty array when nothing is available; names keep the order
		// of collectAvailableLocales.
		String[] list = null;
		if (ttsnew != null) {
			List<Locale> locales = collectAvailableLocales(ttsnew);
			if (locales != null && locales.size() > 0) {
				list = new String[locales.size()];
				for (int i = 0; i < list.length; i++) {
					list[i] = locales.get(i).getDisplayName();
				}
			}
		}
		return list;
	}

	/**
	 * Walks every locale the runtime knows, drops the ones in the skip list and asks the engine
	 * about each one left. Only LANG_COUNTRY_AVAILABLE answers are kept. An exception partway
	 * keeps the locales collected before it.
	 */
	private static List<Locale> collectAvailableLocales(TextToSpeech ttsnew) {
		List<Locale> list = new ArrayList<>();
		if (ttsnew != null) {
			try {
				Locale[] locales = Locale.getAvailableLocales();
				for (Locale locale : locales) {
					// Matching is exact and case-sensitive against Locale.toString(), so entries
					// carrying a script, such as "sr_XK_#Cyrl", must equal that form to be
					// skipped.
					if (
						locale.toString().equals("en_US_POSIX") ||
							locale.toString().equals("zh_HANT") ||
							locale.toString().equals("zh_HANS") ||
							locale.toString().equals("vai_VAII") ||
							locale.toString().equals("vai_LATN") ||
							locale.toString().equals("uz_LATN") ||
							locale.toString().equals("uz_CYRL") ||
							locale.toString().equals("uz_ARAB") ||
							locale.toString().equals("tzm_LATN") ||
							locale.toString().equals("sr_XK_#Cyrl") ||
							locale.toString().equals("sq_XK") ||
							locale.toString().equals("sr_LATN") ||
							locale.toString().equals("sr_CYRL") ||
							locale.toString().equals("sr_XK_#Latn") ||
							locale.toString().equals("shi_TFNG") ||
							locale.toString().equals("shi_LATN") ||
							locale.toString().equals("pa_GURU") ||
							locale.toString().equals("pa_ARAB") ||
							locale.toString().equals("ms_LATN") ||
							locale.toString().equals("mn_CYRL") ||
							locale.toString().equals("ks_ARAB") ||
							locale.toString().equals("kk_CYRL") ||
							locale.toString().equals("ha_LATN") ||
							locale.toString().equals("es_IC") ||
							locale.toString().equals("es_EA") ||
							locale.toString().equals("es_419") ||
							locale.toString().equals("en_DG") ||
							locale.toString().equals("en_150") ||
							locale.toString().equals("en_XA") ||
							locale.toString().equals("bs_LATN") ||
							locale.toString().equals("bs_CYRL") ||
							locale.toString().equals("az_LATN") ||
							locale.toString().equals("az_CYRL") ||
							locale.toString().equals("az_CYRL") ||
							locale.toString().equals("ar_XB") ||
							locale.toString().equals("ar_001")
						) {
						continue;
					}
					// One isLanguageAvailable call per remaining locale, so the time spent grows
					// with the number of locales the runtime reports.
					int locAvailable = ttsnew.isLanguageAvailable(locale);
					if (locAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						list.add(locale);
					}

				}
			} catch (Exception e) {
				UiUtils.logError(logTag, "ko " + e);
			}
			// An empty result becomes null, which getAvailableLocaleNames treats as nothing to
			// list.
			if (list.size() <= 0) {
				return null;
			}
		}
		return list;
	}
}
