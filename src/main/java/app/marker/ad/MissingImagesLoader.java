/*
 * Fills the image loader's disk cache with action set images on a background executor. load stops
 * any running executor, walks each application data entry, marker set, plug marker and action set
 * of the manager, loads each usable URL not yet cached, then posts the callback to the global
 * handler. load and stopExecutorService share the object's lock, so a new load cannot overlap the
 * teardown of the last executor.
 */
package app.marker.ad;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.data.cms_objects.ActionSet;
import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;
import com.brilanex.app_sdk.data.cms_objects.ApplicationData;
import com.brilanex.app_sdk.data.cms_objects.MarkerSet;
import com.brilanex.app_sdk.loggers.Log;

import java.util.ArrayList;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MissingImagesLoader {

    /**
     * Images are decoded at a 5 by 5 target size and the returned bitmap is ignored, since only
     * the disk cache entry written by the load is used.
     */
    @SuppressWarnings("FieldCanBeLocal")
    public final ImageSize thumbnailSize = new ImageSize(5,5);

    public ExecutorService executor;

    public DataManager dataManager;
    public SettingsHelper settings;
    public final DisplayImageOptions options;

    public MissingImagesLoader() {
        // Disk caching on and memory caching off, because the loads exist to fill the disk cache.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .build();
        this.dataManager = DataManager.getInstance();
        this.settings = SettingsHelper.getInstance();
    }

    /**
     * On a new executor, downloads into the disk cache every action set image of the loaded
     * application data that is not cached yet, then posts the callback to the main thread.
     */
    public synchronized void load(final DataManager manager, Reserved reserved, final ResultCallback<Void> callback) {
        stopExecutorService();
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy of the map values, so changes to manager.mData while the
                // loop runs do not disturb it.
                for (ApplicationData applicationData : new ArrayList<>(manager.mData.values())) {
                    for (MarkerSet markerSet : applicationData.AppMarkersSet.values()) {
                        for (AppPlugMarker marker : markerSet.AppPlugMarkers) {
                            // A marker with null ActionSets is treated as having none.
                            for (ActionSet actionSet : marker.ActionSets == null ? new ActionSet[0] : marker.ActionSets) {
                                String url = actionSet.ActionSetImage;
                                if (url != null && url.length() > 5 && !manager.isCached(url)) {
                                    Log.debug("MissingImagesLoader", "loading " + url);
                                    ImageLoader.getInstance().loadImageSync(url, thumbnailSize, options);
                                }
                            }
                        }
                    }
                }
                // Posted only after all loops finish; an exception from a load ends the task with
                // no callback.
                GlobalData.getInstance().handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(null, null);
                        }
                    }
                });
            }
        });
    }

    public synchronized void stopExecutorService(){
        try{
            // An executor already shut down is left as is and load replaces it anyway; a failure
            // here is only logged, so load still goes on.
            if(executor != null && !executor.isShutdown() && !executor.isTerminated()){
                executor.shutdownNow();
                executor = null;
            }
        }
        catch (Exception e){
            Log.error("MissingImagesLoader", "loadMissingMedia failed to stopExecutorService mExecutorService before creating a new one", e);
        }
    }
}
