/*
 * Quick Settings tile that, when tapped, shows itself as inactive again and opens VttvActivity in
 * a new task with a boolean extra marking the tile as the source, collapsing the panel;
 * TileLaunchChecker reads and removes that extra.
 */
package com.valrelin.vttvfullpro.gral.apis.tile_service;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

public class MyTileService extends TileService {

    @Override
    public void onClick() {
        super.onClick();

        Tile tile = this.getQsTile();
        // Reset on each tap, so the tile never stays in an active look.
        tile.setState(Tile.STATE_INACTIVE);
        tile.updateTile();

        // Launch VttvActivity when the tile is clicked
        Intent launchIntent = new Intent(getApplicationContext(), VttvActivity.class);
        // A new task is required because the start comes from a service context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.putExtra("PARAM_FROM_MY_TILE_SERVICE", true);
        startActivityAndCollapse(launchIntent);
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();

        Tile tile = this.getQsTile();
        // getQsTile may return null at this point, hence the guard.
        if (tile != null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

}
