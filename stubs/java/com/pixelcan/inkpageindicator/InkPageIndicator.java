// Stand-in for InkPageIndicator (com.pixelcan.inkpageindicator): one dot per page of the ViewPager
// given to setViewPager, the current page's dot in the selected colour, redrawn as pages change.
package com.pixelcan.inkpageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Draws plain dots with fixed sizes and colours. Unlike the library's InkPageIndicator, it ignores
 * the XML attributes for dot diameter, gap and colours. It also switches the selected dot at once
 * in onPageSelected, instead of animating the ink flowing between dots while the pages scroll.
 */
public class InkPageIndicator extends View {
    private static final int UNSELECTED_COLOUR = 0x8affffff;
    private static final int SELECTED_COLOUR = 0xffffffff;
    private final float dotDiameter;
    private final float gap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;

    public InkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotDiameter = 8 * density;
        gap = 12 * density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pageCount();
        int width = (int) Math.ceil(count * dotDiameter + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dotDiameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) return;
        int current = viewPager.getCurrentItem();
        // The row of dots is centred in the view.
        float rowWidth = count * dotDiameter + (count - 1) * gap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = dotDiameter / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? SELECTED_COLOUR : UNSELECTED_COLOUR);
            canvas.drawCircle(left + radius + i * (dotDiameter + gap), cy, radius, paint);
        }
    }
}
