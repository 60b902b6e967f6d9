package com.valrelin.vttvfullpro.gral.apis.tile_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.service.quicksettings.Tile;

import com.valrelin.vttvfullpro.vttv.ui.VttvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Quick Settings tile opens the main screen, which takes the tile's mark only once. */
@RunWith(RobolectricTestRunner.class)
public class MyTileServiceTest {

    @Test
    public void tileClickOpensTheMainScreenOnce() {
        Application app = RuntimeEnvironment.getApplication();
        MyTileService service = Robolectric.buildService(MyTileService.class).create().get();
        service.onTileAdded();

        service.onClick();

        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VttvActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("PARAM_FROM_MY_TILE_SERVICE", false));

        // the screen the tile opens is the only one: it stays, and the mark is used up
        VttvActivity activity = Robolectric.buildActivity(VttvActivity.class, started).setup().get();
        assertFalse(activity.isFinishing());
        assertFalse(activity.getIntent().hasExtra("PARAM_FROM_MY_TILE_SERVICE"));
    }
}
