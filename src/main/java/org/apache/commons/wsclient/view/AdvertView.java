/*
 * A horizontally paging advert banner that lays its children side by side, each as wide as the
 * view. Dragging scrolls the content, and on release it moves one page forward or back with a
 * Scroller animation. It also appends an ImageView for another advert and reports the page to the
 * listener. The touch handlers share `index`, `last` and the `points` samples, and `computeScroll`
 * plays the animation frame by frame. `setAdverts` must supply a non-empty list before touches
 * have any effect.
 */
package org.apache.commons.wsclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.entity.Advert;
import org.apache.commons.wsclient.listener.GlideChangedListener;

/**
 * 广告展示控件
 */
public class AdvertView extends FrameLayout {
	private PointF last=new PointF();
	/**
	 * System distance a pointer must travel before it counts as a drag; both interception and move
	 * steps use it.
	 */
	private final int TOUCH_SLOP=ViewConfiguration.get(getContext()).getScaledTouchSlop();
	/**
	 * X coordinates of every event in the current gesture, cleared on up or cancel; only the first
	 * and last are compared.
	 */
	private List<Integer> points=new ArrayList<Integer>();
	private Scroller scroller;
	private Drawable drawable;
	/**
	 * Current page; `index*getWidth()` is the target scrollX. It is not reduced modulo the list
	 * size here; the listener gets `index % size`.
	 */
	private int index=0;
	private List<Advert> adverts;
	private GlideChangedListener listener;
	private OnClickListener itemClickListener;
	
    public AdvertView(Context context) {
		this(context,null);
	}
	
    public AdvertView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AdvertView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
	}

	/**
	 * Down is never intercepted, so taps still reach the child ImageViews. The gesture is taken
	 * only once a move exceeds the slop. `last.x` is set here because a child may consume the down
	 * before `onTouchEvent` sees it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		int x=(int) event.getX();
		boolean intercepted=false;
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			last.x=x;
			intercepted=false;
			break;
			
		case MotionEvent.ACTION_MOVE:
			int dx=(int)(last.x-x);
			if(Math.abs(dx)>TOUCH_SLOP){
				intercepted=true;
			}
			break;
		}
		return intercepted;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// With no adverts the event is declined so it can go elsewhere.
		if(adverts==null || adverts.size()==0){
			return false;
		}
		
		int x=(int)event.getX();
		points.add(x);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Touching during an animation stops it where it is, so the new drag starts from the
			// current offset.
			if(!scroller.isFinished()){
				scroller.abortAnimation();
			}
			
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(points.size()>=2){
				// The first x is compared with the last. For example, 300 then 100 means the
				// finger moved left, so `index` grows by one. An equal start and end counts as
				// backward.
				index=points.get(0)>points.get(points.size()-1)?index+1:index-1;
				
				int duration=500;
				// Going back from page 0 gives -1, which jumps to the last advert with a 5 ms
				// scroll instead of 500.
				if(index<0){
					index=adverts.size()-1;
					duration=5;
				}
				
				// Each release appends one view for advert `childCount % size`; with 3 adverts and
				// 4 children that is advert 1.
				addView(getChildLayout(getChildCount()%adverts.size()));
				if(listener!=null){
					listener.onViewChanged(index%adverts.size());
				}
				// The scroll delta is the target minus the current offset. For example, width 720,
				// index 2 and scrollX 1500 give 1440-1500 = -60.
				scroller.startScroll(getScrollX(), 0, index*getWidth()-getScrollX(), 0, duration);
				
				
			}
			
			points.clear();
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			// `dx` is positive when the finger moves left, which scrolls content to the right.
			int dx=(int) (last.x-x);
			if(Math.abs(dx)>=TOUCH_SLOP){
				// `last.x` moves only after the slop is crossed, so small jitters add up until
				// they pass it.
				last.x=x;
				
				if(dx<0){
					// The step is clamped so scrollX never goes below 0.
					if(getScrollX()>0){
						scrollBy(Math.max(-getScrollX(), dx), 0);
					}
					
				}else if(dx>0){
					// `range` is how far the last child's right edge lies beyond the visible area;
					// it caps a rightward scroll.
					int range=getChildAt(getChildCount()-1).getRight()-getScrollX()-getWidth();
					if(range>0){
						scrollBy(Math.min(range, dx), 0);
					}
					
				}
			}
			
			break;
		}
		
		invalidate();
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// Child i is placed at i*width with the view's full width and height, whatever its
		// measured size.
		int childLeft = 0;
        int width=getWidth();
        int count=getChildCount();
        int height=getHeight();
		for(int i=0;i<count;i++){
			 View child = getChildAt(i);
	             child.layout(childLeft, 0, childLeft + width, height);
	             childLeft += width;
		}
	}
	
	@Override
	public void setBackgroundDrawable(Drawable drawable) {
		// The new drawable ends up only in the field, and the platform background is left null;
		// `dispatchDraw` paints the field instead.
		super.setBackgroundDrawable(this.drawable);
		this.drawable=drawable;
		super.setBackgroundDrawable(null);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(drawable!=null){
			// The bounds span every page, so the background scrolls along with the children.
			drawable.setBounds(0, 0, getChildCount()*getWidth(), getHeight());
			drawable.draw(canvas);
		}
		
		super.dispatchDraw(canvas);
	}
	
	@Override
	public void computeScroll() {
		// Called during drawing; while the Scroller runs, each frame jumps to its current offset
		// and asks for another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(),scroller.getCurrY());
			invalidate();
		}
	}
	
	/**
	 * Builds the page for the advert at position `index` (the parameter, not the field). The
	 * position is stored as the tag, so a shared click listener can tell which advert was tapped.
	 */
	public ImageView getChildLayout(int index){
		
		ImageView imageView=new ImageView(getContext());
		
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(lp);
		imageView.setImageBitmap(adverts.get(index).getBitmap());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		imageView.setTag(index);
		if(itemClickListener!=null){
			imageView.setOnClickListener(itemClickListener);
		}
		
		return imageView;
	}
	
	public Scroller getScroller() {
		return scroller;
	}
	
	public void setOnViewChangedListener(GlideChangedListener listener){
		this.listener=listener;
	}
	
	/**
	 * Changes the page number without scrolling.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	public void setAdverts(List<Advert> adverts) {
		this.adverts = adverts;
	}
	
	public void setItemClickListener(OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
}
