/*
 * A grid list that chooses its column count from its measured width and a column width given in
 * XML. Every constructor installs a one-column GridLayoutManager, and onMeasure then sets the span
 * count to the number of whole columns that fit.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView
{
    private GridLayoutManager layoutManager;
    /**
     * Pixels from the android:columnWidth attribute, or -1 when the attribute is absent or the
     * view is built in code.
     */
    private int columnWidth = -1;
    private int columnCount = 1;

    public final int getColumnWidth()
    {
        return columnWidth;
    }

    public AutofitRecyclerView(Context context)
    {
        super(context);
        this.setupLayout(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setupLayout(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.setupLayout(context, attrs);
    }

    private void setupLayout(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            int[] attrsArray = new int[]
            {
                android.R.attr.columnWidth
            };

            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        layoutManager = new GridLayoutManager(this.getContext(), 1);
        this.setLayoutManager(layoutManager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);

        // Read from the width spec passed in, not from the measured result. A size of 0 leaves the
        // span count unchanged.
        int measuredWidth = MeasureSpec.getSize(widthSpec);

        if (measuredWidth != 0)
        {
            // Integer division: for example, 1080 / 300 gives 3 columns. With columnWidth -1 the
            // result is negative or zero, so the span count keeps its previous value.
            columnCount = measuredWidth / columnWidth;

            if (columnCount > 0)
                layoutManager.setSpanCount(columnCount);
        }
    }
}
