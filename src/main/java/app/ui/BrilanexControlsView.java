package app.ui;

import android.view.View;
import android.view.ViewGroup;

import com.brilanex.app_sdk.R;

/**
 * The scanner's own buttons (settings, report), shown or hidden as one.
 */
public class BrilanexControlsView {
    public final View controls;

    public BrilanexControlsView(ViewGroup container) {
        controls = container.findViewById(R.id.controls);
    }

    public void setControlsVisibility(int visibility) {
        controls.setVisibility(visibility);
    }
}
