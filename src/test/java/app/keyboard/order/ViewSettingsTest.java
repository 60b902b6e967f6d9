/*
 * Tests ViewSettings, which places keyboard keys in numbered slots and keeps a visibility flag for
 * each key, using the Robolectric application context. Each test builds its instances through
 * newSettings. The second test reads its assignments back through a fresh instance, which shows
 * that they are stored beyond the object that made them.
 */
package app.keyboard.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new instance over the same context and resources, so a later instance
     * reads whatever an earlier one stored.
     */
    private ViewSettings newSettings() {
        return new ViewSettings(context, context.getResources());
    }

    @Test
    public void eachKeyHasItsDefaultSlotAndUnknownKeysOrSlotsHaveNone() {
        ViewSettings settings = newSettings();

        assertEquals("CHECK_BOX", settings.getPositionName(1));
        assertEquals("PUNTO", settings.getPositionName(2));
        assertEquals("EXPAND", settings.getPositionName(29));
        // Slot 29 is the last one filled by default, so slot 30 has an empty name, and an unknown
        // key likewise gets an empty code.
        assertEquals("", settings.getPositionName(30));
        assertEquals("3", settings.getPositionCode("COMA"));
        assertEquals("29", settings.getPositionCode("EXPAND"));
        assertEquals("", settings.getPositionCode("UNKNOWN"));
    }

    @Test
    public void assigningASlotSwapsTheTwoKeysAndTheDefaultsPutEveryKeyBack() {
        ViewSettings settings = newSettings();

        // Trace from the defaults CHECK_BOX 1, DOSPUNTOS 5 and EXPAND 29: moving CHECK_BOX to 5
        // sends DOSPUNTOS to 1, then moving EXPAND to 1 sends DOSPUNTOS to 29.
        settings.assignPosition("CHECK_BOX", 5);
        settings.assignPosition("EXPAND", 1);

        ViewSettings reread = newSettings();
        assertEquals("EXPAND", reread.getPositionName(1));
        assertEquals("CHECK_BOX", reread.getPositionName(5));
        assertEquals("DOSPUNTOS", reread.getPositionName(29));
        assertEquals("1", reread.getPositionCode("EXPAND"));
        assertEquals("5", reread.getPositionCode("CHECK_BOX"));
        assertEquals("29", reread.getPositionCode("DOSPUNTOS"));

        // Resetting puts every key back in its own default slot, whatever swaps were made before.
        reread.setDefaultPositions();
        assertEquals("CHECK_BOX", reread.getPositionName(1));
        assertEquals("DOSPUNTOS", reread.getPositionName(5));
        assertEquals("EXPAND", reread.getPositionName(29));
        assertEquals("5", reread.getPositionCode("DOSPUNTOS"));
    }

    @Test
    public void theDefaultViewsResetEveryKeyButTheInsertKey() {
        ViewSettings settings = newSettings();
        settings.setViewComa(false);
        settings.setViewArroba(true);
        settings.setViewInsert(false);

        // After the reset Coma is visible again and Arroba hidden again, while the insert flag
        // keeps the false it was given above.
        settings.setDefaultViews();

        assertTrue(settings.isViewComa());
        assertFalse(settings.isViewArroba());
        assertFalse(settings.isViewInsert());
    }
}
