/*
 * Callback that receives the drag, fling and scale gestures a detector derives from touches.
 */
package com.calvevan.ljhoo.view.photoview.gestures;

public interface OnGestureListener {

    public void onDrag(float dx, float dy);

    
    public void onFling(float startX, float startY, float velocityX,float velocityY);

    
    public void onScale(float scaleFactor, float focusX, float focusY);
}
