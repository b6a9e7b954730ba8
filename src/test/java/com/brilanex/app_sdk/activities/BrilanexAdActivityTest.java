/*
 * Builds a two-page ad as JSON, starts BrilanexAdActivity with it, and waits until the index page
 * "home" has its eight buttons and its background image. It then checks that a button frame given
 * on a 320 x 568 design is scaled to the root layout's size. Each of the first six buttons must
 * start the expected intent. PUSH_PAGE, POP_PAGE and CLOSE_AD must switch pages and finish the
 * activity. Buttons sit in the root layout in page order at indexes 1 to 8, behind one other view
 * at index 0.
 */
package com.brilanex.app_sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class BrilanexAdActivityTest {
    /**
     * Produces one action object for the page JSON. A non-empty "more" must end with a comma.
     * Every frame sits at y 284 with size 32 x 57, and x is moved by 32 per button so the buttons
     * lie side by side.
     */
    static String button(String type, String more, int x) {
        return "{\"actionType\":\"" + type + "\"," + more + "\"frameShape\":{\"x\":" + x + ",\"y\":284,\"width\":32,\"height\":57}}";
    }

    @Test
    public void adScreenShowsIndexPageAndRunsItsButtons() throws Exception {
        TestEnv.initApp();
        File png = new File(TestEnv.dataDir, "static/bg.png");
        png.getParentFile().mkdirs();
        // The home page's background points to TestEnv.url() + "/bg.png". This 4 x 4 image gives
        // that request something to decode, and the wait below needs the decoded drawable.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String page = "{\"metadata\":{},\"indexPage\":\"home\",\"pages\":[{\"id\":\"two\",\"actions\":[" + button("POP_PAGE", "", 0) + "]},"
                + "{\"id\":\"home\",\"background\":\"" + TestEnv.url() + "/bg.png\",\"actions\":["
                + button("PHONE", "\"params\":{\"phone\":\"5551234\"},", 0)
                + "," + button("URL", "\"destination\":\"http://x.org/a\",", 32)
                + "," + button("NAVIGATE", "\"params\":{\"address\":\"1 Main St\"},", 64)
                + "," + button("ADD_TO_CALENDAR", "\"params\":{\"title\":\"Launch\",\"location\":\"Hall\"},", 96)
                + "," + button("SAVE_CONTACT", "\"params\":{\"name\":\"Ann\",\"email\":\"a@x.org\"},", 128)
                + "," + button("9", "\"params\":{\"url\":\"http://x.org/v.mp4\"},", 160)
                + "," + button("PUSH_PAGE", "\"destination\":\"two\",", 192)
                + "," + button("CLOSE_AD", "", 224) + "]}]}";
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BrilanexAdActivity.class).putExtra("webAdPage", page);
        BrilanexAdActivity ad = Robolectric.buildActivity(BrilanexAdActivity.class, start).setup().get();
        RelativeLayout root = ad.root;
        // Nine children means the extra view plus the eight home buttons.
        TestEnv.waitFor(() -> root.getChildCount() == 9 && ad.background.getDrawable() != null);

        int w = root.getWidth(), h = root.getHeight();
        RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) root.getChildAt(3).getLayoutParams();
        // Child 3 is the NAVIGATE button at design x 64. Each design value is scaled by the root
        // size over 320 or 568 and rounded by adding 0.5. A 480-wide root, for example, gives a
        // left margin of 64 * 480 / 320 = 96.
        assertEquals((int) (64 * w / 320.0 + 0.5) + "," + (int) (284 * h / 568.0 + 0.5) + " " + (int) (32 * w / 320.0 + 0.5) + "x" + (int) (57 * h / 568.0 + 0.5),
                frame.leftMargin + "," + frame.topMargin + " " + frame.width + "x" + frame.height);

        // These are the expected intents for buttons 1 to 6 in order. The NAVIGATE address arrives
        // percent-encoded in a geo URI, and action type "9" opens its url with VIEW.
        String[] opened = {"android.intent.action.DIAL tel:5551234", "android.intent.action.VIEW http://x.org/a",
                "android.intent.action.VIEW geo:0,0?q=1%20Main%20St", "android.intent.action.INSERT content://com.android.calendar/events Launch Hall",
                "android.intent.action.INSERT content://com.android.contacts/contacts Ann a@x.org", "android.intent.action.VIEW http://x.org/v.mp4"};
        for (int i = 0; i < opened.length; i++) {
            root.getChildAt(i + 1).performClick();
            Intent intent = shadowOf(ad).getNextStartedActivity();
            // Only the calendar intent carries a title. The contact intent instead carries name
            // and email, and intents with no extras get no suffix.
            boolean event = intent.hasExtra("title");
            String extras = intent.getExtras() == null ? "" : " " + intent.getStringExtra(event ? "title" : "name") + " " + intent.getStringExtra(event ? "eventLocation" : "email");
            assertEquals(opened[i], intent.getAction() + " " + intent.getData() + extras);
        }

        // PUSH_PAGE swaps the home buttons for page two's single POP_PAGE button, leaving two
        // children. Clicking that button brings all nine back.
        root.getChildAt(7).performClick();
        assertEquals(2, root.getChildCount());
        root.getChildAt(1).performClick();
        assertEquals(9, root.getChildCount());
        root.getChildAt(8).performClick();
        assertTrue(ad.isFinishing());
    }
}
