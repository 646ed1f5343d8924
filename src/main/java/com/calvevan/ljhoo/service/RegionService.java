/*
 * Region lookups over the local region table plus location reporting. point sends a coordinate to
 * the server, maps the returned province and city names to a local city row with findCity, records
 * its id in point_city_id and then reports the coordinate through editMemberPoint. getChilds,
 * getById and getFullAddress walk the province, city and district hierarchy via pid.
 */
package com.calvevan.ljhoo.service;

import android.annotation.SuppressLint;

import com.calvevan.ljhoo.common.LjhooUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Domain;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.PointUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public final class RegionService {

	private static RegionService bean = new RegionService();
	
	/**
	 * Id of the city last matched by point; stays 0 until a match succeeds.
	 */
	public static long point_city_id = 0;
	
	private RegionService() {}
	
	public static RegionService get() {
		return bean;
	}
	
	/**
	 * point[0] is sent as longitude and point[1] as latitude. PointUtil and the map manager are
	 * stopped first; the member's point is only updated when a local city matches.
	 */
	public void point(final double[] point, double distance) {
		PointUtil.get().stop();
		ComplexRes.context.map_manager.stop();
		String param = WebUtil.get().getParams(new String[] {"longitude", "latitude"}, 
			new Object[] {point[0], point[1]});
		LjhooUtil.getMain().requestTck("/region/point.htm", param, null, new ResponseListener() {
			@Override
			public void onSuccess(Json resultJson) {
				try {
					JSONObject jsonObj = resultJson.getKeyData("result");
					Region city = findCity(jsonObj.getString("province"), jsonObj.getString("city"));
					if (city != null) {
						point_city_id = city.getId();
						editMemberPoint(point);
					}
				} catch (Exception e) {
				}
			}
		}, false, true, 0);
	}
	
	/**
	 * Does nothing when no member is logged in; the server response is ignored.
	 */
	public void editMemberPoint(double[] point) {
		if (Member.loginer != null) {
			String param = WebUtil.get().getParams(new String[] {"longitude", "latitude"}, 
				new Object[] {point[0], point[1]});
			LjhooUtil.getMain().requestTck("/memberPoint/edit.htm", param, null, new ResponseListener() {
				@Override
				public void onSuccess(Json resultJson) {
				}
			}, false, true, 0);
		}
	}
	
	/**
	 * Both names are cut to their first two characters and matched as substrings: "ABCD" becomes
	 * "%AB%", while one-character names stay whole. Only city rows whose parent is a province
	 * matching the first pattern qualify. Exceptions reach the caller.
	 */
	public Region findCity(String province, String city) throws Exception {
		province = ToolUtil.get().isBlank(province) || province.length() < 2 ? province : province.
				substring(0, 2);
		city = ToolUtil.get().isBlank(city) || city.length() < 2 ? city : city.
				substring(0, 2);
		String sql = "select * from region where pid in (select id from region where name like ? " + 
				"and type = ?) and name like ? and type = ?";
		Object[] args = new Object[] {"%" + province + "%", Region.TYPE_PROVINCE, 
				"%" + city + "%", Region.TYPE_CITY};
		return JdbcUtil.get().getObject(sql, args, Region.class);
	}
	
	/**
	 * Direct children of pid ordered by id, or an empty list when the query fails.
	 */
	public List<Region> getChilds(long pid) {
		List<Region> list;
		try {
			String sql = "select * from region where pid = ? order by id";
			list = JdbcUtil.get().getList(sql, new Object[] {pid}, Region.class);
		} catch (Exception e) {
			list = new ArrayList<Region>();
		}
		return list;
	}
	
	public Region getById(long id) {
		Region region = null;
		try {
			region = JdbcUtil.get().getById("region", id, Region.class);
		} catch (Exception e) {
		}
		return region;
	}
	
	/**
	 * Concatenates province, city and district names and the street address with no separators,
	 * e.g. "P"+"C"+"D"+"X" gives "PCDX". If "districtId" is missing, "district" is read instead;
	 * any other failure returns "".
	 */
	public String getFullAddress(JSONObject json) {
		String address = "";
		try {
			String sql = "select name from region where id = ?";
			String provinceName = JdbcUtil.get().getValue(sql, new Object[] {json.get("provinceId")});
			String cityName = JdbcUtil.get().getValue(sql, new Object[] {json.get("cityId")});
			Object districtId;
			try {
				districtId = json.get("districtId");
			} catch (Exception e) {
				districtId = json.get("district");
			}
			String districtName = JdbcUtil.get().getValue(sql, new Object[] {districtId});
			address = provinceName + cityName + districtName + json.getString("address");
		} catch (Exception e) {
		}
		return address;
	}
	
	public static class Region implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/**
		 * Values of the type column: pid links each city to a province row and each district to a
		 * city row.
		 */
		public static final int TYPE_PROVINCE = 1;
		public static final int TYPE_CITY = 2;
		public static final int TYPE_DISTRICT = 3;
		
		private Long id;
		private Long pid;
		private String name;
		private Integer type;
		private String namePy;
		
		public Long getId() {
			return id;
		}
		
		public void setId(Long id) {
			this.id = id;
		}
		
		public Long getPid() {
			return pid;
		}
		
		public void setPid(Long pid) {
			this.pid = pid;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public Integer getType() {
			return type;
		}
		
		public void setType(Integer type) {
			this.type = type;
		}
		
		public String getNamePy() {
			return namePy;
		}
		public void setNamePy(String namePy) {
			this.namePy = namePy;
		}
		
	}
	
	/**
	 * Non-static inner class, so each instance needs an enclosing RegionService; it pairs Domain's
	 * fields with a list of regions.
	 */
	public class Group extends Domain {
		
		private List<Region> list;

		public List<Region> getList() {
			return list;
		}

		public void setList(List<Region> list) {
			this.list = list;
		}
		
	}
	
}
