/*
 * Keeps the chosen school as a small JSON object in local settings, falling back to the logged-in
 * member's school. It posts generic typed operations to the server for an outer id, and builds a
 * spinner adapter and a one-text list adapter.
 */
package com.calvevan.ljhoo.service;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.AbstractActivity;

import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONObject;

public class SchoolService extends AbstractService {
	
	/**
	 * Created on the first call to get and shared by every caller, including SaleService.apply.
	 */
	private static SchoolService bean;

	@Override
	public String getTable() {
		return null;
	}

	@Override
	public String[] getProps() {
		return null;
	}
	private SchoolService() {
		
	}
	public static SchoolService get() {
		if ( bean == null )
			bean = new SchoolService();
		return bean;
	}
	/**
	 * result = new Object[] {id,name};
	 */
	public Object[] getSchool() {
		// Reads the saved school first and uses the member's school only when the setting is
		// blank. Any exception gives {0, ""}, where element 0 is a boxed Integer rather than the
		// Long read from settings.
		Object[] result = null;
		try {
			String schoolInfo = JdbcUtil.get().getSetting(DatabaseService.KEY_SELECT_SCHOOL);
			if ( !ToolUtil.get().isBlank(schoolInfo) ) {
				JSONObject schoolJson = new JSONObject(schoolInfo);
				result = new Object[] {schoolJson.getLong("id"),schoolJson.getString("name")};
			}
			else
				result = new Object[] {Member.loginer.getSchoolId(),Member.loginer.getSchoolName()};
		} catch (Exception e) { result = new Object[] {0,""}; }
		return result;
	}
	public void saveSchool(long schoolId,String schoolName) {
		try {
			// Written in the same {"id","name"} form that getSchool reads back. Any exception is
			// dropped, so a failed write leaves the previous setting in place.
			JSONObject obj = new JSONObject();
			obj.put("id", schoolId);
			obj.put("name", schoolName);
			JdbcUtil.get().write(DatabaseService.KEY_SELECT_SCHOOL, obj.toString());
		} catch (Exception e) {
		}
	}
	public void operate(long outerId,String type,AbstractActivity activity,final CallbackListener listener) {
		// For example, type activityApply with outerId 42 gives "type=activityApply&outerId=42".
		String params = "type="+type + "&outerId="+outerId;
		activity.requestTck("/complex/operate.htm",params,"正在提交数据....",new ResponseListener(){
			@Override
			public void onSuccess(Json json) {
				// The listener may be null, and when present it is called only on success, with a
				// null map.
				if ( listener != null )
					listener.onOver(null);
			}
		},false,true,0);
	}
	public ArrayAdapter<String> getAdapter(String[] items,AbstractActivity activity) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
	public SimpleAdapter getListAdapter(List<Map<String,Object>> listItem,final AbstractActivity activity) {
		final String[] from = new String[] {"name"};
		SimpleAdapter adapter = new SimpleAdapter(
			activity, listItem, R.layout.item_text,
			from, new int[]{R.id.txtTextName}
		);
		// Besides the text, each row gets the item_clicked background; other views return false
		// and keep default binding.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){
			public boolean setViewValue(View view, Object data,String textRepresentation) {
				if ( view.getId() == R.id.txtTextName ) {
					((TextView)view).setText(data.toString());
					view.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.item_clicked));
				}
				else
					return false;
				return true;
			}
		});
		return adapter;
	}

}
