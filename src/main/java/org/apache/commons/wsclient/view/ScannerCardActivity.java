/*
 * Shows a contact card passed as text in the `card` intent extra. It parses the text into a Card,
 * shows its properties as text and loads an optional photo on a background thread. Saving asks for
 * confirmation and writes the contact on another thread. Handlers created on the UI thread bring
 * each result back to update views, and the screen finishes after the save.
 */
package org.apache.commons.wsclient.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Card;
import org.apache.commons.wsclient.util.CodeUtil;
import org.apache.commons.wsclient.util.ContactUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ImageUtil;

/**
 * 扫条形码得到名片后，展现名片信息，点击“保存”将名片保存到通讯录
 */
@SuppressLint("HandlerLeak")
public class ScannerCardActivity extends Validate {
	/** 保存联系人时的进度提示语  */
	public static final String SAVE_CONTACT_GRESS = "正在保存联系人....";
	
	private Bitmap bitmap;
	
	/**
	 * Stays a blank Card if parsing fails, so later calls such as `getPhoto` and `getName` still
	 * have an object.
	 */
	private Card card = new Card();
	
	/**
	 * Created during construction on the UI thread, so `handleMessage` runs there and may touch
	 * views.
	 */
	private Handler photoHandler = new Handler() {
		public void handleMessage(Message msg) {
			ImageView imgPhoto=(ImageView) findView(ComplexRes.id.imgPhoto);
			// Reads the `bitmap` field, which the worker sets before sending the message.
			imgPhoto.setImageBitmap(bitmap);
			imgPhoto.setVisibility(View.VISIBLE);
		}
	};
	
	private Handler contactHandler=new Handler() {
		public void handleMessage(Message msg) {
			closeGress();
			if(msg.getData().getBoolean("success")){
				prompt("操作成功");
			}else{
				prompt("保存联系人失败, 可能遭拒绝");
			}
			
			// Finishes whether or not the save succeeded.
			finish();
		}
	};
	
	private String cardStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ComplexRes.layout.activity_scanner_card);
		
		try{
			card=CodeUtil.get().readVcard(getIntent().getStringExtra("card"));
			// The resulting text is kept in `cardStr` and reused as the share text.
			cardStr=EntityUtil.get().getPropText(card, Card.VCARD_PROP, getResources().getStringArray(ComplexRes.array.cardRemarks));
			((TextView)findView(ComplexRes.id.lblContent)).setText(cardStr);
		}catch(Exception e){}
		
		if(!toolUtil.isBlank(card.getPhoto())){
			new Thread() {
				@Override
				public void run() {
					// Loading runs off the UI thread; a null bitmap leaves the photo hidden.
					bitmap=FileUtil.get().getBitmap(card.getPhoto());
					if(bitmap!=null){
						// Scaled to 300 by 300, then rounded; the result is also stored on the
						// card.
						bitmap=ImageUtil.get().reduce(bitmap, 300, 300, true);
						bitmap=ImageUtil.get().getRounded(bitmap);
						card.setBitmap(bitmap);
						photoHandler.sendMessage(new Message());
					}
				}
			}.start();
		}
	}

	/**
	 * 点击保存
	 * @param view
	 */
	public void saveCard(final View view){
		confirm(getString(ComplexRes.string.confirmSaveCard, card.getName()), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				writeCard();
			}
		}, null);
	}
	
	public void writeCard() {
		showGress(SAVE_CONTACT_GRESS, null);
		new Thread() {
			public void run() {
				// The `finally` block always sends a message, so the progress dialog closes even
				// when the write throws.
				boolean success=false;
				try {
					ContactUtil.get().write(card, ScannerCardActivity.this);
					// The optional listener is notified only after a successful write.
					if(ContactUtil.get().getListener()!=null){
						ContactUtil.get().getListener().onContactChanged();
					}
					success=true;
				} catch (Exception e) {
					DensityUtil.e("writeCard", e);
				}finally{
					Bundle bundle=new Bundle();
					bundle.putBoolean("success", success);
					Message msg=new Message();
					msg.setData(bundle);
					contactHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * 分享名片
	 * @param view
	 */
	public void shareCard(View view) {
		showShare("分享名片", cardStr);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes directly, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

}
