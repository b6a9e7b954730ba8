package app.scanner;

import app.marker.ad.ResultCallback;

/**
 * Closes the scanner screen once the "version expired" message is dismissed.
 */
public class VersionExpiredCallback implements ResultCallback<Void> {
    public final CameraScannerFragment fragment;

    public VersionExpiredCallback(CameraScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Void result, Throwable error) {
        if (!fragment.isDead()) {
            fragment.finish();
        }
    }
}
