package org.apache.commons.wsclient.util;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.entity.PageBean;

/**
 * 数据库操作工具类
 *
 */
public final class JdbcUtil {
	/**
	 * Single shared instance; the constructor is private, so get() is the only way to obtain it.
	 */
	private static JdbcUtil bean = new JdbcUtil();
	private boolean isLoadDriver = false;

	/**
	 * 对外提供获取本类实例的方法
	 * @return
	 */
	public static JdbcUtil get() {
		return bean;
	}

	/**
	 * 提供单例模式
	 */
	private JdbcUtil() {}

	/**
	 * 获取连接
	 * @return
	 * @throws Exception
	 */
	public Connection getConnection() throws Exception {
		// 加载驱动
		if (isLoadDriver == false) {
			// The driver class is loaded only once; later calls skip straight to opening a
			// connection.
			Class.forName("org.sqldroid.SQLDroidDriver");
			isLoadDriver = true;
		}
		// 获取连接
		return DriverManager.getConnection("jdbc:sqldroid:"+ComplexRes.context.db_path);
	}

	/**
	 * 获取预置备用的sql语句
	 * @param connection
	 * @param sql
	 * @param sqlArray
	 * @return
	 * @throws Exception
	 */
	public PreparedStatement getPrepared(Connection connection, String sql, Object[] sqlArray) throws Exception {
		PreparedStatement preparedStatement = connection.prepareStatement(sql);
		if (sqlArray != null && sqlArray.length > 0) {
			for (int i = 0; i < sqlArray.length; i++) {
				// Every parameter is bound as a string, and a null becomes an empty string rather
				// than SQL NULL, so "where x = ?" with a null argument matches only empty values.
				preparedStatement.setString(i+1, sqlArray[i] == null ? "" : sqlArray[i].toString());
			}
		}
		return preparedStatement;
	}

	/**
	 * 执行sql语句
	 * @param connection
	 * @param sql
	 * @param sqlArray
	 * @return
	 * @throws Exception
	 */
	public Map<String, Object> executeSql(Connection connection, String sql, Object[] sqlArray) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Statement statement = null;
		ResultSet resultSet = null;

		// With no parameters a plain Statement is used; otherwise the parameters are bound in
		// array order to placeholders 1..n.
		if (sqlArray == null || sqlArray.length <= 0) {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sql);
		} else {
			statement = getPrepared(connection, sql, sqlArray);
			resultSet = ((PreparedStatement) statement).executeQuery();
		}

		// Both objects are returned so the caller can close the result set and statement together
		// with the connection.
		map.put("statement", statement);
		map.put("resultSet", resultSet);
		return map;
	}

	/**
	 * 关闭连接
	 * @param connection
	 * @param statement
	 * @param resultSet
	 * @throws Exception
	 */
	public void close(Connection connection, Statement statement, ResultSet resultSet) throws Exception {
		if (resultSet != null) {
			resultSet.close();
		}
		if (statement != null) {
			statement.close();
		}
		// The connection is closed only if it is still open. The result set is closed first, then
		// the statement, then the connection.
		if (connection != null && connection.isClosed() == false) {
			connection.close();
		}
	}

	/**
	 * 更改数据（新增、修改、删除）
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @return 返回成功操作数据的数量
	 * @throws Exception 抛出异常
	 */
	public int manage(String sql, Object[] sqlArray) throws Exception {
		Connection connection = getConnection();
		PreparedStatement statement = getPrepared(connection, sql, sqlArray);
		// A new connection is opened and closed for each call, so no transaction spans two calls.
		int i = statement.executeUpdate();
		close(connection, statement, null);
		return i;
	}

	/**
	 * 查询数据（单个字段）
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @return
	 */
	public List<String> getTeam(String sql, Object[] sqlArray) throws Exception {
		List<String> list = new ArrayList<String>();
		Connection connection = getConnection();

		Map<String, Object> map = executeSql(connection, sql, sqlArray);
		Statement statement = (Statement) map.get("statement");
		ResultSet resultSet = (ResultSet) map.get("resultSet");
		while (resultSet.next()) {
			list.add(resultSet.getString(1));
		}
		close(connection, statement, resultSet);

		return list;
	}

	/**
	 * 获取单个数据
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @return 返回单个数据
	 * @throws Exception 抛出异常
	 */
	public String getValue(String sql, Object[] sqlArray) throws Exception {
		List<String> list = getTeam(sql, sqlArray);
		// Returns an empty string, not null, when the query yields no rows.
		return list.size() > 0 ? list.get(0) : "";
	}

	/**
	 * 验证数据是否存在
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @return true=数据存在
	 * @throws Exception 抛出异常
	 */
	public boolean validate(String sql, Object[] sqlArray) throws Exception {
		String num = getValue(sql, sqlArray);
		// Expects the query to return a number, such as a count. No row gives false, "0" gives
		// false and "3" gives true. A non-numeric value throws NumberFormatException.
		return "".equals(num) ? false : Integer.parseInt(num) > 0;
	}

	/**
	 * 查询数据（多个字段）
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @param nameArray 字段名
	 * @return 返回包含字段值的数组集合
	 * @throws Exception 抛出异常
	 */
	public List<Object[]> getArrayList(String sql, Object[] sqlArray, String[] nameArray) throws Exception {
		List<Object[]> list = new ArrayList<Object[]>();
		// An empty or null column list returns an empty list without touching the database.
		if (nameArray == null || nameArray.length == 0) {
			return list;
		}

		Connection connection = getConnection();
		Map<String, Object> map = executeSql(connection, sql, sqlArray);
		Statement statement = (Statement) map.get("statement");
		ResultSet resultSet = (ResultSet) map.get("resultSet");
		while (resultSet.next()) {
			Object[] result = new Object[nameArray.length];
			for (int i = 0; i < nameArray.length; i++) {
				// Columns are read by name in nameArray order, so result[i] belongs to
				// nameArray[i].
				result[i] = resultSet.getString(nameArray[i]);
			}
			list.add(result);
		}

		close(connection, statement, resultSet);

		return list;
	}

	/**
	 * 查询数据（多个字段）
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @param nameArray 字段名
	 * @return 返回包含字段值的数组
	 * @throws Exception 抛出异常
	 */
	public Object[] getArray(String sql, Object[] sqlArray, String[] nameArray) throws Exception {
		List<Object[]> list = getArrayList(sql, sqlArray, nameArray);
		// Returns null, not an empty array, when there are no rows.
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 查询数据（多个字段）
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @param nameArray 字段名
	 * @return 返回包含字段值的map集合
	 * @throws Exception 抛出异常
	 */
	public List<Map<String, Object>> getMaps(String sql, Object[] sqlArray, String[] nameArray) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (nameArray == null || nameArray.length == 0) {
			return list;
		}

		Connection connection = getConnection();
		Map<String, Object> map = executeSql(connection, sql, sqlArray);
		Statement statement = (Statement) map.get("statement");
		ResultSet resultSet = (ResultSet) map.get("resultSet");

		while (resultSet.next()) {
			Map<String, Object> hashMap = new HashMap<String, Object>();
			for (int i = 0; i < nameArray.length; i++) {
				hashMap.put(nameArray[i], resultSet.getString(nameArray[i]));
			}
			list.add(hashMap);
		}
		close(connection, statement, resultSet);

		return list;
	}

	/**
	 * 查询数据（多个字段）
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @param nameArray 字段名
	 * @return 返回包含字段值的hashMap
	 * @throws Exception 抛出异常
	 */
	public Map<String, Object> getMap(String sql, Object[] sqlArray, String[] nameArray) throws Exception {
		List<Map<String, Object>> list = getMaps(sql, sqlArray, nameArray);
		return list.size() > 0 ? list.get(0) : null;
	}

	/**
	 * 查询数据
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @param clazz 实体类
	 * @return 返回T类型的集合
	 * @throws Exception 抛出异常
	 */
	public <T> List<T> getList(String sql, Object[] sqlArray, Class clazz) throws Exception {
		List<T> list = new ArrayList<T>();

		Connection connection = getConnection();

		Map<String, Object> map = executeSql(connection, sql, sqlArray);
		Statement statement = (Statement) map.get("statement");
		ResultSet resultSet = (ResultSet) map.get("resultSet");

		Method[] methods = clazz.getMethods();
		while (resultSet.next()) {
			// The class needs a public no-argument constructor. Each setter is filled from the
			// column whose name EntityUtil derives from that setter.
			T result = (T) clazz.newInstance();
			for (Method method : methods) {
				if (EntityUtil.get().isPropMethod(method, "set") == false) {
					continue;
				}

				String prop = EntityUtil.get().getProp(method);
				EntityUtil.get().setProp(method, result, resultSet.getString(prop));
			}
			list.add(result);
		}

		close(connection, statement, resultSet);
		return list;
	}
	
	/**
	 * 查询所有数据
	 * @param tableName 表名字
	 * @param clazz 实体类
	 * @return 返回T类型的集合
	 * @throws Exception 抛出异常
	 */
	public <T> List<T> getBeans(String tableName, Class clazz) throws Exception {
		String sql = "select * from "+tableName;
		return getList(sql, null, clazz);
	}

	/**
	 * 获取单个对象
	 * @param sql sql语句
	 * @param sqlArray sql参数
	 * @param clazz 实体类
	 * @return 返回T类型的对象
	 * @throws Exception 抛出异常
	 */
	public <T> T getObject(String sql, Object[] sqlArray, Class clazz) throws Exception {
		List<T> tList = getList(sql, sqlArray, clazz);
		return tList.size() > 0 ? tList.get(0) : null;
	}

	/**
	 * 根据id值、获取单个对象
	 * @param tableName 表名字
	 * @param id id值
	 * @param clazz 实体类
	 * @return 返回T类型的对象
	 * @throws Exception 抛出异常
	 */
	public <T> T getById(String tableName, Object id, Class clazz) throws Exception {
		String sql = "select * from "+tableName+" where id = ?";
		return getObject(sql, new Object[] {id}, clazz);
	}

	/**
	 * 根据id删除数据
	 * @param tableName 表名字
	 * @param id id值
	 * @return 删除表数据数量  大于等于 1 时说明删除成功
	 * @throws Exception 抛出异常
	 */
	public int delById(String tableName, Object id) throws Exception {
		String sql = "delete from "+tableName+" where id = ?";
		return manage(sql, new Object[] {id});
	}

	/**
	 * 获取表id自增项的下一个id值
	 * @param tableName 表名字
	 * @return long  id值
	 * @throws Exception 抛出异常
	 */
	public long getNextId(String tableName) throws Exception {
		String maxId = getValue("select max(id) from "+tableName, null);
		// max(id) on an empty table gives a blank value, so the next id is 1. If the maximum is
		// 41, it returns 42.
		return (ToolUtil.get().isBlank(maxId) ? 1 : (1 + Long.parseLong(maxId)));
	}

	/**
	 * 分页方法
	 * @param querySQL 查询数据的sql语句
	 * @param sqlArray sql参数
	 * @param currentPage 当前分页
	 * @param pageSize 每页记录数量
	 * @return PageBean 分页bean
	 * @throws Exception 抛出异常
	 */
	private <T> PageBean<T> pagination(String querySQL, Object[] sqlArray, int currentPage, int pageSize)
			throws Exception {
		// Non-positive inputs fall back to page 1 and 15 rows per page.
		currentPage = currentPage <= 0 ? 1 : currentPage;
		pageSize = pageSize <= 0 ? 15 : pageSize;
		sqlArray = sqlArray == null ? new Object[0] : sqlArray;

		String countSQL = "select count(*) from (" + querySQL + ") tempNumSql";
		// The row count wraps the query as a subquery, so querySQL must not already end with a
		// limit clause.
		PageBean<T> pageBean = new PageBean<T>(currentPage, pageSize, Long.parseLong(getValue(countSQL, sqlArray)), null);
		// An out-of-range page is clamped to the last page. With 31 rows, 15 per page and a
		// request for page 9, page 3 is used.
		pageBean.setPage(currentPage > pageBean.getPages() ? pageBean.getPages() : currentPage);

		return pageBean;
	}

	/**
	 * 获取有分页数据的sql语句参数
	 * @param sqlArray sql参数
	 * @param pageBean 分页bean
	 * @return Object[]  sql参数
	 */
	private Object[] getPageArgs(Object[] sqlArray, PageBean pageBean) {
		sqlArray = sqlArray == null ? new Object[0] : sqlArray;
		// Two extra slots are appended after the caller's parameters for the "limit ?, ?" suffix.
		// Their order (start item, then page size) must match that clause.
		Object[] pageArgs = new Object[sqlArray.length + 2];
		for (int i = 0; i < sqlArray.length; i++) {
			pageArgs[i] = sqlArray[i];
		}
		pageArgs[pageArgs.length - 2] = pageBean.getStartItem();
		pageArgs[pageArgs.length - 1] = pageBean.getPageSize();

		return pageArgs;
	}

	/**
	 * 按页码获取相应的数据
	 * @param querySQL 查询数据的sql语句
	 * @param sqlArray sql参数
	 * @param currentPage 当前分页
	 * @param pageSize 每页记录数量
	 * @param clazz 实体类
	 * @return PageBean 分页bean
	 * @throws Exception 抛出异常
	 */
	public <T> PageBean<T> getPage(String querySQL, Object[] sqlArray, int currentPage, int pageSize, Class clazz)
			throws Exception {
		PageBean<T> pageBean = pagination(querySQL, sqlArray, currentPage, pageSize);

		// The limit is appended to the end of querySQL, so the caller's placeholders must all come
		// before it.
		List<T> list = getList(querySQL + " limit ?, ?", getPageArgs(sqlArray, pageBean), clazz);
		pageBean.setResult(list);

		return pageBean;
	}
	
	/**
	 * 按页码获取相应的数据
	 * @param querySQL 查询数据的sql语句
	 * @param sqlArray sql参数
	 * @param currentPage 当前分页
	 * @param pageSize 每页记录数量
	 * @param nameArray 字段名
	 * @return PageBean<Map<String, Object>> 分页bean
	 * @throws Exception 抛出异常
	 */
	public PageBean<Map<String, Object>> getMapPage(String querySQL, Object[] sqlArray, int currentPage, int pageSize, String[] nameArray) throws Exception {
		PageBean<Map<String, Object>> pageBean = pagination(querySQL, sqlArray, currentPage, pageSize);

		List<Map<String, Object>> list = getMaps(querySQL + " limit ?, ?", getPageArgs(sqlArray, pageBean), nameArray);
		pageBean.setResult(list);

		return pageBean;
	}
	
	/**
	 * 按页码获取相应的数据
	 * @param querySQL 查询数据的sql语句
	 * @param sqlArray sql参数
	 * @param currentPage 当前分页
	 * @param pageSize 每页记录数量
	 * @param nameArray 字段名
	 * @return PageBean<Object[]> 分页bean
	 * @throws Exception 抛出异常
	 */
	public PageBean<Object[]> getArrayPage(String querySQL, Object[] sqlArray, int currentPage, int pageSize, String[] nameArray) throws Exception {
		PageBean<Object[]> pageBean = pagination(querySQL, sqlArray, currentPage, pageSize);

		List<Object[]> list = getArrayList(querySQL + " limit ?, ?", getPageArgs(sqlArray, pageBean), nameArray);
		pageBean.setResult(list);

		return pageBean;
	}
	
	/**
	 * 设置本地数据库中的配置信息
	 * @param key 配置标识
	 * @param val 配置值
	 */
	public void write(String key, Object val) {
		try {
			String value = val == null ? "" : val.toString();
			String sql = "select count(*) from setting where key = ?";
			// Upsert: an existing key is updated; otherwise a new row is inserted. Errors are
			// logged and swallowed, so callers are not told about a failure.
			if (JdbcUtil.get().validate(sql, new Object[]{key})) {
				sql = "update setting set value = ? where key = ?";
				JdbcUtil.get().manage(sql, new Object[]{value, key});
			} else {
				sql = "insert into setting (key, value) values (?, ?)";
				JdbcUtil.get().manage(sql, new Object[]{key, value});
			}
		} catch (Exception ex) {
			DensityUtil.e("database write setting fail", ex);
		}
	}
	
	/**
	 * 获取本地数据库中的某个值
	 * @param key 配置标识
	 * @return String
	 */
	public String getSetting(String key) {
		String value = "";
		try {
			String sql = "select value from setting where key = ?";
			// Returns "" both when the key is absent and when the query fails.
			value = get().getValue(sql, new Object[]{key});
		} catch (Exception ex) {
			DensityUtil.e("database get setting fail", ex);
		}
		return value;
	}
	
	/**
	 * 添加访问本地备份的配置项
	 * @param url String
	 * @param param String
	 * @param data String
	 * @throws Exception
	 */
	public void add(String url, String param, String data) throws Exception {
		// A blank param is stored as "" so later lookups with a null or blank param match the same
		// row.
		param = (ToolUtil.get().isBlank(param) ? "" : param);
		
		// Entries over these lengths (url 180, param 480, data 30000 characters) are not stored at
		// all, and no error is raised.
		if (url.length() < 180 && param.length() < 480 && data.length() < 30000) {
			// At most one backup row is kept per url, param and member: the old row is deleted
			// before the new one is inserted.
			Map<String, Object> map = getMap(url, param);
			if (map != null) {
				get().delById("backup", map.get("id"));
			}
			// With no logged-in member, rows are stored under member id 0.
			long memberId = (Member.loginer == null ? 0 : Member.loginer.getId());
			
			String sql = "insert into backup (url, param, memberId, data, time) values (?, ?, ?, ?, ?)";
			Object[] array = new Object[]{url, param, memberId, data, DateUtil.get().formatDateTimeStr(new Date())};
			get().manage(sql, array);
		}
	}
	
	/**
	 * 获取某个访问路径（url和param）的本地备份配置项
	 * @param url String
	 * @param param String
	 * @return Map<String, Object>
	 * @throws Exception
	 */
	public Map<String, Object> getMap(String url, String param) throws Exception {
		param = (ToolUtil.get().isBlank(param) ? "" : param);
		// The lookup is scoped to the current member, so one member's backups are not returned for
		// another.
		long memberId = (Member.loginer == null ? 0 : Member.loginer.getId());
		
		String sql = "select id, data, time from backup where url = ? and param = ? and memberId = ?";
		return get().getMap(sql, new Object[]{url, param, memberId},
				new String[]{"id", "data", "time"});
	}
	
	/**
	 * 获取本地备份的Json数据
	 * @param url String
	 * @param param String
	 * @return Json
	 */
	public Json getJson(String url, String param) {
		Json json = null;
		try {
			Map<String, Object> map = getMap(url, param);
			// Stored data is gunzipped before parsing. Any failure, including a missing row,
			// results in null.
			String data = (map != null ? ToolUtil.get().gunzip(map.get("data").toString()) : "");
			if ( ! ToolUtil.get().isBlank(data)) {
				json = EntityUtil.get().turnJson(data);
			}
		} catch (Exception ex) {
			json = null;
		}
		return json;
	}
	
	/**
	 * 添加本地图片缓存
	 * @param url String
	 * @param path String
	 * @throws Exception
	 */
	public void addImg(String url, String path) throws Exception {
		Map<String, Object> map = getImgMap(url);
		// The old row for this url is removed so each url has only one image entry.
		if (map != null) {
			get().manage("delete from image where id = ?", new Object[]{map.get("id")});
		}
		
		String now = DateUtil.get().formatDateTimeStr(new Date());
		String sql = "insert into image (url, path, addTime, editTime) values (?, ?, ?, ?)";
		Object[] array = new Object[]{url, path, now, now};
		get().manage(sql, array);
	}
	
	/**
	 * 获取本地图片缓存MAP
	 * @param url String
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getImgMap(String url) {
		Map<String, Object> map = null;
		try {
			String sql = "select id, path from image where url = ?";
			map = get().getMap(sql, new Object[]{url}, new String[]{"id", "path"});
			
			if (map != null) {
				// Reading an entry refreshes editTime. The cleanup thread orders entries by this
				// column, so recently used images are kept longest.
				sql = "update image set editTime = ? where id = ?";
				String now = DateUtil.get().formatDateTimeStr(new Date());
				get().manage(sql, new Object[]{now, map.get("id")});
			}
		} catch (Exception ex) {
			// Errors are reported as null, the same result as a missing entry.
			map = null;
		}
		return map;
	}
	
	/**
	 * 获取本地图片缓存Bitmap
	 * @param url String
	 * @return Bitmap
	 */
	public Bitmap getBitmap(String url) {
		Map<String, Object> map = getImgMap(url);
		// With no cache entry the path is empty; the result then depends on how ImageUtil handles
		// an empty path.
		String path = (map != null ? map.get("path").toString() : "");
		return ImageUtil.get().getFileBitmap(path);
	}
	
	/**
	 * 清除图片缓存
	 */
	public static class ClearImageThread extends Thread {
		@Override
		public void run() {
			try {
				// cache maximum 40M
				final long maxSize = 40 * 1024 * 1024;
				long size = 0;

				// set the deleting start position
				int start = 0;

				// query the image cache
				String sql = "select * from image order by editTime desc";
				String[] items = new String[]{"id", "url", "path", "editTime"};
				List<Map<String, Object>> list = get().getMaps(sql, null, items);

				for (int i = 0; i < list.size(); i++) {
					File file = new File(list.get(i).get("path").toString());

					// Files missing on disk add nothing to the running total, but they stay in the
					// list.
					if (file.exists()) {
						size += file.length(); // accumulate
						if (size > maxSize) {
							// start is the first entry whose size pushes the total past the limit;
							// that entry and every older one are removed.
							start = i;
							break;
						}
					}
				}

				// A start of 0 means either the total stayed under the limit or the newest entry
				// alone exceeded it. In both cases nothing is deleted.
				if (start <= 0) return;

				// delete over max size file
				for (int i = start; i < list.size(); i++) {
					get().delById("image", list.get(i).get("id"));
					// The database row is removed before the file, so a failed file delete leaves
					// an orphan file rather than a row pointing to nothing.
					FileUtil.get().deleteFolder(list.get(i).get("path").toString());
				}
			} catch (Exception ex) {
				DensityUtil.e(this.getClass().getName());
			}
		}
	}
}
