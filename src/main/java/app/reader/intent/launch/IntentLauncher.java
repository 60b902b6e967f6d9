package app.reader.intent.launch;

import android.app.Activity;
import android.content.Intent;

import app.explorer.file.FileInfo;
import app.preferences.FileNames;
import app.preferences.ShareIntents;
import app.preferences.UiUtils;

import com.valrelin.vttvfullpro.vttv.ui.GrabVttvActivity;
import com.valrelin.vttvfullpro.vttv.ui.TvPlusActivity;
import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import java.io.File;

public class IntentLauncher {

	private static final String TAG = IntentLauncher.class.getSimpleName();

   	public static void launchMainScreen( Activity activity, String prefMainScreen ) {

		UiUtils.logError(TAG, "makeIntentMainScreenKillAndFinish, prefMainScreen " + prefMainScreen);

		if(null == activity) return;

		// Activities are matched by simple class name, not by class identity.
		String activityClassName = activity.getClass().getSimpleName();
		Class<? extends Activity> activityClass = null;

		// prefMainScreen must be non-null, since a switch on a null String throws; an unknown
		// value starts nothing.
		switch (prefMainScreen) {

			case "MAIN_SCREEN_PREF_VTTV":
				if (!activityClassName.equals(VttvActivity.class.getSimpleName()))
					activityClass = VttvActivity.class;
				break;

			case "MAIN_SCREEN_PREF_TV_PLUS":
				if (!activityClassName.equals(TvPlusActivity.class.getSimpleName()))
					activityClass = TvPlusActivity.class;
				break;

			case "MAIN_SCREEN_PREF_VTTV_GRABADORA":
				if (!activityClassName.equals(GrabVttvActivity.class.getSimpleName()))
					activityClass = GrabVttvActivity.class;
				break;
		}

		if (activityClass != null) {
			ShareIntents.startActivityClass(
	                activity,
	                activityClass
	        );
		}

		// Past the null check the caller is finished in every case, including when no activity was
		// started because it already is the preferred screen.
		activity.finish();
	}
	
	
	private static boolean isVttvActivity( Activity activity ) {
		if(null == activity) return false;
		String activityClassName = activity.getClass().getSimpleName();
        return VttvActivity.class.getSimpleName()
                .equals(activityClassName)
                || GrabVttvActivity.class.getSimpleName()
                .equals(activityClassName);
	}

    public static boolean isValidFileIntent(Activity activity, Intent intent) {
        return isVttvActivity(activity) && hasValidPath(intent);
    }

	private static boolean hasValidPath(Intent intent) {
		if(intent!=null && intent.hasExtra("PARAM_ABSOLUTE_PATH_SELECTED")) {
			String path = intent.getStringExtra("PARAM_ABSOLUTE_PATH_SELECTED");
			UiUtils.logDebug(TAG, "PARAM_ABSOLUTE_PATH_SELECTED " + path);
			// Worked cases: a supported non-txt document returns true, a txt file that is not
			// small returns true, and a small txt file or an unsupported name returns false.
			if( path!=null && path.length()>0 ) {
                File file = new File( path );
				boolean extensionAllow = FileNames.isSupportedDocument(file.getName());
				UiUtils.logDebug(TAG, "extensionAllow " + extensionAllow);
				if(extensionAllow){
					if(!FileNames.isTxtFile( file ))
						return true;
					if(!FileInfo.isSmallFile(file))
						return true;
				}
			}
		}
		return false;
	}


	
	/**
	 * Accepts all three main screens, whereas isVttvActivity accepts only two of them.
	 */
	private static boolean isMainActivity( Activity activity ) {
		if(null == activity) return false;
		String activityClassName = activity.getClass().getSimpleName();
		return VttvActivity.class.getSimpleName()
		                         .equals(activityClassName)
						|| GrabVttvActivity.class.getSimpleName()
								.equals(activityClassName)
						|| TvPlusActivity.class.getSimpleName()
		                         .equals(activityClassName);			
	}

	public static boolean consumeKillFlag(Activity activity, Intent intent) {

        // Non-main activities never read the flag, so it stays on their intent.
        if (!isMainActivity(activity) || intent == null) {
            return false;
        }

		if (intent.hasExtra("PARAM_IS_KILL")) {
			boolean killme = intent.getBooleanExtra("PARAM_IS_KILL", false);
			// Removing the extra makes the flag one-shot; a second call with the same intent
			// returns false.
			intent.removeExtra("PARAM_IS_KILL");
			return killme;
		}
		return false;
	}

    public static void openTvPlusFromIntent(Activity activity, Intent intent) {
	    if(activity == null || intent == null) return;

		// The path may be null and both flags default to false when absent; values are forwarded
		// unchecked.
		String path = intent.getStringExtra( "PARAM_ABSOLUTE_PATH_SELECTED" );
		boolean isExternalLast = intent.getBooleanExtra( "PARAM_IS_LAST_FILE", false );
		boolean isFromExplorer = intent.getBooleanExtra( "PARAM_IS_FROM_EXPLORER", false );

		TvPlusActivity.startWithPath(
                activity,
                path,
                isExternalLast,
                isFromExplorer
        );
    }
}
