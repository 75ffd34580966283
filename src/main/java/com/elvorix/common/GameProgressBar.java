/*
 * An ImageView that shows progress through its drawable's level, so how the drawable draws each
 * level decides how the bar fills.
 */
package com.elvorix.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.math.BigDecimal;

@SuppressWarnings("unused")
public class GameProgressBar extends ImageView {

    private static final BigDecimal MAX_SCALE = BigDecimal.valueOf(10000);
    private static final BigDecimal MAX_PERCENT = new BigDecimal(100);

    public GameProgressBar(Context context) {
        this(context, null);
    }

    public GameProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Maps a percentage (clamped to 0..100) onto the drawable level range 0..10000.
    public void setProgress(int percent) {
        int value = 0;
        int percentValue = (percent > 100 ? 100 : percent);
        // Negative percents leave value at 0. For example, -5 gives level 0, and 150 clamps to 100
        // and gives 10000.
        if (percentValue >= 0) {
            value = percentValue;
        }
        // The math is exact decimal: 45 becomes 0.45, then 4500. Dividing by 100 always
        // terminates, so divide needs no rounding mode.
        int scaleValue = new BigDecimal(value).divide(MAX_PERCENT).multiply(MAX_SCALE).intValue();
        setImageLevel(scaleValue);
    }
}
