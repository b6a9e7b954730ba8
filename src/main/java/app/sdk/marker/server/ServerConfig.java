package app.sdk.marker.server;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;

/**
 * The content server's address: the server_base_url setting, by default the string resource of
 * the same name. Never ends with a slash.
 */
public class ServerConfig {

    public static String getBaseUrl() {
        String fallback = GlobalData.getInstance().getContext().getString(R.string.server_base_url);
        String url = SettingsHelper.getInstance().getPreferences().getString("server_base_url", fallback);
        if (url == null || url.trim().length() == 0) {
            url = fallback;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
