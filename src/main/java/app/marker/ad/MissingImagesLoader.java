package app.marker.ad;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.brilanex.app_sdk.data.DataManager;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;

import java.util.concurrent.ExecutorService;

public class MissingImagesLoader {

    @SuppressWarnings("FieldCanBeLocal")
    public final ImageSize thumbnailSize = new ImageSize(5,5);

    public ExecutorService executor;

    public DataManager dataManager;
    public SettingsHelper settings;

    public MissingImagesLoader() {
        new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .build();
        this.dataManager = DataManager.getInstance();
        this.settings = SettingsHelper.getInstance();
    }

    /**
     * Synchronized so two callers cannot both pass the check. shutdownNow interrupts running tasks
     * and drops queued ones.
     */
    public synchronized void stopExecutorService(){
        try{
            if(executor != null && !executor.isShutdown() && !executor.isTerminated()){
                executor.shutdownNow();
                // Null is the not-running state, which lets a new executor be created afterwards.
                executor = null;
            }
        }
        catch (Exception e){
            Log.error("MissingImagesLoader", "loadMissingMedia failed to stopExecutorService mExecutorService before creating a new one", e);
        }
    }
}
