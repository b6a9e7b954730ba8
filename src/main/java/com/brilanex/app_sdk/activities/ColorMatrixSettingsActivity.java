/*
 * Screen for viewing, picking, adding, deleting and importing color matrices held in the
 * ColorMatrixContainer from SettingsHelper. The active matrix is shown in an editable view group.
 * Tapping a list row loads that matrix into the view, a long press asks to delete the row, the add
 * button stores the view's values as a new active matrix, and import reads a CSV file into a 4x4
 * matrix. onPause writes the view back as the active matrix, so edits are kept without pressing
 * add. The inner adapter draws each stored matrix with the same updateView call used for the
 * active view.
 */
package com.brilanex.app_sdk.activities;

import app.scanner.AppActivity;
import app.core.ui.dialog.DialogHelper;
import app.core.ui.dialog.FileChooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.ColorMatrixContainer;
import com.brilanex.app_sdk.data.GlobalData;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;

import app.marker.ad.ResultCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ColorMatrixSettingsActivity extends AppActivity {
    public ViewGroup activeMatrixView;
    public ListView listView;
    public ColorMatrixAdapter adapter;
    public ColorMatrixContainer colorMatrices;

    /**
     * Fetched once at construction; every handler below changes this same container object.
     */
    public ColorMatrixSettingsActivity() {
        colorMatrices = SettingsHelper.getInstance().getColorMatrices();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_matrix);
        activeMatrixView = (ViewGroup)findViewById(R.id.activeColorMatrix);
        // Fills the editable view with the current active matrix before the list is set up.
        colorMatrices.getActiveColorMatrix().updateView(activeMatrixView);
        adapter = new ColorMatrixAdapter();
        listView = (ListView) findViewById(R.id.grid_view);

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and receive clicks after the keyboard
                // is hidden.
                if (event.getAction() == MotionEvent.ACTION_DOWN) hideKeyboard();
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only copies the values into the editable view; the active matrix changes later,
                // on add, import or onPause, which all read back from the view.
                colorMatrices.get(position).updateView(activeMatrixView);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                String message = "Delete matrix " + colorMatrices.get(position).getName() + "?";
                DialogHelper.getInstance().createConfirmDialog(ColorMatrixSettingsActivity.this.getActivity(), message, new ResultCallback() {
                    @Override public void onResult(Object result, Throwable t) {
                        // A true result means the user confirmed; any other answer leaves the list
                        // unchanged.
                        if ((Boolean) result) {
                            colorMatrices.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).show();
                return true;
            }
        });
        listView.setAdapter(adapter);
        findViewById(R.id.add_to_preconfigured).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a matrix from the view's current values, makes it active and appends it.
                // An identical matrix is appended again, not merged with the existing one.
                final ColorMatrixContainer.ColorMatrix cmCustom = new ColorMatrixContainer.ColorMatrix();
                cmCustom.fromView(activeMatrixView);
                colorMatrices.setActiveColorMatrix(cmCustom);
                colorMatrices.add(cmCustom);
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view) {
                // The chooser is limited to ".csv" files; onError reports only the folder name.
                DialogHelper.getInstance().createFileSelectDialog(ColorMatrixSettingsActivity.this.getActivity(), ".csv", new FileChooser.FileSelectCallback() {
                    @Override
                    public void onError(File folder) {
                        String message = "[" + folder.getName() + "] folder can't be read!";
                        Toast.makeText(ColorMatrixSettingsActivity.this.getActivity(), message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFileSelected(File file) {
                        BufferedReader br = null;
                        try {
                            br = new BufferedReader(new FileReader(file));
                            String line;
                            // Starts from the identity matrix, so any rows or columns the file
                            // lacks keep identity values. A file with three rows of three values
                            // leaves the fourth column and the fourth row as in the identity
                            // matrix.
                            float[][] matrix = { new float[]{ 1,0,0,0 },
                                    new float[]{ 0,1,0,0 },
                                    new float[]{ 0,0,1,0 },
                                    new float[]{ 0,0,0,1 } };
                            int row = 0;
                            // Stops after four filled rows or at end of file; later lines are
                            // ignored.
                            while ((line = br.readLine()) != null && row < matrix.length) {
                                String[] fields = line.split(",");
                                // Lines with fewer than three comma-separated fields, such as
                                // blank lines, are skipped and do not use up a row.
                                if (fields.length < 3) continue;
                                // Fields past the fourth are ignored; "0.5, 0.2, 0.3, 0, 9" fills
                                // the row with 0.5, 0.2, 0.3, 0. A non-numeric field throws, and
                                // the catch below handles it.
                                for (int i=0; i < fields.length && i < matrix[row].length; i++)
                                    matrix[row][i] = Float.parseFloat(fields[i].trim());
                                row++;
                            }
                            br.close();
                            // The name drops the last four characters, i.e. the ".csv" extension,
                            // so "warm.csv" becomes "warm".
                            ColorMatrixContainer.ColorMatrix cm = new ColorMatrixContainer.ColorMatrix(file.getName().substring(0, file.getName().length() - 4), matrix);
                            colorMatrices.setActiveColorMatrix(cm);
                            colorMatrices.add(cm);
                            cm.updateView(activeMatrixView);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Toast.makeText(ColorMatrixSettingsActivity.this.getContext(), "Error reading file", Toast.LENGTH_LONG).show();
                            Log.error(TAG, "Error reading file", e);
                            // On any failure nothing is added to the list; the reader is closed
                            // here because the close call in the try block was skipped.
                            try { if (br != null) br.close(); } catch (Exception ignored) { }
                        }
                    }
                }).show();
            }
        });
    }
    /**
     * Saves the view's values as the active matrix without adding them to the list.
     */
    @Override public void onPause() {
        final ColorMatrixContainer.ColorMatrix cmCustom = new ColorMatrixContainer.ColorMatrix();
        cmCustom.fromView(activeMatrixView);
        colorMatrices.setActiveColorMatrix(cmCustom);
        super.onPause();
    }

    public class ColorMatrixAdapter extends BaseAdapter {
        /**
         * Inflates one row. Descendant focus is blocked and the row is made non-clickable, so taps
         * reach the ListView's click and long-click listeners rather than the row's inner widgets.
         */
        public class ItemHolder {
            public ViewGroup root;

            public ItemHolder() {
                LayoutInflater inflater = LayoutInflater.from(GlobalData.getInstance().getContext());
                root = (ViewGroup)inflater.inflate(R.layout.color_matrix, null);
                root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                root.setPadding(0,20,0,20);
                setClickableAndFocusable(root, false);
            }
        }
        @Override public int getCount() {
            return colorMatrices.size();
        }
        @Override public boolean isEnabled(int position) {
            return true;
        }
        @Override public Object getItem(int position) {
            return colorMatrices.get(position);
        }
        /**
         * Every id is 0, so the list does not rely on stable item ids.
         */
        @Override public long getItemId(int position) { return 0; }
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder itemholder;
            // Recycled rows reuse the holder stored in their tag; only the values are rebound
            // through updateView.
            if (convertView == null) {
                itemholder = new ItemHolder();
                convertView = itemholder.root;
                convertView.setTag(itemholder);
            } else {
                itemholder = (ItemHolder)convertView.getTag();
            }
            colorMatrices.get(position).updateView(convertView);
            return convertView;
        }
    }
}
