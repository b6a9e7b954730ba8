/*
 * Drives the plugin on a launched scanner fragment with single-set markers built by plugin(). One
 * test checks that a sequence set starts every handled action's intent, that a set with no handled
 * action still calls back, and that the menu type shows an error dialog whose OK calls back. The
 * other writes a 16x16 PNG where TestEnv serves it and checks the ad image loads, a button is
 * placed by scaled margins, the video action starts at once, and images of markers named with
 * iSlide$ are saved under Pictures unless the folder name leaves it.
 */
package com.brilanex.app_sdk.data.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import app.scanner.ScannerFragment;
import app.scanner.ScannerFragmentTest;

import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestEnv;

/**
 * Action sets of a scanned marker, run on the scanner screen.
 */
@RunWith(RobolectricTestRunner.class)
// The engine stand-in loads into one class loader only: the sandbox of the other tests that use it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InteractiveAdPluginTest {
    ScannerFragment fragment;

    /**
     * Reuses the handler test's builder with parameter key 2 for the URL and adds an ActionOrder.
     */
    static ActionSetAction action(String id, String order, String url) {
        ActionSetAction action = ActionSetActionHandlerTest.action(id, "2", url);
        action.ActionOrder = order;
        return action;
    }

    /**
     * The marker holds one action set with id s1, so handle and handleInteractiveAd called with s1
     * find it.
     */
    static InteractiveAdPlugin plugin(String name, int type, String image, ActionSetAction... actions) {
        AppPlugMarker marker = new AppPlugMarker();
        marker.MarkerName = name;
        ActionSet set = new ActionSet();
        set.ActionSetID = "s1";
        set.ActionSetType = type;
        set.ActionSetImage = image;
        set.ActionSetActions = actions;
        marker.ActionSets = new ActionSet[]{set};
        return new InteractiveAdPlugin(marker);
    }

    String opened() {
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // Null when nothing was started, which lets a test assert that no action ran.
        return intent == null ? null : intent.getData().toString();
    }

    @Test
    public void sequenceRunsEveryActionAndMenuIsNotImplemented() throws Exception {
        fragment = ScannerFragmentTest.launch();
        List<String> called = new ArrayList<>();
        plugin("m", 2, null, action("2", "2", "http://x.org/b"), action("2", "1", "http://x.org/a"))
                .handle(fragment, "s1", (r, e) -> called.add("sequence"));
        // in order of ActionOrder (the latest started comes first)
        assertEquals("http://x.org/b http://x.org/a", opened() + " " + opened());
        // Action id 99 is not handled, so no intent starts; the callback still fires once the
        // looper advances 1 ms.
        plugin("m", 2, null, action("99", "1", "http://x.org/c")).handle(fragment, "s1", (r, e) -> called.add("none handled"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[none handled]", called.toString());
        assertNull(opened());

        // Type 3 shows an error dialog naming ActionMenu, and the callback fires only after its
        // positive button is clicked.
        plugin("m", 3, null).handle(fragment, "s1", (r, e) -> called.add("menu"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error: ActionSetType=ActionMenu is not implemented", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[none handled, menu]", called.toString());
    }

    @Test
    public void interactiveAdShowsItsImageAndButtonsAndKeepsISlideImages() throws Exception {
        fragment = ScannerFragmentTest.launch();
        File image = new File(TestEnv.dataDir, "static/img/beta.png");
        image.getParentFile().mkdirs();
        // A real PNG is written under the data folder's static path, which TestEnv serves at
        // /img/beta.png.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", image);
        String url = TestEnv.url() + "/img/beta.png";
        ActionSetAction button = action("2", "1", "http://x.org/a");
        // Position and size are given in layout units that the plugin scales to the root view.
        button.ActionButtonPosX = "160";
        button.ActionButtonWidth = "32";
        button.ActionButtonHeight = "57";
        plugin("iSlide$ Trip ", 1, url, button, action("9", "2", "http://x.org/v.mp4")).handleInteractiveAd(fragment, "s1");
        TestEnv.waitFor(() -> fragment.getBackgroundView().getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ViewGroup root = fragment.getRootView();
        // The shown button is the root's second-to-last child.
        Button shown = (Button) root.getChildAt(root.getChildCount() - 2);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shown.getLayoutParams();
        int w = root.getRight(), h = root.getBottom();
        // Worked example on a 480 by 852 root: left margin 160*480/320+0.5 = 240.5 gives 240,
        // width 32*480/320+0.5 = 48.5 gives 48, height 57*852/568+0.5 = 86.
        assertEquals((int) (160 * w / 320.0 + 0.5) + " " + (int) (32 * w / 320.0 + 0.5) + " " + (int) (57 * h / 568.0 + 0.5),
                params.leftMargin + " " + params.width + " " + params.height);
        assertEquals("http://x.org/v.mp4", opened());
        shown.performClick();
        assertEquals("http://x.org/a", opened());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name after the iSlide$ prefix, spaces trimmed, names the folder, so the image is
        // saved as Trip/beta.png.
        assertTrue(new File(pictures, "Trip/beta.png").exists());

        // a folder name that leaves Pictures is refused
        fragment.getBackgroundView().setImageDrawable(null);
        plugin("iSlide$../Out", 1, url).handleInteractiveAd(fragment, "s1");
        TestEnv.waitFor(() -> fragment.getBackgroundView().getDrawable() != null);
        assertFalse(new File(pictures.getParentFile(), "Out").exists());
    }
}
