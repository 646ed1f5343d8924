/*
 * Collects a new hero order and posts it to /heroOrder/send.htm. onCreate binds the fields and
 * fetches the wallet balance, which enables and preselects the wallet option only when it is
 * positive; edits to the amount then call changed to keep the choice within that balance. Tapping
 * the time field opens a date-time picker. The top-right button runs doSend, which validates the
 * fields in order, posts them with the current location and finishes with RESULT_OK.
 */
package com.calvevan.ljhoo.activity.home.heroOrder;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.PointUtil;

public class SendActivity extends AbstractActivity {

	private TextView txtTitle;
	private RadioButton rdbWallet;
	private RadioButton rdbAlipay;
	private TextView txtMoney;
	private TextView txtTime;
	private TextView txtAddress;
	private TextView txtSecret;
	private TextView txtContent;
	private TextView txtSpeak;
	
	/**
	 * Null until the balance request returns; changed does nothing before then.
	 */
	private BigDecimal balance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hero_send);
		setTopTitle("发布英雄令", false, "确认发布");
		txtTitle = (TextView) findView(R.id.txtTitle);
		rdbWallet = (RadioButton) findView(R.id.rdbWallet);
		rdbAlipay = (RadioButton) findView(R.id.rdbAlipay);
		txtMoney = (TextView) findView(R.id.txtMoney);
		txtMoney.addTextChangedListener(new TextWatcher() { 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changed();
            } 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				changed();
            } 
			public void afterTextChanged(Editable s) {
				changed();
			} 
         }); 
		txtTime = (TextView) findView(R.id.txtTime);
		txtTime.setOnClickListener(this);
		txtAddress = (TextView) findView(R.id.txtAddress);
		txtSecret = (TextView) findView(R.id.txtSecret);
		txtContent = (TextView) findView(R.id.txtContent);
		txtSpeak = (TextView) findView(R.id.txtSpeak);
		requestTck("/wallet/balance.htm", null, null, new ResponseListener() {
			public void onSuccess(Json result) {
				// The result goes through Double and BigDecimal.valueOf, so a result of "12.5"
				// becomes 12.5; a zero balance disables the wallet and checks alipay.
				balance = BigDecimal.valueOf(Double.valueOf(result.getKeyData("result").toString()));
				rdbWallet.setText("钱包(余额:" + balance.doubleValue() + "元)");
				rdbWallet.setEnabled(balance.doubleValue() > 0);
				rdbWallet.setChecked(balance.doubleValue() > 0);
				rdbAlipay.setChecked(!rdbWallet.isChecked());
			}
		}, false, true, 0L);
	}

	@Override
	public void onClick(View view) {
		try {
			if (view.getId() == R.id.txtTime) {
				Date date = new Date();
				Date maxDate = dateUtil.getDetachDate(date, Calendar.MONTH, 1 * 30 * 24 * 60 * 60);
				// While the field still shows the input_finish_time placeholder the picker starts
				// at now; otherwise it starts at the time already chosen, and it is bounded from
				// now to maxDate.
				boolean finish = getString(R.string.input_finish_time).equals(getText(txtTime));
				DialogUtil.showDateTime(finish ? date : dateUtil.formatDateTime().parse(getText(txtTime)), date, maxDate,
						this, new DialogUtil.DialogCloseListener() {
					public void onClose(Map<String, Object> map) {
						txtTime.setText(dateUtil.formatDateTimeStr((Date) map.get("date")));
						txtTime.setTextColor(Color.parseColor("#323232"));
					}
				});
			} else if (view.getId() == R.id.txtTopRight) {
				doSend();
			}
		} catch (Exception e) {
		}
	}
	
	private void doSend() throws Exception {
		// Checks run in order and the first failure shows its prompt and stops; speak is the only
		// text field not checked.
		if (toolUtil.isBlank(getText(txtTitle))) {
			prompt("任务主题不能为空");
		} else if (toolUtil.isBlank(getText(txtMoney))) {
			prompt("奖励金额不能为空");
		} else if (!toolUtil.isDouble(getText(txtMoney), 0.01d)) {
			prompt("奖励金额必须大于0");
		} else if (toolUtil.isBlank(getText(txtTime)) || getString(R.string.input_finish_time).equals(getText(txtTime))) {
			prompt("完成时间不能为空");
		} else if (dateUtil.getDateDiff(dateUtil.formatDateTimeJie().parse(getText(txtTime)), null) > 0) {
			prompt("完成时间必须晚于当前时间");
		} else if (toolUtil.isBlank(getText(txtAddress))) {
			prompt("交办地点不能为空");
		} else if (toolUtil.isBlank(getText(txtSecret))) {
			prompt("收货密令不能为空");
		} else if (toolUtil.isBlank(getText(txtContent))) {
			prompt("具体内容不能为空");
		} else {
			// name and value are parallel arrays and must stay in the same order; the location is
			// read from PointUtil at send time.
			String[] name = new String[]{"title", "money", "hopeTime", "address", "content", "speak", "secret", "payType", "longitude", "latitude"};
			Object[] value = new Object[]{getText(txtTitle), getText(txtMoney), getText(txtTime), getText(txtAddress), 
					getText(txtContent), getText(txtSpeak), getText(txtSecret), rdbWallet.isChecked() ? "wallet" : "alipay", 
							PointUtil.get().getPoint()[0], PointUtil.get().getPoint()[1]};
			requestTck("/heroOrder/send.htm", web.getParams(name, value), "正在提交数据....", new ResponseListener() {
				public void onSuccess(Json result) {
					rdbAlipay.isChecked();
					setResult(RESULT_OK, new Intent());
					finish();
				}
			}, false, true, 0L);
		}
	}
	
	private void changed() {
		// 余额尚未加载时不处理
		if (balance != null && !toolUtil.isBlank(getText(txtMoney)) && toolUtil.isDouble(getText(txtMoney), 0.01d)) {
			// Example: a balance of 20 and an amount of 25 disables the wallet and checks alipay;
			// an amount of 15 re-enables and checks the wallet, overriding a manual alipay choice.
			rdbWallet.setEnabled(balance.doubleValue() >= Double.valueOf(getText(txtMoney)));
			if (!rdbWallet.isEnabled()) {
				rdbAlipay.setChecked(true);
			} else {
				rdbWallet.setChecked(true);
			}
		}
	}
}
