package sk.talberel.messenger.helpers;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing for a grid of the given column count: the same gap between items as around the
 * grid's edges.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int columns;

    public SpacesItemDecoration(int space, int columns) {
        this.space = space;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % columns;

        outRect.left = space - column * space / columns;
        outRect.right = (column + 1) * space / columns;
        outRect.top = position < columns ? space : 0;
        outRect.bottom = space;
    }
}
