/*
 * Turns a touch that ends near its start into an onTap call. ACTION_DOWN records the start point;
 * ACTION_UP measures the finger's path and taps when it is shorter than a fiftieth of the display
 * width. onTouch returns false in every case, so the view's own touch handling still runs.
 */
package com.pelnoro.shared.objects;

import android.view.MotionEvent;
import android.view.View;

public abstract class SimpleTapGestureListener implements View.OnTouchListener {
    private float m_downY;

    private float m_downX;

    abstract public void onTap(View l);

    /**
     * Sums segment lengths from (x, y) through the up event's historical samples of pointer 0 to
     * its current point; e.g. down at (0,0), one sample at (3,4) and up at (3,10) give 5 + 6 = 11.
     */
    float getDistance(float x, float y, MotionEvent event) {
        int nHistorySize = event.getHistorySize();

        float distance = 0.0f;

        for (int n = 0; n < nHistorySize; n++) {
            float hx = event.getHistoricalX(0, n);
            float hy = event.getHistoricalY(0, n);

            float dx = hx - x;
            float dy = hy - y;

            distance += Math.sqrt(dx * dx + dy * dy);

            x = hx;
            y = hy;
        }

        float dx = event.getX(0) - x;
        float dy = event.getY(0) - y;

        distance += Math.sqrt(dx * dx + dy * dy);

        return distance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                m_downX = event.getX();
                m_downY = event.getY();
                return false;
            }
            case MotionEvent.ACTION_UP: {

                float distance = getDistance(m_downX, m_downY, event);

                if (distance < DisplayEx.getDefaultDisplaySize().w / 50) {
                    onTap(v);
                    return false;
                }
            }
        }
        return false;
    }
}
