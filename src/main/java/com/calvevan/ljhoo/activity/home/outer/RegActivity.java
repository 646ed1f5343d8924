/*
 * Handles registration: a province → city → school cascade of spinners, an SMS code request, and
 * submission to /login/reg.htm. Provinces are region 1's children from RegionService. Choosing a
 * province fills the cities locally, and choosing a city fetches that city's schools from the
 * server into schools. Each spinner has a placeholder at position 0, so position p maps to list
 * index p-1. When RegionService.point_city_id is set, the province is preselected and, on the
 * first province pass only, the city too and its schools are loaded. A successful submit returns
 * RESULT_OK with a "lotteryUrl" extra and finishes.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.my.OpinionAboutActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.service.DatabaseService;
import com.calvevan.ljhoo.service.RegionService;
import com.calvevan.ljhoo.service.RegionService.Region;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.List;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.DensityUtil.SendCodeListener;
import org.apache.commons.wsclient.util.DensityUtil.SendCodeStatus;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.json.JSONArray;

public class RegActivity extends AbstractActivity implements AdapterView.OnItemSelectedListener
{
	public static final int	REG_TAG				= 102;
	//个人
	private Spinner			txtProvince;
	private Spinner			txtCity;
	private Spinner			txtSchool;
	private TextView 		txtMobile;
	private TextView 		txtCode;
	private TextView 		txtPwd;
	private TextView 		txtNickname;
	private TextView 		txtGetCode;
	private CheckBox		ckbAuto;
	
	private List<Region> 	provinces;
	/**
	 * Each text array holds the placeholder at 0 and the name at list index i at position i+1,
	 * matching the spinner positions.
	 */
	private String[] 		provinceTexts;
	private List<Region> 	citys;
	private String[] 		cityTexts;
	private JSONArray 		schools;
	private String[] 		schoolTexts;
	private SchoolService 	service;
	private String 			lotteryUrl;
	/**
	 * Limits the city preselection to the first province selection, so later province changes
	 * leave the city at its placeholder.
	 */
	private boolean 		isFirst=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		service = SchoolService.get();
		this.setContentView(R.layout.activity_reg);
		setTopTitle("注册", false, null);
		//个人
		txtProvince = (Spinner)findView(R.id.txtProvince);
		txtCity = (Spinner)findView(R.id.txtCity);
		txtSchool = (Spinner)findView(R.id.txtSchool);
		txtMobile = (TextView)findView(R.id.txtMobile);
		txtCode = (TextView)findView(R.id.txtCode);
		txtPwd = (TextView)findView(R.id.txtPwd);
		txtNickname = (TextView)findView(R.id.txtNickname);
		txtGetCode = (TextView)findView(R.id.txtGetCode);
		ckbAuto = (CheckBox)findView(R.id.ckbAuto);
		txtGetCode.setOnClickListener(this);
		findView(R.id.txtReg).setOnClickListener(this);
		findView(R.id.txtPropty).setOnClickListener(this);
		setAdapter();
	}
	private void setAdapter()
	{
		//省市
		txtProvince.setOnItemSelectedListener(this);
		txtCity.setOnItemSelectedListener(this);
		//省份
		provinces=RegionService.get().getChilds(1L);
		// One extra slot for the placeholder: 34 provinces give 35 entries.
		provinceTexts = new String[provinces.size()+1];
		provinceTexts[0]="选择省份";
		for (int i=0;i<provinces.size();i++)
		{
			provinceTexts[i+1] = provinces.get(i).getName();
		}
		txtProvince.setAdapter(service.getAdapter(provinceTexts,this));
		//城市
		txtCity.setAdapter(service.getAdapter(new String[]{"选择城市"},this));
		//学校
		txtSchool.setAdapter(service.getAdapter(new String[]{"选择学校"},this));
		// Selects the province whose id equals the located city's parent; the selection fires
		// onItemSelected, which fills the city spinner.
		if(RegionService.point_city_id>0)
		{
			Region city = RegionService.get().getById(RegionService.point_city_id);
			for (int i=0;i<provinces.size();i++)
			{
				if (provinces.get(i).getId().longValue()==city.getPid().longValue()) {
					txtProvince.setSelection(i+1);
				}
			}
		}
	}
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		if(parent.getId()==R.id.txtProvince)
		{
			//城市
			txtCity.setAdapter(service.getAdapter(new String[]{"选择城市"},this));
			//学校
			txtSchool.setAdapter(service.getAdapter(new String[]{"选择学校"},this));
			if(position==0)return;
			citys=RegionService.get().getChilds(provinces.get(position-1).getId());
			cityTexts = new String[citys.size()+1];
			cityTexts[0]="选择城市";
			int index=0;
			for (int i=0;i<citys.size();i++)
			{
				cityTexts[i+1] = citys.get(i).getName();
				// index stays 0, the placeholder, when the located city is not in this province.
				if(citys.get(i).getId()==RegionService.point_city_id)
				{
					index=i+1;
				}
			}
			txtCity.setAdapter(service.getAdapter(cityTexts,this));
			if(isFirst && RegionService.point_city_id>0)
			{
				txtCity.setSelection(index);
				setSchools();
				isFirst=false;
			}
		}
		else if(parent.getId()==R.id.txtCity)
		{
			//学校
			txtSchool.setAdapter(service.getAdapter(new String[]{"选择学校"},this));
			if(position==0)return;
			setSchools();
		}
	}
	private void setSchools()
	{
		// Requires a non-placeholder city, since position 0 would give index -1.
		long cityId=citys.get(txtCity.getSelectedItemPosition()-1).getId();
		requestTck("/school/listByCity.htm","cityId="+cityId,null,new ResponseListener() 
		{
			public void onSuccess(Json json)
			{
				try{
				schools=json.getKeyData("result");
				// schools is kept so that, on submit, the selected school position minus one gives
				// its id.
				schoolTexts = new String[schools.length()+1];
				schoolTexts[0]="选择学校";
				for (int i=0;i<schools.length();i++)
				{
					schoolTexts[i+1] = schools.getJSONObject(i).getString("name");
				}
				txtSchool.setAdapter(service.getAdapter(schoolTexts, RegActivity.this));
				}catch (Exception e) {}
			}
		},true,true,0L);
	}
	@Override
	public void onNothingSelected(AdapterView<?> adapterView)
	{
		
	}
	public void onClick(View view )
	{
		// The terms link is checked first, so it opens even with an empty mobile field; the
		// get-code and register clicks both need a non-blank mobile that isMobile accepts.
		if (view.getId()==R.id.txtPropty) 
		{
			jump(OpinionAboutActivity.class, null, new String[]{"title"}, new Object[]{"服务条款"}, null);
		}
		else if(toolUtil.isBlank(getText(txtMobile)))
		{
			prompt("手机号码不能为空");return;
		}
		else if(!this.isMobile(getText(txtMobile), true, false, null))
		{
			prompt("手机号码必须是1开头的11位数字");return;
		}
		else if (view.getId()==R.id.txtGetCode) 
		{
			DensityUtil.sendCode(getText(txtMobile), 0, true, this, new SendCodeListener() 
			{
				public void after(SendCodeStatus status,Json json) 
				{
					// begin disables the button and shows the countdown from
					// DensityUtil.sendCodeSecond; timing updates the text; end re-enables it and
					// restores the label.
					if(status==SendCodeStatus.fail){
						prompt(json.getMessage());
					}else if(status==SendCodeStatus.begin){
						txtGetCode.setEnabled(false);
						txtGetCode.setText(DensityUtil.sendCodeSecond+"秒");
					}else if(status==SendCodeStatus.timing){
						txtGetCode.setText(DensityUtil.sendCodeSecond+"秒");
					}else if(status==SendCodeStatus.end){
						txtGetCode.setEnabled(true);
						txtGetCode.setText(getString(R.string.get_code));
					}
				}
			});
		}
		else if(view.getId()==R.id.txtReg)
		{//提交表单
			// Checks run in order, and the first failure prompts and returns without sending
			// anything.
			if(!ckbAuto.isChecked()){
				prompt("您必须同意服务条款才能注册");return;
			}
			else if(txtSchool.getSelectedItemPosition()==0)
			{
				prompt("请选择学校");return;
			}
			else if(toolUtil.isBlank(getText(txtCode)))
			{
				prompt("验证码不能为空");return;
			}
			else if(toolUtil.isBlank(getText(txtPwd)))
			{
				prompt("密码不能为空");return;
			}
			else if(toolUtil.isBlank(getText(txtNickname)))
			{
				prompt("昵称不能为空");return;
			}
			try
			{
				// The push client id is read from local settings and sent with the registration.
				String clientId=JdbcUtil.get().getSetting(DatabaseService.KEY_PUSH_CLIENT_ID);
				// Maps the selected school position to the schools array fetched for the current
				// city.
				long schoolId=schools.getJSONObject(txtSchool.getSelectedItemPosition()-1).getLong("id");
				String param = web.getParams(new String[]
					  {"mobile","pwd","clientId","code","schoolId","nickname"}, 
					  new Object[]{
					 getText(txtMobile),getText(txtPwd),clientId,getText(txtCode),schoolId,getText(txtNickname)});
				this.requestTck("/login/reg.htm",param,"正在提交数据....",new ResponseListener() 
				{
					public void onSuccess(Json json)
					{
						// Member state is set up before the result is returned, so the calling
						// screen gets a logged-in member.
						initMemberServer(json);
						lotteryUrl = json.getKeyData("lotteryUrl");
						Intent intent=new Intent();
						intent.putExtra("lotteryUrl", lotteryUrl);
						setResult(RESULT_OK,intent);
						finish();
					}
				},false,true,0L);
			}catch(Exception ex){}
		}
	}
}
