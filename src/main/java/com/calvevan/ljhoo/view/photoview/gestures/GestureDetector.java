/*
 * Contract for turning touch events into gestures sent to a listener, reporting scale state.
 */
package com.calvevan.ljhoo.view.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean isScaling();

    
    public void setOnGestureListener(OnGestureListener listener);

    
    public boolean onTouchEvent(MotionEvent ev);

}
