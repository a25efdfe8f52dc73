/*
 * Draws a thin gray line under each visible row except the last one, over the row content. Each
 * line starts DISTANCE dp in from the list's start padding and ends at its end padding.
 */
package com.talrinia.sdk.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talrinia.sdk.utils.Utils;

class ListDivider extends RecyclerView.ItemDecoration {
    /**
     * Left inset in dp, converted to pixels once in the constructor; Math.max keeps it from going
     * negative.
     */
    private final static int DISTANCE = 84;
    private final Drawable mDivider;
    private final int mLeftPadding;

    ListDivider(Context context) {
        mDivider = new ColorDrawable(ContextCompat.getColor(context, android.R.color.darker_gray));
        mLeftPadding = Math.max(0, Utils.dpToPx(context, DISTANCE));
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingStart() + mLeftPadding;
        int right = parent.getWidth() - parent.getPaddingEnd();
        int childCount = parent.getChildCount();
        // Stops one child short, so there is no line under the last visible row; with zero or one
        // child nothing is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line sits just below the child's bottom margin.
            int top = child.getBottom() + params.bottomMargin;
            // A ColorDrawable has no intrinsic height (-1), so the line is at least 1 px high.
            int bottom = top + Math.max(1, mDivider.getIntrinsicHeight());
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
