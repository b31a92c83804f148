/*
 * Sets the insets of each cell in a vertical grid so that the outer edges and every gap between
 * cells get the full spacing.
 */
package fd;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps of the given size around and between the cells of a grid with spanCount columns.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // With spacing 12 and 3 columns, columns 0, 1 and 2 get left/right 12/4, 8/8 and 4/12.
        // Each pair of neighbours thus adds up to 12, and integer division can leave a pixel of
        // difference.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first row gets a top gap, because each cell's bottom gap already separates it
        // from the row below.
        outRect.top = position < spanCount ? spacing : 0;
        outRect.bottom = spacing;
    }
}
