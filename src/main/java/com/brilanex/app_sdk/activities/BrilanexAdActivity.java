/*
 * Reads the marker id, replay flag and page JSON from the intent into one MarkerRequest and parses
 * the page with Gson. It waits for the first layout before showing the index page. A tap on a
 * button goes to onAction, which moves through the back stack or passes the action and the shared
 * request to ActionSetActionHandler, with a scanner context made from WebAdManager for this
 * activity.
 */
package com.brilanex.app_sdk.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.marker.ad.MarkerRequest;
import app.marker.ad.WebAdManager;
import app.sdk.marker.scanner.ScannerContext;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.data.cms_objects.WebAdAction;
import com.brilanex.app_sdk.data.cms_objects.WebAdPage;
import com.brilanex.app_sdk.data.plugins.ActionSetActionHandler;
import com.brilanex.app_sdk.model.WebHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows a marker's web ad (the page JSON of the "webAdPage" extra): a page's background with one
 * button per action at its frame, scaled from a 320x568 layout to the screen.
 */
public class BrilanexAdActivity extends Activity {
    public WebAdPage webAdPage;
    public MarkerRequest request = new MarkerRequest();
    public RelativeLayout root;
    public ImageView background;
    /**
     * The pages shown, the current one last.
     */
    public final ArrayList<WebAdPage.Page> backStack = new ArrayList<>();
    public final ActionSetActionHandler handler = new ActionSetActionHandler();
    public ScannerContext context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brilanex_ad);
        root = findViewById(R.id.ad_root);
        background = findViewById(R.id.ad_background);
        context = WebAdManager.getInstance().new ActivityContext(this);
        request.markerId = getIntent().getStringExtra("markerId");
        request.replay = getIntent().getBooleanExtra("isReplay", false);
        request.webAdJson = getIntent().getStringExtra("webAdPage");
        request.webAdPage = webAdPage = WebHelper.instance.getGson().fromJson(request.webAdJson, WebAdPage.class);
        // The buttons are scaled to the root view's size, known once it is laid out.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so that later layout passes do not push the index page again.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Runs only after layout, so showPage reads the root's real edges instead of
                // zeros.
                pushPage(webAdPage.indexPage);
            }
        });
    }

    /**
     * Shows the page with this id (the first page if none has it) and keeps it on the back stack.
     */
    public void pushPage(String id) {
        // Starts from pages[0] as the fallback, so pages must hold at least one page; when several
        // pages share the id, the last one wins.
        WebAdPage.Page page = webAdPage.pages[0];
        for (WebAdPage.Page p : webAdPage.pages) {
            if (p.id != null && p.id.equals(id)) {
                page = p;
            }
        }
        // Always adds, even when the page is already on top, so the same page can sit on the stack
        // twice and needs two pops.
        backStack.add(page);
        showPage(page);
    }

    public void showPage(WebAdPage.Page page) {
        // Keeps only the root's first child; every button of the page shown before is removed.
        root.removeViews(1, root.getChildCount() - 1);
        ImageLoader.getInstance().displayImage(page.background, background);
        if (page.actions == null) {
            return;
        }
        // The root's right and bottom edges serve as its width and height, which holds while its
        // left and top are 0.
        int width = root.getRight();
        int height = root.getBottom();
        for (final WebAdAction action : page.actions) {
            // Each frame is scaled by the root's size over the standard screen size: with a
            // standard width of 320, a frame 160 wide on a root 1080 wide gets 540 pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) (action.frameShape.width * width / DataManager.StandardScreenWidth + 0.5), (int) (action.frameShape.height * height / DataManager.StandardScreenHeight + 0.5));
            // Only the left and top margins are set, which places the button's top-left corner at
            // the scaled frame position.
            layoutParams.setMargins((int) (action.frameShape.x * width / DataManager.StandardScreenWidth + 0.5), (int) (action.frameShape.y * height / DataManager.StandardScreenHeight + 0.5), 0, 0);
            Button button = new Button(this);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAction(action);
                }
            });
            root.addView(button, layoutParams);
        }
    }

    /**
     * PUSH_PAGE and POP_PAGE change the page; the handler runs every other action.
     */
    public void onAction(WebAdAction action) {
        switch (Enums.ActionID.get(action.actionType)) {
            case PushPage:
                pushPage(action.destination);
                break;
            case PopPage:
                // Pop never removes the last page, so at least one page stays shown and a pop on
                // the first page does nothing.
                if (backStack.size() > 1) {
                    backStack.remove(backStack.size() - 1);
                    showPage(backStack.get(backStack.size() - 1));
                }
                break;
            default:
                // Every other action goes with the shared request, so the handler sees the marker
                // id, the replay flag and the page JSON from the intent.
                handler.handleAction(context, action, request);
        }
    }
}
