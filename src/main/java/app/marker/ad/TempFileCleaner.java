/*
 * Deletes files in the external app directory whose names start with either device name from
 * Devices, then deletes the directory if it is left empty. The directory comes from the GlobalData
 * singleton; the instance passed in supplies only the log tag.
 */
package app.marker.ad;

import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.Devices;

import java.io.File;

public class TempFileCleaner implements Runnable {
    public final GlobalData globalData;

    public TempFileCleaner(GlobalData globalData) {
        this.globalData = globalData;
    }

    @Override
    public void run(){
        try{
            String appDirPath = GlobalData.getInstance().getExternalAppDir();
            if(appDirPath == null){
                return;
            }

            File dir = new File(appDirPath);
            // listFiles returns null when the path is not a readable directory; the
            // NullPointerException that follows is caught and logged as a warning.
            for(File f : dir.listFiles()){
                if(f.getName().startsWith(Devices.getName()) || f.getName().startsWith(Devices.getSimpleName())){
                    f.delete();
                }
            }

            if(dir.listFiles() == null || dir.listFiles().length == 0) { //deletes the folder if no files are left in it
                dir.delete();
            }
        }
        catch (Exception e){
            Log.warn(globalData.tag, "Error deleting temp files");
            e.printStackTrace();
        }
    }
}
