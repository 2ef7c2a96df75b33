package com.valtalor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner with nothing selected until the user picks an item: getSelectedItemPosition() is -1
 * and no item is shown until then, although the adapter is set and filled.
 */
public class NoDefaultSpinner extends Spinner {

    private boolean picked = false;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        picked = true;
        super.setSelection(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        picked = true;
        super.setSelection(position, animate);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() > 0) {
            getChildAt(0).setVisibility(picked ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return picked ? super.getSelectedItemPosition() : INVALID_POSITION;
    }
}
