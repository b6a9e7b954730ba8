/*
 * Shows a browsable file list in an AlertDialog, starting at the external storage directory.
 * showFolder fills entries and the adapter in step, so a clicked row's position gives the File
 * behind it. A folder row relists in place, while a file row dismisses the dialog and hands the
 * file to the callback. An unreadable folder goes to callback.onError and the previous listing
 * stays.
 */
package app.core.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.brilanex.app_sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list dialog that browses folders, starting at the external storage. Folders open in place; a
 * file with the extension is handed to the callback.
 */
public class FileChooser {

    public interface FileSelectCallback {
        void onFileSelected(File file);

        void onError(File folder);
    }

    public final String extension;
    public final FileSelectCallback callback;
    public final ArrayAdapter<String> adapter;
    public final AlertDialog dialog;
    /**
     * Index i holds the File behind adapter row i, including the parent row.
     */
    public final ArrayList<File> entries = new ArrayList<>();

    public FileChooser(Context context, String extension, FileSelectCallback callback) {
        this.extension = extension;
        this.callback = callback;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        dialog = new AlertDialog.Builder(context)
                .setTitle(" ")
                .setAdapter(adapter, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Replaces the list's click handling, so that folder rows keep the dialog open.
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    dialog.dismiss();
                    FileChooser.this.callback.onFileSelected(file);
                }
            }
        });
        // Lists the storage root during construction, so the dialog is ready when shown.
        showFolder(Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the parent, the folders and the matching files; an unreadable folder is reported and
     * the list stays as it was.
     */
    public void showFolder(File folder) {
        // listFiles returns null for a non-folder or a read failure, and both cases are reported
        // before anything is cleared.
        File[] files = folder.listFiles();
        if (files == null) {
            callback.onError(folder);
            return;
        }
        // Rows follow the sorted order: "..", then folders with a trailing "/", then matching
        // files.
        Arrays.sort(files);
        entries.clear();
        adapter.clear();
        // The root has no parent, so it gets no ".." row.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        for (File file : files) {
            if (file.isDirectory()) {
                entries.add(file);
                adapter.add(file.getName() + "/");
            }
        }
        for (File file : files) {
            // The suffix is compared without case, so the extension "jpg" matches "photo.JPG"; a
            // null extension lists every file.
            if (file.isFile() && (extension == null || file.getName().toLowerCase().endsWith(extension.toLowerCase()))) {
                entries.add(file);
                adapter.add(file.getName());
            }
        }
        // Replaces the constructor's blank title with the current path.
        dialog.setTitle(folder.getPath());
    }
}
