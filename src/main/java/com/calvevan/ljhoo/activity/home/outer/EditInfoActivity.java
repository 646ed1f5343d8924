/*
 * Shows and edits the logged-in member's profile held in Member.loginer. onCreate binds the views
 * and calls setData, which fills the text fields, gender buttons and year spinner from
 * Member.loginer and then calls setExpert to fetch the school's departments into the second
 * spinner asynchronously. The top-right button checks the nickname and calls doSave, which posts
 * the form and, on success, copies the sent values back into Member.loginer, serializes it to
 * memberInfo.app and finishes with RESULT_OK. Tapping the photo row starts an image upload whose
 * result arrives in uploadImageAfter, which saves the new avatar the same way.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.WebViewImpl;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.RegionService;
import com.calvevan.ljhoo.service.SaleService;
import com.calvevan.ljhoo.service.SchoolService;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.chars.Constant;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.json.JSONArray;

public class EditInfoActivity extends WebViewImpl {
	private ImageView imgPhoto;
	private TextView txtNickname,txtRealname,txtMobile,txtCity,txtSchool,txtSquad,txtSpecial,txtSummary;
	private Spinner txtYear,txtExpert;
	private RadioButton rdbBoy,rdbGirl;
	/**
	 * Department list from the last setExpert response. Spinner position p maps to experts[p-1],
	 * because position 0 is the placeholder.
	 */
	private JSONArray experts;
	/**
	 * Year spinner labels: index 0 is the "choose year" placeholder, and indexes 1 to 10 count
	 * down from the current year.
	 */
	private String[] yearTexts;
	/**
	 * Department spinner labels, with the same leading placeholder offset as yearTexts.
	 */
	private String[] expertTexts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_info);
		setTopTitle("个人资料", false, "保存");
		this.findView(R.id.rltTextPhoto).setOnClickListener(this);
		this.imgPhoto = (ImageView)this.findView(R.id.imgPhoto);
		this.txtNickname = (TextView)this.findView(R.id.txtNickname);
		this.txtRealname = (TextView)this.findView(R.id.txtRealname);
		this.rdbBoy = (RadioButton)this.findView(R.id.rdbBoy);
		this.rdbGirl = (RadioButton)this.findView(R.id.rdbGirl);
		this.txtMobile = (TextView)this.findView(R.id.txtMobile);
		this.txtCity = (TextView)this.findView(R.id.txtCity);
		this.txtSchool = (TextView)this.findView(R.id.txtSchool);
		this.txtExpert = (Spinner)this.findView(R.id.txtExpert);
		this.txtSquad = (TextView)this.findView(R.id.txtSquad);
		this.txtYear = (Spinner)this.findView(R.id.txtYear);
		this.txtSpecial = (TextView)this.findView(R.id.txtSpecial);
		this.txtSummary = (TextView)this.findView(R.id.txtSummary);
		// Runs after every findView call because setData writes into all of these fields.
		this.setData();
	}
	
	private void setData(){
		this.findView(R.id.txtTextName).setVisibility(View.GONE);
		this.findView(R.id.txtOther).setVisibility(View.GONE);
		super.loadImage(DatabaseService.get().getImgRoundedUrl(Member.loginer.getAvatar(),44), this.imgPhoto, SaleService.get().getPhoto());
		this.txtNickname.setText(Member.loginer.getNickname());
		this.txtRealname.setText(Member.loginer.getRealname());
		// Gender strings are compared literally, so any other value, including null, leaves both
		// buttons unchecked.
		if("女".equals(Member.loginer.getGender())){
			rdbGirl.setChecked(true);
		}else if("男".equals(Member.loginer.getGender())){
			rdbBoy.setChecked(true);
		}
		this.txtMobile.setText(Member.loginer.getMobilePhone());
		RegionService.Region region = RegionService.get().getById(Member.loginer.getCityId());
		// A city id with no matching region shows an empty string instead of failing.
		this.txtCity.setText(region == null?"":region.getName());
		this.txtSchool.setText(Member.loginer.getSchoolName());
		this.txtSquad.setText(Member.loginer.getSquad());
		// Relies on dateUtil.formatDateStr putting the year before the first "-".
		int nowYear = Integer.valueOf(dateUtil.formatDateStr(new Date()).split("-")[0]);
		int index = 0;
		this.yearTexts = new String[11];
		this.yearTexts[0] = "选择年份";
		// Example: if inYear equals nowYear - 2, the match happens at i = 2, so index becomes 3
		// and yearTexts[3] holds that year. A null inYear, or one older than nowYear - 9, leaves
		// the placeholder selected.
		for(int i=0; i<10; i++){
			if(Member.loginer.getInYear() != null && nowYear - i == Member.loginer.getInYear()){
				index = i+1;
			}
			this.yearTexts[i+1] = String.valueOf(nowYear - i);
		}
		this.txtYear.setAdapter(SchoolService.get().getAdapter(this.yearTexts,this));
		this.txtYear.setSelection(index);
		this.txtSpecial.setText(Member.loginer.getSpecial());
		this.txtSummary.setText(Member.loginer.getSummary());
		// Called last, so the department spinner stays empty until the request returns.
		this.setExpert();
	}
	
	private void setExpert(){
		// Departments are requested for the member's current school id.
		String params = web.getParams(new String[] {"schoolId"} ,new Object[] {Member.loginer.getSchoolId()});
		super.requestTck("/expert/listBySchool.htm", params,null, new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					// The "result" array is kept in experts so that doSave can map the selected
					// position back to an id.
					experts = json.getKeyData("result");
					expertTexts = new String[experts.length() + 1];
					expertTexts[0] = "选择院系";
					int expertIndex = 0;
					for(int i=0; i<experts.length(); i++){
						// Example: if the member's expertId equals the id of experts[2],
						// expertIndex becomes 3, which selects that name after the placeholder. A
						// null expertId keeps the placeholder.
						if(Member.loginer.getExpertId() != null && experts.getJSONObject(i).getInt("id") == Member.loginer.getExpertId()){
							expertIndex = i+1;
						}
						expertTexts[i+1] = experts.getJSONObject(i).getString("name");
					}
					txtExpert.setAdapter(SchoolService.get().getAdapter(expertTexts,EditInfoActivity.this));
					txtExpert.setSelection(expertIndex);
				} catch (Exception e) {
					// A parse failure only logs, and the spinner keeps whatever adapter it had.
					DensityUtil.e("setListAdapter");
				}
			}
		}, true, true, 0l);
	}
	
	@Override
	public void onClick(View v) {
		try {
			if(v.getId() == R.id.rltTextPhoto){
				// The upload options cut and upload are serialized to JSON and URL-encoded as
				// UTF-8 before being handed to showUploadImg.
				Map<String, Object> params = toolUtil.createMap(new String[] {"cut","upload"} ,new Object[] {Constant.PHOTO_SIZE, true});
				this.showUploadImg(URLEncoder.encode(EntityUtil.get().toJson(params), "UTF-8"));
			}else if(v.getId() == R.id.txtTopRight){
				// Nickname is the only required field; the others may be blank.
				if(toolUtil.isBlank(this.getText(txtNickname))){
					this.prompt("昵称不能为空");
				}else{
					doSave();
				}
			}
		} catch (Exception e) {}
	}
	
	private void doSave() throws Exception{
		// The fields and values arrays must keep the same order, because web.getParams pairs them
		// by position.
		final String[] fields = new String[] {"nickname","realname","gender","expertId","squad","inYear","special","summary"};
		String gender;
		// With neither button checked, the member is saved as "女".
		if(rdbBoy.isChecked()){
			gender = "男";
		}else{
			gender = "女";
		}
		int index = txtExpert.getSelectedItemPosition();
		int inYear = txtYear.getSelectedItemPosition();
		long expertId = 0l;
		// Position 0 is the placeholder, so expertId stays 0. Otherwise the id comes from experts
		// at position - 1.
		if(index > 0){
			expertId = this.experts.getJSONObject(index -1).getLong("id");
		}
		// Turns the spinner position into its year label, so position 1 becomes the current year;
		// the placeholder sends 0.
		if(inYear > 0){
			inYear = Integer.valueOf(this.yearTexts[inYear]);
		}else{
			inYear = 0;
		}
		final Object[] values = new Object[] {this.getText(txtNickname),this.getText(txtRealname),gender,expertId,this.getText(txtSquad),inYear,
				this.getText(txtSpecial),this.getText(txtSummary)};
		String params = web.getParams(fields,values);
		// Copied into finals so the listener stores exactly the gender, department and year that
		// were sent.
		final String savedGender = gender;
		final long savedExpertId = expertId;
		final int savedInYear = inYear;
		super.requestTck("/memberPoint/editRecord.htm", params,"正在提交数据....", new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					// The local member copy changes only after the server accepts the edit, and is
					// then persisted to memberInfo.app under the context root.
					Member.loginer.setNickname(getText(txtNickname));
					Member.loginer.setRealname(getText(txtRealname));
					Member.loginer.setGender(savedGender);
					Member.loginer.setExpertId(savedExpertId);
					Member.loginer.setSquad(getText(txtSquad));
					Member.loginer.setInYear(savedInYear);
					Member.loginer.setSpecial(getText(txtSpecial));
					Member.loginer.setSummary(getText(txtSummary));
					FileUtil.get().serialize(FileUtil.get().getContextRoot()+"memberInfo.app", Member.loginer);
					// RESULT_OK tells the caller that the profile changed.
					setResult(Activity.RESULT_OK, new Intent());
					finish();
				} catch (Exception e) {}
			}
		}, true, true, 0l);
	}
	
	@Override
	protected void uploadImageAfter(Object object) {
		// The upload result is sent as the avatar parameter. Only on success is the avatar
		// replaced in Member.loginer, persisted and redisplayed.
		final String params = "avatar="+object;
		super.requestTck("/memberPoint/avatar.htm", params, null, new ResponseListener() {
			@Override
			public void onSuccess(Json json) {
				try {
					Member.loginer.setAvatar(object.toString());
					FileUtil.get().serialize(FileUtil.get().getContextRoot()+"memberInfo.app", Member.loginer);
					loadImage(DatabaseService.get().getImgRoundedUrl(object,44), imgPhoto, SaleService.get().getPhoto());
				} catch (Exception e) {}
			}
		}, true, true, 0l);
	}

}
