/*
 * Shows an interactive ad for a marker's action set. It loads the set's image into the scanner
 * fragment's background view, then adds buttons over the root view, scaled from a standard layout,
 * that run the set's actions through the shared ActionSetActionHandler. handle() is the plugin
 * entry point; it dispatches by action set type and runs every action of a sequence in turn. After
 * a background image loads, markers whose name starts with iSlide$ also get that image copied into
 * a Pictures subfolder and announced to the media scanner. Retries and the sequence callback are
 * posted on GlobalData's handler, and each image-loader callback checks fragment.isDead() before
 * touching the fragment's progress dialog.
 */
package com.brilanex.app_sdk.data.plugins;

import app.marker.ad.ResultCallback;
import app.scanner.BaseScannerFragment;
import app.sdk.marker.scanner.ScannerContext;
import app.core.ui.dialog.DialogHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.RecentScansContainer;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.ActionSetAction;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.Enums;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class InteractiveAdPlugin extends Plugin implements Serializable {

    /**
     * Supplies the action sets, looked up by id or order, and the marker name that decides iSlide
     * handling.
     */
    public AppPlugMarker mAppPlugMarker;
    /**
     * Created in the constructor and given this plugin through setPlugin; every button click and
     * every sequence step goes through it.
     */
    public ActionSetActionHandler mActionSetActionHandler;

    public InteractiveAdPlugin(AppPlugMarker appPlugMarker) {
        mAppPlugMarker = appPlugMarker;
        mActionSetActionHandler = new ActionSetActionHandler();
        mActionSetActionHandler.setPlugin(this);
    }
    /**
     * start handling the interactive ad. the action set is expected to have an image,
     * and possibly buttons
     */
    public void handleInteractiveAd(final BaseScannerFragment fragment, final String actionSetId) {
        ActionSet actionSet;
        // An unknown id logs a warning and stops before any image or button work; a null id is
        // printed as the word null.
        if ((actionSet = mAppPlugMarker.getActionSetByID(actionSetId)) == null) {
            Log.warn(TAG, "handleInteractiveAd error: actionSetId "
                    + (actionSetId == null ? "null" : actionSetId) + " not found");
            return;
        }

        //fire download and set image

        if (actionSet.ActionSetImage != null && actionSet.ActionSetImage.length() > 5)
            setBackground(fragment, actionSet);

        // create the buttons once the root view has been laid out, otherwise try again

        GlobalData.getInstance().handler.postDelayed(new Runnable() {
            public void run() {
                // A bottom edge of 0 is taken to mean the root view is not laid out yet. The retry
                // re-enters handleInteractiveAd, so the id lookup and the background load run
                // again, every 200 ms, until layout gives a nonzero bottom.
                if (fragment.getRootView().getBottom()!=0) {
                    ActionSet actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
                    createButtons(fragment, actionSet);
                } else {
                    handleInteractiveAd(fragment, actionSetId);
                }
            }
        }, 200);
    }//end method handleInteractiveAd

    /**
     * Adds one button per action to the root view, in array order; a null action array adds no
     * buttons.
     */
    private void createButtons(final ScannerContext context, ActionSet actionSet) {
        final ActionSetAction[] actions = actionSet.getActionSetActions();
        if (actions != null) {
            for (final ActionSetAction action: actions) {
                Button button = createButton(context, action);

                // Every button runs its action on click. A mediaURL action also runs as soon as
                // its button is made.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionSetActionHandler.handleAction(context, action);
                    }
                });

                // media URL actions run right away
                if (Enums.ActionID.get(action.ActionID) == Enums.ActionID.mediaURL) {
                    Log.debug(TAG, "action = mediaURL");
                    mActionSetActionHandler.handleAction(context, action);
                }
            }
        }
    }

    /**
     * Converts the action's layout-unit size and position to pixels of the root view, measured by
     * its right and bottom edges, and places the button with top-left margins. Each value is value
     * * rootSize / standardSize, rounded half up by adding 0.5 before the int cast. For example, a
     * width of 100 on a standard width of 320 with a 1080-px root gives 337.5 + 0.5 = 338.
     */
    private Button createButton(ScannerContext context, ActionSetAction action) {
        //get root view dimensions
        Point size = new Point();
        size.y = context.getRootView().getBottom();
        size.x = context.getRootView().getRight();
        int screenWidth = size.x;
        int screenHeight = size.y;

        //set button size and location, scaled from a 320x568 layout
        int pxWidth = (int) ((action.getActionButtonWidth() * screenWidth / (double) DataManager.StandardScreenWidth) + 0.5);
        int pxHeight = (int) ((action.getActionButtonHeight() * screenHeight / (double) DataManager.StandardScreenHeight) + 0.5);
        int pxLeft = (int) ((action.getActionButtonPosX() * screenWidth / (double) DataManager.StandardScreenWidth) + 0.5);
        int pxTop = (int) ((action.getActionButtonPosY()  * screenHeight / (double) DataManager.StandardScreenHeight) + 0.5);


        Button button = new Button(context.getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pxWidth, pxHeight);
        layoutParams.setMargins(pxLeft, pxTop, 0, 0);
        button.setLayoutParams(layoutParams);

        // The preference defaults to false, so buttons are fully transparent unless
        // gray_iad_buttons_enabled is set.
        boolean grayButtonsEnabled = SettingsHelper.getInstance().getPreferences().getBoolean("gray_iad_buttons_enabled",false);
        button.setBackgroundColor(context.getActivity().getResources().getColor(grayButtonsEnabled?R.color. half_transparrent: android.R.color.transparent));

        context.getRootView().addView(button);

        return button;
    }

    /** runs every action of the action set in order.
     * returns true if any of the actions was handled
     */
    private boolean handleActionSequence(ScannerContext context, String actionSetId) {
        ActionSet actionSet;

        actionSet = mAppPlugMarker.getActionSetByID(actionSetId);
        if (actionSet == null) {
            Log.warn(TAG, "handleActionSequence: actionSet==null");
            return false;
        }

        final ActionSetAction[] actions = actionSet.getActionSetActions();

        if (actions == null) {
            Log.warn(TAG, "handleActionSequence: ActionSetActions==null");
            return false;
        }

        boolean isSuccess = false;

        // handleAction is evaluated before isSuccess, so every action still runs after one has
        // succeeded; the result is true if at least one returned true.
        for (ActionSetAction action: actions) {
            if (mActionSetActionHandler.handleAction(context, action) || isSuccess)
                isSuccess = true;
        }

        return isSuccess;
    }

    /**
     * Loads ActionSetImage into the fragment's background view through the image loader. The
     * progress dialog is shown only when the image is not in the DataManager cache, and it is
     * dismissed on failure, cancel or completion.
     */
    private void setBackground(final BaseScannerFragment fragment, final ActionSet actionSet) {
        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        final ImageSize size = new ImageSize(point.x, point.y);

        if (!DataManager.getInstance().isCached(actionSet.ActionSetImage)) {
            fragment.getProgressDialog().show();
        }
        final ImageView imageView = fragment.getBackgroundView();

        String imageUrl = actionSet.ActionSetImage;

        if (imageUrl != null && imageUrl.length() >= 5) {

            // Cache state is captured once before loading, so the start, failure and finish status
            // messages are sent only for real downloads.
            final boolean isCached = DataManager.getInstance().isCached(imageUrl);

            if (!isCached) {
                DataManager.getInstance().sendDataUpdateStatus("Marker image download started");
            }

            ImageLoader.getInstance().displayImage(actionSet.ActionSetImage, imageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Each callback returns early once the fragment is dead, so no dialog or view
                    // is touched after the fragment is gone.
                    if (fragment.isDead()) return;
                    fragment.getProgressDialog().dismiss();
                    String msg = "Loading background failed: " + imageUri;
                    Log.error(TAG, msg);
                    if (!isCached) {
                        DataManager.getInstance().sendDataUpdateStatus(msg);
                    }
                }

                @Override
                public void onLoadingComplete(final String imageUri, View view, final Bitmap bitmap) {
                    if (fragment.isDead()) return;
                    fragment.getProgressDialog().dismiss();

                    // URIs containing this literal, in any case, keep their aspect ratio; all
                    // others are stretched to fill the view.
                    if (imageUri != null && imageUri.toLowerCase().contains("sodyome")) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        if (mAppPlugMarker instanceof RecentScansContainer.RecentScansAppPlugMarker) {
                            ActionSet actionSet = mAppPlugMarker.getActionSetByOrder(0);
                        }
                    }

                    // Runs only after a successful load, for the action set passed to
                    // setBackground.
                    handle_iSlide(actionSet);

                    if (!isCached) {
                        DataManager.getInstance().sendDataUpdateStatus("Marker image download finished");
                    }
                }//end method onLoadingComplete

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    if (fragment.isDead()) return;
                    fragment.getProgressDialog().dismiss();
                }
            });

        } else {
            // An image URL shorter than 5 characters dismisses the dialog without loading
            // anything.
            fragment.getProgressDialog().dismiss();
        }
    }//end method setBackground

    /**
     * Copies the cached image into Pictures/<name> for markers named iSlide$<name>, so that it
     * shows up in the gallery.
     */
    private void handle_iSlide(ActionSet actionSet) {
        if (! this.mAppPlugMarker.MarkerName.startsWith("iSlide$"))
            return;

        // 7 is the length of the iSlide$ prefix; for example, a marker named "iSlide$ Trip " gives
        // the folder "Trip".
        String folderName = this.mAppPlugMarker.MarkerName.substring(7).trim();

        File picturesDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        File filePath = new File(picturesDir + File.separator + folderName);

        // Rejects names such as ../x that resolve outside the Pictures directory.
        if (! isWithin(picturesDir, filePath)) {
            Log.error(TAG, "handle_iSlide: folder name points outside the pictures directory");
            return;
        }

        // mkdirs returns false when the folder already exists, so the exists() check lets that
        // case continue.
        if (! (filePath.mkdirs() || filePath.exists())) {
            Log.error(TAG, "failed to create directory");
            return;
        }

        File currentFile = DataManager.getInstance().findInCache(actionSet.ActionSetImage);

        if (currentFile == null) {
            Log.error(TAG, "handle_iSlide failed adding file to folder - file doesn't exist in cache");
            return;
        }

        try {

            // With no slash, lastIndexOf gives -1 and the whole image string becomes the file
            // name; a URL ending in /img/a.jpg gives a.jpg.
            int idx = actionSet.ActionSetImage.lastIndexOf("/");

            String newName = actionSet.ActionSetImage.substring(idx+1);

            File newFile = new File(filePath, newName);
            // Stops a file name that would resolve into another folder.
            if (! isWithin(filePath, newFile)) {
                Log.error(TAG, "handle_iSlide: file name points outside the target folder");
                return;
            }
            // An existing file is never overwritten; the case is only logged.
            if (! newFile.exists()) {

                FileTools.copyFile(currentFile, newFile);

                // make the copied image visible to the gallery
                GlobalData globalData = GlobalData.getInstance();
                // The parent folder is scanned through MediaScannerConnection, and the file itself
                // through the scan broadcast.
                MediaScannerConnection.scanFile(GlobalData.getInstance().context, new String[]{newFile.getParent()}, null, null);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(newFile));
                globalData.context.sendBroadcast(scanIntent);

            } else {
                Log.warn(TAG, "handle_iSlide: file already exists - " + newFile.getAbsolutePath());
            }

        } catch (Exception ae) {
            // Any failure while copying or scanning is printed and swallowed, so onLoadingComplete
            // still goes on to its finish status.
            ae.printStackTrace();
        }

    }

    /**
     * Compares canonical paths, which resolve .. segments, so a file counts as inside only when
     * its path equals base or lies below it. The appended separator stops /Pictures2 from matching
     * a base of /Pictures.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * ActionsSequence runs the action sequence. If no action was handled, callback is posted 1 ms
     * later, so it runs after this method returns. ActionMenu shows an error dialog and calls back when
     * the dialog closes. For an unknown id or any other type, callback is never called.
     */
    @Override
    public void handle(final ScannerContext context, String actionSetId, final ResultCallback<Void> callback) {

        boolean isDone = false;
        String dialogMessage = null;
        {
            final ActionSet actionSet = this.mAppPlugMarker.getActionSetByID(actionSetId);

            if (actionSet == null) {
                String msg = "Error: ActionSetId " + (actionSetId == null ? "null" : actionSetId) + " not found";
                Log.error(TAG, msg);
            } else {

                switch (Enums.ActionSetType.get(actionSet.ActionSetType)) {
                    case ActionsSequence:
                        isDone = handleActionSequence(context, actionSetId);

                        if (! isDone) {
                            GlobalData.getInstance().handler.postDelayed(new Runnable() {
                                public void run() {
                                    callback.onResult(null, null);
                                }
                            }, 1);
                        }

                        break;
                    case ActionMenu:
                        dialogMessage = "Error: ActionSetType=ActionMenu is not implemented";
                        break;
                }
            }
        }

        // Only the ActionMenu branch sets a message, so the dialog appears only for that type.
        if (dialogMessage != null) {
            Log.error(TAG, dialogMessage);

            DialogHelper.getInstance().createMessageDialog(context.getActivity(), dialogMessage, new ResultCallback<Void> (){
                @Override
                public void onResult(Void result, Throwable error) {
                    // The dialog path checks callback for null before calling it.
                    if (callback != null) {
                        callback.onResult(null, null);
                    }
                }
            }).show();
        }
    }
}
