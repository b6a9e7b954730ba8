/*
 * Turns a native analyzer result array into a 3x3 grid of color codes. fromArray builds the grid
 * through the constructor from either a 33-value layout or a plain nine-value list, then reorders
 * the cells to match the sensor angle. toColors maps the codes to ARGB colors for applyColors, and
 * toCodeString expands them into 16 digits.
 */
package com.brilanex.analyzer;

import android.view.View;
import android.view.ViewGroup;

import com.brilanex.app_sdk.loggers.Log;
import com.brilanex.app_sdk.utils.SensorOrientationChecker;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <b>Value object</b> to contain all important data about the marker.<br/>
 * That is :
 * <ul>
 * <li>orientation</li>
 * <li>the values of cells</li>
 * </ul>
 *
 */
public class MarkerInfo {
	
	public enum InputArrayType {
		Full4CVPs32bytes,
		Short3x3Marker
	}

	public int[] cells;
	public int orientation;
	
	/**
	 * Indexed by cell code, so cells must hold 0 to 6; code 0 maps to fully transparent.
	 */
	public static final int[] colorTable = { 0, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00, 0xFF0000FF, 0xFFFF00FF, 0xFF00FFFF };
	public static final int[] identityIndices = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Each entry names the old cell for that new position; the new top row 6,3,0 is the old left
	 * column read upward, a clockwise quarter turn.
	 */
	public static final int[] rotate90Indices = { 6, 3, 0, 7, 4, 1, 8, 5, 2 };
	public static final int[] rotate180Indices = { 8, 7, 6, 5, 4, 3, 2, 1, 0 };
	public static final int[] rotate270Indices = { 2, 5, 8, 1, 4, 7, 0, 3, 6 };
	/**
	 * Four overlapping 2x2 windows of the grid, each read column by column; 3,6,4,7 is the
	 * lower-left window.
	 */
	public static final int[] cellIndices = { 3, 6, 4, 7, 4, 7, 5, 8, 0, 3, 1, 4, 1, 4, 2, 5 };
	public static final int[] sampleIndices = { 8,10,14, 9,11,15, 1,5,7 };
	
	public int[] toColors(){
		int[] result = new int[9];
		for (int i = 0; i < result.length; i++) {
			result[i] = colorTable[cells[i]];
		}
		return result;
	}

	public static MarkerInfo fromArray (int[] values, InputArrayType type) {
		MarkerInfo info = new MarkerInfo(values, type);
		int orientation = SensorOrientationChecker.getInstance().getOrientation();
		
		int[] colors = info.toColors();
		// Repack the 3x3 cells so they match the current sensor orientation
		if (info.orientation != orientation) {
			int[] repackIndices = identityIndices;
			switch (orientation) {
			case 90:
				repackIndices = rotate90Indices;
				break;
			case 180:
				repackIndices = rotate180Indices;
				break;
			case 270:
				repackIndices = rotate270Indices;
				break;
			default:
				break;
			}
			
			int[] repacked = new int[9]; 
			for (int i = 0; i < repackIndices.length; i++) {
				repacked[i] = info.cells[repackIndices[i]];
			}
			
			info.cells = repacked;
			info.orientation = orientation;
		}
		return info;
	}
	
	public MarkerInfo(int[] values, InputArrayType type) {
		switch (type) {
		case Full4CVPs32bytes :
			// Reading index 32 means this layout needs at least 33 values.
			int rightBottomCVP = values[32];
			
			PackedRow[] rows = new PackedRow[4];
			for (int r = 0; r < 4; r++) {
				int[] row = Arrays.copyOfRange(values, r<<3, (r<<3)+8);		
				rows[r] = new PackedRow(row);
			}
			
			int[] sampledValues = new int[16];
			for (int r = 0; r < 4; r++ ){
				for (int c = 0; c < 4; c++) {
					int index = r << 2;
					// Only the first four of each row's eight values are kept, reduced by integer
					// division; values[8] of 100 gives sampledValues[4] = 3.
					sampledValues[index+c] = (rows[r].values[c] / 32);
				}
			}
	 
			this.cells = new int[9];
			try {
				cells[0] = sampledValues[8];
		        cells[1] = sampledValues[10];
		        cells[2] = sampledValues[14];

		        cells[3] = sampledValues[0];
		        cells[4] = sampledValues[2];
		        cells[5] = sampledValues[6];

		        cells[6] = sampledValues[1];
		        cells[7] = sampledValues[3];
		        cells[8] = sampledValues[7];	        
			}
			catch (Exception e) {
				Log.error("MarkerInfo", "Error converting values to colors");
			}
	        
			break;
		case Short3x3Marker :
			this.cells = new int[9];
			// copyOfRange pads with zeros when fewer than nine values are given.
			cells = Arrays.copyOfRange(values, 0, cells.length);
			break;
		}		
	}
	
	public static class PackedRow {
		public int[] values;
		
		public PackedRow(int[] values) {
		    this.values = new int[] { values[0], values[1], values[2], values[3] };
		}
	}
	

	public final String join(int[] values) {
		if (null == values) return "";
		StringBuilder result = new StringBuilder(values.length);
		// Values are appended without separators, so {1, 12} and {11, 2} both give "112".
		for (int value : values) result.append(value);
		return result.toString();
	}


	public void applyColors(ViewGroup markerView){
		int[] colors = toColors();
		ArrayList<View> markerChildren = new ArrayList<View>(9);
		
		// Every direct child must be a ViewGroup, and the rows together must hold at least nine
		// views; views after the ninth keep their color.
		for (int j = 0; j < markerView.getChildCount(); j++) {
			ViewGroup markerRow = (ViewGroup) markerView.getChildAt(j);
			for (int i = 0; i < markerRow.getChildCount(); i++) {
				markerChildren.add(markerRow.getChildAt(i));
			}
		}
		for (int i = 0; i < 9; i++) {
			markerChildren.get(i).setBackgroundColor(colors[i]);
		}
	}
	
	public String toCodeString() {
		int[] code = new int[16];
		for (int i = 0; i < code.length; i++) {
			code[i] = cells[cellIndices[i]];
		}
		return join(code);
	}


}
