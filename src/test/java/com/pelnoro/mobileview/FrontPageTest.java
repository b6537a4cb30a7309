package com.pelnoro.mobileview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pelnoro.mobileview.activities.ActivityPlayer;
import com.pelnoro.mobileview.controls.MVFrontRowView;
import com.pelnoro.mobileview.controls.MVFrontTileView;
import com.pelnoro.mobileview.controls.MVViewerImage;
import com.pelnoro.mobileview.controls.MVViewerQuickNote;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.shared.objects.CollectionsEx;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: the front page of Harbor Clinic, its rows and tiles. */
public class FrontPageTest extends MainScreenBase {
    private ViewGroup rows() {
        return view(R.id.lvwFront).findViewById(R.id.vwContainer);
    }

    private MVFrontTileView tile(int row, int index) {
        return (MVFrontTileView) ((ViewGroup) rows().getChildAt(row).findViewById(R.id.vwTiles)).getChildAt(index);
    }

    /** The tile's own image, which lies beside its viewer's container. */
    private static View thumbnail(MVFrontTileView tile) {
        return ((ViewGroup) tile.findViewById(R.id.vwContainer).getParent()).getChildAt(1);
    }

    private Intent tapTile(MVFrontTileView tile) {
        tile.findViewById(R.id.vwClick).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowsShowTilesAndATileOpensItsItem() {
        openMain("anna@example.com", "anna1234", 2);
        assertTrue(shown(R.id.lvwFront));
        expect(1, () -> rows().getChildCount());
        assertTrue(rows().getChildAt(0) instanceof MVFrontRowView);
        assertEquals(2, ((ViewGroup) rows().getChildAt(0).findViewById(R.id.vwTiles)).getChildCount());
        assertFalse(shown(R.id.vwFrontEmpty));

        // Each tile shows its display item in a viewer: an image, and a quick note.
        assertTrue(((ViewGroup) tile(0, 0).findViewById(R.id.vwContainer)).getChildAt(0) instanceof MVViewerImage);
        assertTrue(((ViewGroup) tile(0, 1).findViewById(R.id.vwContainer)).getChildAt(0) instanceof MVViewerQuickNote);

        // The first tile shows the welcome image (200) but opens the patient information (202).
        Intent player = tapTile(tile(0, 0));
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(202, player.getLongExtra("playlistItem", 0));
        assertArrayEquals(new long[] {202}, player.getLongArrayExtra("playlistItems"));
        assertEquals(2, player.getLongExtra("playlistCompany", 0));

        Intent note = tapTile(tile(0, 1));
        assertEquals(201, note.getLongExtra("playlistItem", 0));

        // The welcome image loses its thumbnail while the note is open: back on the front tab, its tile shows none.
        assertEquals(View.VISIBLE, thumbnail(tile(0, 0)).getVisibility());
        MVDatabase.getInstance().getWritableDatabase().execSQL("UPDATE items SET thumbnailURL = NULL WHERE itemID = ?", new Object[] {200});
        shadowOf(main).receiveResult(note, Activity.RESULT_CANCELED, null);
        expect(View.GONE, () -> thumbnail(tile(0, 0)).getVisibility());
    }

    /** The rows' uniques keep the first of each however often they are read: sized, then listed. */
    @Test
    public void uniquesCanBeCountedAndThenRead() {
        List<String> rows = Arrays.asList("a", "b", "a");
        for (Collection<String> uniques : Arrays.asList(CollectionsEx.uniques(rows, s -> s), CollectionsEx.uniques(rows))) {
            assertEquals(2, uniques.size());
            assertEquals(Arrays.asList("a", "b"), new ArrayList<>(uniques));
        }
    }
}
