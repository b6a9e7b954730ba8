/*
 * Turns a CMS action or a web ad page action into an action id and one map of named values, then
 * run picks the Android intent or plugin call for that id. The CMS path renames numeric parameter
 * keys to plain names through PARAM_NAMES. The web path passes its params as they are, with its
 * destination as the fallback for the main value. start reports a launch failure as false instead
 * of throwing.
 */
package com.brilanex.app_sdk.data.plugins;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import app.marker.ad.MarkerRequest;
import app.marker.ad.ResultCallback;
import app.sdk.marker.scanner.ScannerContext;

import com.brilanex.app_sdk.activities.BrilanexAdActivity;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.loggers.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the action of a button (of an action set or of a web ad page) through an Android intent.
 * Values are read by plain names: "phone", "url", "address", "title", "location", "name",
 * "email", "actionSetId".
 */
public class ActionSetActionHandler {
    public static final String TAG = "ActionSetActionHandler";

    /**
     * The plain names of the CMS parameters, by Enums.ParameterTypes ordinal.
     */
    public static final String[] PARAM_NAMES = {"", "phone", "url", "address", "title", "location", "actionSetId"};

    /**
     * Used only by LoadActionSet, which returns false while this is null.
     */
    public Plugin plugin;

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs a CMS action, whose paramsValues are keyed by Enums.ParameterTypes ordinals as text.
     */
    public boolean handleAction(ScannerContext context, ActionSetAction action) {
        HashMap<String, Object> values = new HashMap<>();
        if (action.paramsValues != null) {
            for (Map.Entry<String, Object> e : action.paramsValues.entrySet()) {
                // Example: key " 2 " trims to 2, maps to ParameterTypes.URL and so to "url". An
                // out-of-range key such as "9" becomes Unknown and the name "", and a key that is
                // not a whole number throws NumberFormatException. PARAM_NAMES has one entry per
                // ParameterTypes constant, so the index is always in range.
                values.put(PARAM_NAMES[Enums.ParameterTypes.get(Integer.parseInt(e.getKey().trim())).ordinal()], e.getValue());
            }
        }
        // CMS actions carry no destination, so a missing value stays null.
        return run(context, Enums.ActionID.get(action.ActionID), values, null);
    }

    /**
     * Runs a web ad page action: values from its params, its destination when one is missing.
     */
    public boolean handleAction(ScannerContext context, WebAdAction action, MarkerRequest request) {
        return run(context, Enums.ActionID.get(action.actionType), action.params, action.destination);
    }

    private boolean run(ScannerContext context, Enums.ActionID id, Map<String, Object> values, String fallback) {
        Log.debug(TAG, "handleAction " + id);
        switch (id) {
            case Phone:
                return start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + get(values, "phone", fallback))));
            case WWW_Link:
            case mediaURL:
                return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(get(values, "url", fallback))));
            case NavigateToAddress:
                // The address is encoded so spaces and commas stay inside the query, for example
                // "1 Main St" becomes q=1%20Main%20St.
                return start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(get(values, "address", fallback)))));
            case AddToCalendar:
                // Only the title takes the fallback; a missing location is passed as null.
                return start(context, new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.TITLE, get(values, "title", fallback))
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, get(values, "location", null)));
            case AddContact:
                // Only the name takes the fallback; phone and email stay null when absent.
                return start(context, new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                        .putExtra(ContactsContract.Intents.Insert.NAME, get(values, "name", fallback))
                        .putExtra(ContactsContract.Intents.Insert.PHONE, get(values, "phone", null))
                        .putExtra(ContactsContract.Intents.Insert.EMAIL, get(values, "email", null)));
            case LoadActionSet:
                if (plugin == null) return false;
                // The callback ignores its result and error, so the true below means only that the
                // id was handed to the plugin, not that the set loaded.
                plugin.handle(context, get(values, "actionSetId", fallback), new ResultCallback<Void>() {
                    @Override public void onResult(Void result, Throwable error) {
                    }
                });
                return true;
            case ReturnToCamera:
                // Only the ad screen closes: the scanner is the camera.
                if (context.getActivity() instanceof BrilanexAdActivity) {
                    context.getActivity().finish();
                }
                // Returns true even when the activity is not the ad screen and nothing closes.
                return true;
            default:
                // Every other id, such as Unknown, PushPage, PopPage or Data, is not handled here
                // and gives false.
                return false;
        }
    }

    private static String get(Map<String, Object> values, String name, String fallback) {
        // Any non-null value is turned into text with toString, and a null map or an absent key
        // gives the fallback.
        Object value = values == null ? null : values.get(name);
        return value != null ? value.toString() : fallback;
    }

    private boolean start(ScannerContext context, Intent intent) {
        try {
            context.getActivity().startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.error(TAG, "No activity for " + intent, e);
            return false;
        }
    }
}
