/*
 * Screen that runs marker detection on an image file instead of the camera feed. Each scan button
 * clears the results and opens a file chooser with a ScanFileCallback, flagged for a processed or
 * a raw image. loadImage decodes the file at full size, center-crops it to scanWidth x scanHeight,
 * and copies the pixels into two direct buffers for JniConnector. It then paints the 33 returned
 * values through MarkerInfo. onResume sends four reference color vectors and a probe size to the
 * native detector, and onCreate reloads the last scanned image from state preferences.
 */
package com.brilanex.app_sdk.activities;

import app.scanner.AppActivity;
import app.marker.ui.ScanFileCallback;
import app.core.ui.dialog.DialogHelper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.brilanex.analyzer.JniConnector;
import com.brilanex.analyzer.MarkerInfo;
import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;

import app.marker.ad.Vector3;

import java.io.File;
import java.nio.ByteBuffer;

public class FileScanActivity extends AppActivity {
    public SettingsHelper settings = SettingsHelper.getInstance();
    /**
     * The scan width comes from the preferred height and the scan height from the preferred width,
     * so a 1280x720 preference gives a 720x1280 scan area.
     */
    public int scanWidth = settings.getPreferredHeight();
    public int scanHeight = settings.getPreferredWidth();
    public ImageView sourceImage;
    public TextView fileNameView;
    public ViewGroup markerWrapper;
    /**
     * Reused across scans and reallocated only when a scan needs more bytes than they hold.
     */
    public ByteBuffer pixelBuffer = null;
    public ByteBuffer processedBuffer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_file_scan);
        findViewById(R.id.scan_image_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearResults();
                DialogHelper.getInstance().createFileSelectDialog(getContext(), null, new ScanFileCallback(FileScanActivity.this, false)).show();
            }
        });
        findViewById(R.id.scan_processed_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearResults();
                DialogHelper.getInstance().createFileSelectDialog(getContext(), null, new ScanFileCallback(FileScanActivity.this, true)).show();
            }
        });
        // The views must be found before clearResults, which writes to them.
        fileNameView = (TextView)findViewById(R.id.filename);
        sourceImage = (ImageView)findViewById(R.id.source_image);
        markerWrapper = (ViewGroup)findViewById(R.id.marker_wrapper);
        clearResults();
        // The previous file is reloaded only if its path is stored and the file still exists; the
        // processed flag is saved alongside the path.
        String prevImage = settings.getStatePreferences().getString("last_scanned_image", null);
        if ((prevImage != null) && (prevImage.length() > 0)) {
            File file = new File(prevImage);
            if (file.exists()) {
                boolean isProcessed = settings.getStatePreferences().getBoolean("last_scanned_image_processed", false);
                loadImage(file, isProcessed);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume so a resolution changed in settings applies to the next scan.
        scanWidth  = settings.getPreferredHeight();
        scanHeight = settings.getPreferredWidth();

        int probSize = settings.getInt("Prob_Size", 4);
        // Laid out by component: the x values of the four vectors, then the four y values, then
        // the four z values. For example, planeData[5] is the secondary vector's y.
        float [] planeData = new float[12];
        Vector3 pcvp = settings.getPrimaryCvp();
        Vector3 scvp = settings.getSecondaryCvp();
        Vector3 tcvp = settings.getTertiaryCvp();
        Vector3 fcvp = settings.getFourthCvp();
        planeData[0] = pcvp.x;
        planeData[1] = scvp.x;
        planeData[2] = tcvp.x;
        planeData[3] = fcvp.x;
        planeData[4] = pcvp.y;
        planeData[5] = scvp.y;
        planeData[6] = tcvp.y;
        planeData[7] = fcvp.y;
        planeData[8] = pcvp.z;
        planeData[9] = scvp.z;
        planeData[10] = tcvp.z;
        planeData[11] = fcvp.z;
        JniConnector connector = JniConnector.getInstance();
        try {
            connector.setDetectParams(planeData, probSize);
        } catch (Throwable e) {
            Log.error("JniConnector", "setDetectParams JNI error", e);
        }
    }

    public final void loadImage(File imageFile, final boolean loadAsProcessedBuffer) {
        fileNameView.setText(imageFile.getName());

        // Returns null when the image is smaller than the target in either dimension; the listener
        // below treats a null bitmap as a size error.
        BitmapProcessor processor = new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap bmp) {
                Bitmap cropped = null;
                int tgtWidth = scanWidth;
                int tgtHeight = scanHeight;

                if (bmp.getWidth() >= tgtWidth && bmp.getHeight() >= tgtHeight) {
                    if (bmp.getWidth() > tgtWidth || bmp.getHeight() > tgtHeight) {
                        // Cropping image rectangle:
                        int x = (bmp.getWidth() - tgtWidth) / 2;
                        int y = (bmp.getHeight() - tgtHeight) / 2;

                        cropped = Bitmap.createBitmap(bmp, x, y, tgtWidth, tgtHeight);
                        // The uncropped source is recycled once the copy exists; an image of
                        // exactly the target size is passed on unchanged.
                        bmp.recycle();
                    } else cropped = bmp;
                }
                return cropped;
            }
        };

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .resetViewBeforeLoading(false)
                .postProcessor(processor)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                // Full size: the crop processor, not the screen size, decides what is too small.
                .imageScaleType(ImageScaleType.NONE)
                .build();

        ImageLoader.getInstance().loadImage(Uri.fromFile(imageFile).toString(), options, new ImageLoadingListener() {
            @Override public void onLoadingStarted(String imageUri, View view) {}
            @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                fileNameView.setText("Error: failed read image");
            }
            @Override public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                if (loadedImage == null)
                    fileNameView.setText("Error: wrong image size or orientation.\nPlease make sure that Width>=" + scanWidth + " and Height>=" + scanHeight);
                else {
                    sourceImage.setImageBitmap(loadedImage);
                    // Receives the native analysis output; MarkerInfo reads it in the
                    // Full4CVPs32bytes layout.
                    int[] POIs = new int[33];
                    // 4 bytes per pixel, matching ARGB_8888 and the bitmap the crop produces at
                    // scanWidth x scanHeight.
                    int size = scanWidth * scanHeight * 4;
                    if ((pixelBuffer == null) || (pixelBuffer.capacity() < size))
                        pixelBuffer = ByteBuffer.allocateDirect(size);
                    // clear resets the position so the copy writes from the start, even when a
                    // larger buffer is left from an earlier scan.
                    pixelBuffer.clear();
                    loadedImage.copyPixelsToBuffer(pixelBuffer);

                    if ((processedBuffer == null) || (processedBuffer.capacity() < size))
                        processedBuffer = ByteBuffer.allocateDirect(size);
                    processedBuffer.clear();
                    // Both buffers start with the same pixels, and both are handed to the native
                    // call.
                    loadedImage.copyPixelsToBuffer(processedBuffer);
                    if (loadAsProcessedBuffer)
                        JniConnector.getInstance().analyzeProcessedBuffer(pixelBuffer, processedBuffer, POIs, scanWidth, scanHeight);
                    else
                        JniConnector.getInstance().analyzeBuffer(pixelBuffer, processedBuffer, POIs, scanWidth, scanHeight, false);
                    MarkerInfo markerInfo = new MarkerInfo(POIs, MarkerInfo.InputArrayType.Full4CVPs32bytes);
                    markerInfo.applyColors(markerWrapper);
                }
            }
            @Override public void onLoadingCancelled(String imageUri, View view) {}
        });
    }

    public final void clearResults() {
        fileNameView.setText("");
        sourceImage.setImageDrawable(null);
        // Repaints the marker views from a fresh zero-filled 33-value array, the same shape a scan
        // produces.
        MarkerInfo markerInfo = new MarkerInfo(new int[33], MarkerInfo.InputArrayType.Full4CVPs32bytes);
        markerInfo.applyColors(markerWrapper);
    }
}
