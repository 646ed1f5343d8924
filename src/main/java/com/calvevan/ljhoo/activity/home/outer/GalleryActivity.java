/*
 * Full-screen image pager opened with the string intent extras "pics" (a JSON array), "position"
 * and "isWeb". initData builds the URL list and initGallery creates one indicator dot per image
 * before attaching the adapter. onPageSelected keeps the selected dot and the end-of-list flags in
 * step, and onPageScrollStateChanged uses those flags to show a side popup and then close the
 * gallery when the user keeps swiping past the last image. A tap on an image also closes it.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.view.photoview.PhotoView;
import com.calvevan.ljhoo.view.photoview.PhotoViewAttacher;
import com.calvevan.ljhoo.view.volley.ImageCacheManager;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DensityUtil;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 具有点按和滑动退出的相册
 * 
 */

public class GalleryActivity extends AbstractActivity implements ViewPager.OnPageChangeListener, PhotoViewAttacher.OnViewTapListener {
	private ViewPager vpImages;
	private LinearLayout llPoints;
	/**
	 * Page whose dot is selected; onPageSelected uses it to clear the old dot.
	 */
	private int selectPosition = 0;
	private Bitmap[] pics = null;
	/**
	 * True while the last page is selected; set in onPageSelected.
	 */
	private boolean isEnd = false;
	private boolean isFirst = true;// 到达最后一页后第一次停止滑动时不处理
	/**
	 * Full image URLs, one per page; their count sets both the page count and the dot count.
	 */
	private String[] urls = null;
	private PopupWindow mPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		// initView must come first, because initGallery needs vpImages and llPoints and the popup
		// must exist before any page event.
		this.initView();
		this.initData();
		this.setListener();
	}
	
	private void initView(){
		this.vpImages = (ViewPager)this.findView(R.id.vpImages);
		this.llPoints = (LinearLayout)this.findView(R.id.llPoints);
		this.initPopupWindow();
	}
	
	private void initData(){
		try {
			JSONArray pics = new JSONArray(getIntent().getStringExtra("pics"));
			// position must be a valid index into pics, since initGallery selects its dot
			// directly.
			this.selectPosition = Integer.parseInt(getIntent().getStringExtra("position"));
			boolean isWeb = Boolean.parseBoolean(getIntent().getStringExtra("isWeb"));
			this.urls = new String[pics.length()];
			for(int i=0; i<pics.length(); i++){
				// Example: with isWeb false, an entry "a.jpg" becomes the img_url string followed
				// by "/image.htm?filename=a.jpg". With isWeb true, the entry is used as it is.
				this.urls[i] = (isWeb?"":this.getString(R.string.img_url)+"/image.htm?filename=")+pics.getString(i);
			}
			this.initGallery();
		} catch (JSONException e) {
			DensityUtil.e("GalleryActivity initData");
		}
	}
	
	/**
	 * 初始化ViewPager和对应的点
	 */
	private void initGallery(){
		for(int i=0; i<this.urls.length; i++){
			View pointView = new View(this);
			pointView.setBackgroundResource(R.drawable.point_selector);
			// Each dot is 8dp square, with 5dp side margins and a 2dp bottom margin converted to
			// pixels; point_selector gives the selected look.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 8), DensityUtil.dip2px(this, 8));
			lp.leftMargin = DensityUtil.dip2px(this, 5);
			lp.rightMargin = DensityUtil.dip2px(this, 5);
			lp.bottomMargin = DensityUtil.dip2px(this, 2);
			pointView.setLayoutParams(lp);
			pointView.setSelected(false);
			this.llPoints.addView(pointView);
		}
		this.vpImages.setAdapter(new ViewPagerAdapter());
		this.vpImages.setCurrentItem(this.selectPosition);
		this.llPoints.getChildAt(this.selectPosition).setSelected(true);
	}
	
	private void setListener(){
		this.vpImages.setOnPageChangeListener(this);
	}
	
	@Override
	public void onClick(View v) {}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Past the last page, idle events step through three stages: the first is skipped, the
		// next shows the popup, and the one after that closes the gallery.
		if(state == ViewPager.SCROLL_STATE_IDLE && (this.isEnd || (this.urls != null && this.urls.length == 1))){
			if(this.isFirst){
				this.isFirst = false;
			}else if(!mPopupWindow.isShowing()){
				this.mPopupWindow.showAtLocation(this.vpImages, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
			}else{
				this.finish();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Leaving the last page hides the popup and resets isFirst, so the three idle stages start
		// again on the next arrival at the end.
		this.isEnd = (this.urls!=null && position == this.urls.length-1);
		if(!this.isEnd){
			if(this.mPopupWindow.isShowing()){
				this.mPopupWindow.dismiss();
			}
			this.isFirst = true;
		}
		// The old dot is cleared before the new one is set, and selectPosition then moves to the
		// new page.
		this.llPoints.getChildAt(this.selectPosition).setSelected(false);
		this.llPoints.getChildAt(position).setSelected(true);
		this.selectPosition = position;
	}
	
	@Override
	public void onViewTap(View view, float x, float y) {
		this.finish();
	}

	/**
	 * viewpager适配器
	 */
	class ViewPagerAdapter extends PagerAdapter{
		/**
		 * Taken from the activity when the adapter is created.
		 */
		private LayoutInflater inflater = getLayoutInflater();

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// The page is inflated without attaching, added at index 0 of the pager container, and
			// returned as the key that isViewFromObject compares.
			View imageLayout = inflater.inflate(R.layout.item_gallery, view, false);
			imageLayout.setOnClickListener(GalleryActivity.this);
			assert imageLayout != null;
			final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.pvImage);
			// The tag holds this page's URL so the image callback can reject bitmaps for another
			// URL.
			imageView.setTag(urls[position]);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(R.drawable.loading_white);
			ImageCacheManager.getInstance().getImageLoader().get(urls[position], new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					imageView.setImageResource(R.drawable.loading_white);
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Only a bitmap whose request URL still matches the tag is applied; other
					// responses, and the empty first one of an uncached image, are ignored.
					if(imageView.getTag().equals(response.getRequestUrl()) && response.getBitmap() != null){
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						imageView.setImageBitmap(response.getBitmap());
					}
				}
				
			}, ComplexRes.context.win_size[0], ComplexRes.context.win_size[1]);
			imageView.setOnViewTapListener(GalleryActivity.this);
			view.addView(imageLayout, 0);
			return imageLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem returned as the key.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
	 private void initPopupWindow(){
		 View popupView = View.inflate(this, R.layout.popup, null);
		 // Content width, full height and not focusable, so touches still reach the pager beneath
		 // it.
		 mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,false);
	 }

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // A popup that is still showing is closed along with the activity.
		 this.mPopupWindow.dismiss();
	 }

}
