package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brilanex.analyzer.MarkerInfo;

/**
 * Shows each marker of the engine log as a small 3x3 grid of its cell colours.
 */
public class MultipleMarkersView {
    public final ViewGroup container;

    public MultipleMarkersView(ViewGroup container) {
        this.container = container;
    }

    /**
     * Each log line holds the 9 cell indices of one marker, separated by commas; other lines are
     * skipped.
     */
    public void showMarkers(String engineLog) {
        container.removeAllViews();
        Context context = container.getContext();
        int cellSize = (int) (10 * context.getResources().getDisplayMetrics().density);
        for (String line : engineLog.split("\n")) {
            String[] cells = line.trim().split(",");
            if (cells.length != 9) continue;
            LinearLayout grid = new LinearLayout(context);
            grid.setOrientation(LinearLayout.VERTICAL);
            grid.setPadding(cellSize / 2, 0, cellSize / 2, 0);
            for (int row = 0; row < 3; row++) {
                LinearLayout rowView = new LinearLayout(context);
                for (int col = 0; col < 3; col++) {
                    View cell = new View(context);
                    cell.setBackgroundColor(MarkerInfo.colorTable[Integer.parseInt(cells[3 * row + col].trim())]);
                    rowView.addView(cell, cellSize, cellSize);
                }
                grid.addView(rowView);
            }
            container.addView(grid);
        }
    }
}
