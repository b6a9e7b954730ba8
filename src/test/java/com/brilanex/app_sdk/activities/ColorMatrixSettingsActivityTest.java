/*
 * Runs ColorMatrixSettingsActivity over a fresh app and drives its list of saved matrices and its
 * editor view: renaming, editing cells, adding, selecting, long-press deleting, saving on pause
 * and importing CSV files. Assertions read storage back through reloaded(), which builds a new
 * container from the preferences. This way they check what was persisted rather than the
 * activity's own objects.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.ColorMatrixContainer;
import com.brilanex.app_sdk.data.GlobalData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class ColorMatrixSettingsActivityTest {
    /**
     * The fields are rebuilt in setUp, so each test gets its own activity and list.
     */
    ActivityController<ColorMatrixSettingsActivity> controller;
    ColorMatrixSettingsActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        TestEnv.initApp();
        controller = Robolectric.buildActivity(ColorMatrixSettingsActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.grid_view);
    }

    TextView cell(int row, int col) {
        // The editor's matrix view holds one ViewGroup per row, each with one TextView per column,
        // so this reads row first, then column.
        return (TextView) ((ViewGroup) ((ViewGroup) activity.activeMatrixView.findViewById(R.id.matrix)).getChildAt(row)).getChildAt(col);
    }

    String name() {
        return ((TextView) activity.activeMatrixView.findViewById(R.id.name)).getText().toString();
    }

    /** The matrices as a new container loads them from the preferences. */
    static ColorMatrixContainer reloaded() {
        ColorMatrixContainer container = new ColorMatrixContainer();
        container.load(GlobalData.getInstance().context);
        return container;
    }

    @Test
    public void editAddSelectDeleteAndLeave() {
        // A fresh install lists exactly one entry, the default matrix.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ColorMatrixContainer.ColorMatrix.DefaultMatrixName, name());
        ((TextView) activity.activeMatrixView.findViewById(R.id.name)).setText("mine");
        cell(2, 0).setText("0.5");
        // Adding stores the edited matrix at index 0, ahead of the default, and makes it the
        // active one. The default keeps its own -0.1 at [2][0].
        activity.findViewById(R.id.add_to_preconfigured).performClick();
        ColorMatrixContainer saved = reloaded();
        assertEquals(2, saved.size());
        assertEquals("mine", saved.get(0).getName());
        assertEquals(0.5f, saved.get(0).mMatrix[2][0], 0);
        assertEquals(-0.1f, saved.get(1).mMatrix[2][0], 0);
        assertEquals("mine", saved.getActiveColorMatrix().getName());

        // Selecting position 1 loads the default into the editor, replacing the edited name and
        // values.
        list.performItemClick(null, 1, 0);
        assertEquals(ColorMatrixContainer.ColorMatrix.DefaultMatrixName, name());
        assertEquals("-0.1", cell(2, 0).getText().toString());

        // A long press on position 0 asks to delete "mine". Idling the main looper after the
        // positive click lets work posted by the dialog finish before the list is counted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete matrix mine?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // Pausing saves the edited grid as the active matrix only. As the two reads show, the
        // stored list entry keeps its 1 at [0][0].
        cell(0, 0).setText("0.9");
        controller.pause();
        assertEquals(0.9f, reloaded().getActiveColorMatrix().mMatrix[0][0], 0);
        assertEquals(1f, reloaded().get(0).mMatrix[0][0], 0);
    }

    @Test
    public void csvImportFillsAnIdentityMatrix() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // In warm.csv the "skip" line uses up no row. The missing entries keep identity values,
        // and the fifth value 7 does not show up among the 16 floats compared below.
        Files.write(new File(dir, "warm.csv").toPath(), "1.2, 0, 0\nskip\n0, 0.8, 0, 0, 7\n".getBytes());
        Files.write(new File(dir, "bad.csv").toPath(), "a,b,c\n".getBytes());
        activity.findViewById(R.id.import_btn).performClick();
        SettingsActivityTest.pick(ShadowAlertDialog.getLatestAlertDialog(), "warm.csv");
        // The imported matrix is named after the file without ".csv", placed at index 0 and made
        // active.
        assertEquals("warm", name());
        float[][] m = reloaded().get(0).mMatrix;
        assertArrayEquals(new float[]{1.2f, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                new ColorMatrixContainer.ColorMatrix("warm", m).getFloatMatrix(), 0);
        assertEquals("warm", reloaded().getActiveColorMatrix().getName());

        activity.findViewById(R.id.import_btn).performClick();
        SettingsActivityTest.pick(ShadowAlertDialog.getLatestAlertDialog(), "bad.csv");
        // A file with no numbers is rejected with a toast and adds nothing, so the list keeps warm
        // and the default.
        assertEquals("Error reading file", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
    }
}
