/*
 * Base for local-table services. A subclass names its table and column list, and this class builds
 * generic insert, delete-by-id and load-by-id SQL from them. It runs that SQL through JdbcUtil and
 * logs any failure instead of throwing.
 */
package com.calvevan.ljhoo.service;

import java.util.Map;

import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public abstract class AbstractService {
	
	public abstract String getTable();
	public abstract String[] getProps();
	
	/**
	 * Builds the column list and the matching placeholders. For example, {"a","b","c"} gives "a,
	 * b, c" and "?, ?, ?", and an empty array gives two empty strings.
	 */
	public String[] getPropField(String[] props) throws Exception {
		String[] fields = {"", ""};
		for(int i = 0; i < props.length; i ++) {
			fields[0] += (props[i] + (i != props.length - 1 ? ", " : ""));
			fields[1] += ("?" + (i != props.length - 1 ? ", " : ""));
		}
		return fields;
	}
	
	/**
	 * params must follow the order of getProps(), because the placeholders are bound by position.
	 */
	public void add(Object[] params) {
		try {
			String[] fields = getPropField(getProps());
			String sql = "insert into " + getTable() + " (" + fields[0] + ") values (" + fields[1] + ")";
			JdbcUtil.get().manage(sql, params);
		} catch(Exception e) {
			DensityUtil.e(getClass().getName() + ".add", e);
		}
	}
	
	public void delete(String id) {
		try {
			String sql = "delete from " + getTable() + " where id = ?";
			JdbcUtil.get().manage(sql, new Object[] {id});
		} catch(Exception e) {
			DensityUtil.e(getClass().getName() + "delete", e);
		}
	}
	
	public Map<String, Object> one(String id) {
		try {
			String sql = "select * from " + getTable() + " where id = ?";
			// getProps() names the columns that are read into the returned map. Null means an
			// error, which is logged.
			return JdbcUtil.get().getMap(sql, new Object[] {id}, getProps());
		} catch(Exception e) {
			DensityUtil.e(getClass().getName() + ".one", e);
			return null;
		}
	}
	
}
