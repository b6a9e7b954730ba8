/*
 * Runs CMS actions through the handler against a plain Robolectric activity wrapped in a scanner
 * context and checks the intent each one starts. Actions come from action(), which fills the
 * parameter map from alternating key and value arguments. handleAction returns true for a handled
 * action; loading an action set needs a plugin given through setPlugin, and an unknown id returns
 * false.
 */
package com.brilanex.app_sdk.data.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.marker.ad.ResultCallback;
import app.marker.ad.WebAdManager;
import app.sdk.marker.scanner.ScannerContext;

import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionSetActionHandlerTest {
    static ActionSetAction action(String id, String... params) {
        ActionSetAction action = new ActionSetAction();
        action.ActionID = id;
        action.paramsValues = new HashMap<>();
        // Parameters must come as key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < params.length; i += 2) action.paramsValues.put(params[i], params[i + 1]);
        return action;
    }

    @Test
    public void cmsActionsOpenTheirIntents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The inner ActivityContext class is created on the WebAdManager singleton as its outer
        // instance.
        ScannerContext context = WebAdManager.getInstance().new ActivityContext(activity);
        ActionSetActionHandler handler = new ActionSetActionHandler();
        ActionSetAction[] actions = {action("1", "1", "5551234"), action("2", "2", "http://x.org/a"), action("3", "3", "1 Main St"),
                action("4", "4", "Launch", "5", "Hall"), action("9", "2", "http://x.org/v.mp4")};
        // Each expected line is the intent action and data URI, plus title and location extras for
        // the calendar insert; the address arrives URL-encoded in a geo query.
        String[] opened = {"android.intent.action.DIAL tel:5551234", "android.intent.action.VIEW http://x.org/a",
                "android.intent.action.VIEW geo:0,0?q=1%20Main%20St", "android.intent.action.INSERT content://com.android.calendar/events Launch Hall",
                "android.intent.action.VIEW http://x.org/v.mp4"};
        for (int i = 0; i < actions.length; i++) {
            assertTrue(handler.handleAction(context, actions[i]));
            // Consumes the recorded start, so each pass sees only its own action's intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            String extras = intent.hasExtra("title") ? " " + intent.getStringExtra("title") + " " + intent.getStringExtra("eventLocation") : "";
            assertEquals(opened[i], intent.getAction() + " " + intent.getData() + extras);
        }

        // load action set goes through the plugin; without one, and for unknown ids, nothing is handled
        assertFalse(handler.handleAction(context, action("5", "6", "s2")));
        StringBuilder loaded = new StringBuilder();
        // The plugin only records the action set id it is asked to load.
        handler.setPlugin(new Plugin() {
            @Override public void handle(ScannerContext c, String what, ResultCallback<Void> callback) {
                loaded.append(what);
            }
        });
        assertTrue(handler.handleAction(context, action("5", "6", "s2")));
        assertEquals("s2", loaded.toString());
        assertFalse(handler.handleAction(context, action("99")));

        // return to camera leaves the scanner open
        assertTrue(handler.handleAction(context, action("7")));
        assertFalse(activity.isFinishing());
    }
}
