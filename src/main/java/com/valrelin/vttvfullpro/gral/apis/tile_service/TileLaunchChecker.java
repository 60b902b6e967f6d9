/*
 * Reports true only when the intent carries the tile extra set to true, the activity's simple
 * class name is VttvActivity, and that activity is not the root of its task. The extra is removed
 * on every check that finds it, so a second call with the same intent returns false.
 */
package com.valrelin.vttvfullpro.gral.apis.tile_service;

import android.app.Activity;
import android.content.Intent;

import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

public class TileLaunchChecker {

    private boolean isTaskRootActivity(Activity activity) {
        return activity != null && activity.isTaskRoot();
    }

    private boolean consumeTileFlag(Intent intent) {
        if (intent != null && intent.hasExtra("PARAM_FROM_MY_TILE_SERVICE")) {
            boolean fromTileService = intent.getBooleanExtra(
                    "PARAM_FROM_MY_TILE_SERVICE", false
            );
            // Removing the extra makes the flag one-shot for this intent object.
            intent.removeExtra("PARAM_FROM_MY_TILE_SERVICE");
            return fromTileService;
        }
        return false;
    }

    private boolean isVttvActivity(Activity activity) {
        if (activity != null) {
            // Only simple names are compared, so a class named VttvActivity in another package
            // also matches.
            return VttvActivity.class.getSimpleName()
                    .equals(activity.getClass().getSimpleName());
        }
        return false;
    }

    private boolean checkTileLaunch(Intent intent, Activity activity) {
        // consumir el flag primero
        boolean fromTileService = consumeTileFlag(intent);

        if (fromTileService && isVttvActivity(activity)) {
            return !isTaskRootActivity(activity);
        } else {
            return false;
        }
    }

    public boolean shouldOpenFromTile(Intent intent, Activity activity) {
        return checkTileLaunch(intent, activity);
    }

}
