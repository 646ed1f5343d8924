/*
 * Converts between org.json values, Maps and JavaBeans by reflection over public methods.
 * isPropMethod decides whether a method is a getter or setter, and getProp turns its name into a
 * property key. rotateValue coerces a raw value to a setter's parameter type, and setProp invokes
 * the setter. The reading paths (beanToMap, beanToJson, toJson) call getters, and the filling
 * paths (jsonToBean, mapToBean, createBean) call setters. Dates are written through DateUtil, and
 * turnJson unpacks a success/message/data response envelope into Json.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * javabean
 */
@SuppressLint("DefaultLocale")
public final class EntityUtil {
	
	private EntityUtil() {

	}
	
	private static EntityUtil bean = new EntityUtil();
	
	public static EntityUtil get() {
		return bean;
	}
	
	public static final String PROP_SET = "set"; // set 属性
	public static final String PROP_GET = "get"; // get 属性
	
	/**
	 * 把json字符串转为Map对象
	 */
	public Map<String, Object> jsonToMap(Object json) throws Exception {
		// Input that is not a JSONObject is turned into one from its toString(). The copy is
		// shallow: nested objects and arrays stay as JSONObject and JSONArray values.
		Map<String, Object> ret = new HashMap<String, Object>();
		JSONObject jsonObject;
		if (json instanceof JSONObject) {
			jsonObject = (JSONObject)json;
		}else{
			jsonObject = new JSONObject(json.toString());
		}
		Iterator<String> keys = jsonObject.keys(); // json所有key集合
		while(keys.hasNext()) {
			String key = keys.next();
			ret.put(key, jsonObject.get(key));
		}
		return ret;
	}
	
	/**
	 * 把json字符串转为List<T>对象
	 */
	public <T> List<T> jsonToList(Object json, Class clazz) throws Exception {
		// Each element goes through jsonToBean, so it must be a JSONObject or text that parses as
		// one. clazz needs a public no-argument constructor.
		List<T> ret = new ArrayList<T>();
		JSONArray jsonArray;
		if (json instanceof JSONArray) {
			jsonArray = (JSONArray)json;
		}else{
			jsonArray = new JSONArray(json.toString());
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			ret.add(jsonToBean(jsonArray.get(i), clazz));
		}
		return ret;
	}
	
	/**
	 * Bean对象转为Map对象
	 */
	public Map<String, Object> beanToMap(Object obj) throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		if (obj == null) {
			return ret;
		}
		// getMethods includes inherited public methods; getClass is excluded by isPropMethod, so
		// no "class" key appears. Date values become yyyy-MM-dd HH:mm:ss strings, a null Date
		// becomes "", and other nulls are kept as null entries.
		Method[] methods = obj.getClass().getMethods(); // get所有get方法
		for (int i = 0; i < methods.length; i++) {
			if (isPropMethod(methods[i], PROP_GET)) { // 方法是属性get方法
				Object value = methods[i].invoke(obj); // 执行get方法
				String key = getProp(methods[i]);
				if (methods[i].getReturnType().getName().equals(Date.class.getName())) { // Date格式化
					value = DateUtil.get().formatDateTimeStr((Date) value);
				}
				ret.put(key, value);
			}
		}
		return ret;
	}
	
	/**
	 * Map对象转为Bean对象
	 */
	public <T> T mapToBean(Map<String, Object> map, Class clazz) throws Exception {
		// All public methods are walked. A non-accessor gets the key "", which normally finds
		// nothing. setProp ignores non-setters and null values, so properties missing from the map
		// keep their defaults.
		Object obj = clazz.newInstance();
		Method[] methods = clazz.getMethods(); // get所有set方法
		for (int i = 0; i < methods.length; i++) {
			Object value = null;
			try {
				value = map.get(getProp(methods[i])); // map通过key索引到value
			} catch (Exception e) {
			}
			setProp(methods[i], obj, value);
		}
		return (T) obj;
	}
	
	/**
	 * 判断是否属性方法，得到属性
	 * @param method
	 * @return 如果不是属性方法则返回空
	 */
	public String getProp(Method method) {
		// The three-letter prefix is dropped and the next letter lowercased: setUserName gives
		// userName and getURL gives uRL. Any method that is not an accessor gives "".
		String prop = "";
		if (isPropMethod(method, PROP_SET) || isPropMethod(method, PROP_GET)) { // 是属性方法
			String mn = method.getName();
			prop = new StringBuilder(mn.substring(3, 4).toLowerCase()).append(mn.substring(4, mn.length())).toString(); // 获得属性名称
		}
		return prop;
	}
	
	/**
	 * 判断是否属性方法
	 * @param method
	 * @param t set、get
	 * @return 如果不是属性方法则返回false
	 */
	public boolean isPropMethod(Method method, String t) {
		// A setter needs a name longer than 3 that starts with "set" and exactly one parameter;
		// its return type is not checked. A getter needs a name longer than 3 that starts with
		// "get", no parameters, and must not be getClass. Since getReturnType gives void.class for
		// void methods, a void getX() also counts as a getter. Names starting with "is" never
		// match, and any t other than "set" or "get" yields false.
		boolean ret = true;
		String methodName = method.getName(); // 方法名称
		Class[] paramTypes = method.getParameterTypes(); // 参数类型
		if (PROP_SET.equals(t)) {
			if (methodName.length() <= 3 || !methodName.substring(0, 3).equals(t) || paramTypes == null || paramTypes.length != 1) { // 方法不是属性set方法
				ret = false;
			}
		}else if (PROP_GET.equals(t)) {
			if (methodName.length() <= 3 || !methodName.substring(0, 3).equals(t) || method.getReturnType() == null || (paramTypes != null && paramTypes.length != 0) || "getClass".equals(methodName)) { // 方法不是属性get方法
				ret = false;
			}
		}else{
			ret = false;
		}
		return ret;
	}
	

	/**
	 * 根据参数类型转换value
	 * @param clazz
	 * @param value
	 * @return
	 */
	public <T> T rotateValue(Class clazz, Object value) {
		// Types are matched by class name, so the primitive names like "int" and their wrappers
		// share a branch. A value that fails to parse falls back to zero or false: "12.5" or
		// "3000000000" for int gives 0. A null value gives "" for String, since toString throws
		// inside the try. A Date of exactly class java.util.Date passes through unchanged. Strings
		// of up to 10 characters are parsed as yyyy-MM-dd and longer ones as yyyy-MM-dd HH:mm:ss,
		// and a failed parse leaves null. Any type not listed gives null.
		String typeName = clazz.getName();
		Object val = null; // 最终转换数值
		if (String.class.getName().equals(typeName)) {
			val = "";
			try {
				val = value.toString(); // String
			} catch (Exception e) {
			}
		} else if (typeName.equals("short") || Short.class.getName().equals(typeName)) {
			try {
				val = Short.parseShort(value.toString()); // short
			} catch (Exception e) {
				val = (short) 0;
			}
		} else if (typeName.equals("int") || Integer.class.getName().equals(typeName)) {
			try {
				val = Integer.parseInt(value.toString()); // int
			} catch (Exception e) {
				val = 0;
			}
		} else if (typeName.equals("long") || Long.class.getName().equals(typeName)) {
			try {
				val = Long.parseLong(value.toString()); // long
			} catch (Exception e) {
				val = 0l;
			}
		} else if (typeName.equals("boolean") || Boolean.class.getName().equals(typeName)) {
			try {
				val = Boolean.parseBoolean(value.toString()); // boolean
			} catch (Exception e) {
				val = false;
			}
		} else if (typeName.equals("float") || Float.class.getName().equals(typeName)) {
			try {
				val = Float.parseFloat(value.toString()); // float
			} catch (Exception e) {
				val = 0.0f;
			}
		} else if (typeName.equals("double") || Double.class.getName().equals(typeName)) {
			try {
				val = Double.parseDouble(value.toString()); // double
			} catch (Exception e) {
				val = 0.0;
			}
		} else if (BigDecimal.class.getName().equals(typeName)) {
			try {
				val = new BigDecimal(value.toString()); // BigDecimal
			} catch (Exception e) {
				val = new BigDecimal(0);
			}
		} else if (Date.class.getName().equals(typeName)) {
			try {
				if (value != null && value.getClass().getName().equals(Date.class.getName())) { // Date
					val = value;
				}else if (value != null) { // 时间
					if (value.toString().length() <= 10) {
						val = DateUtil.get().formatDate().parse(value.toString());
					}else{
						val = DateUtil.get().formatDateTime().parse(value.toString());
					}
				}
			} catch (Exception e) {
			}
		}
		return (T) val;
	}
	
	/**
	 * 给属性set方法赋值
	 * @param method 方法
	 * @param object obj
	 * @param value 值
	 * @return
	 */
	public Object setProp(Method method, Object object, Object value) throws Exception {
	
		// Non-setters and null values are skipped silently, while exceptions from the invoked
		// setter propagate. The same object is returned, so calls can be chained.
		if (method != null && object != null && value != null && isPropMethod(method, PROP_SET)) { // 方法是合理的属性set方法
			
			Object val = rotateValue(method.getParameterTypes()[0], value);
			
			method.invoke(object, val); // 执行方法
		}

		return object;
	}
	
	
	/**
	 * 把json字符串转为Bean
	 * @param json 数据，可以是JSONObject对象或json字符串
	 * @param clazz
	 * @return
	 */
	public <T> T jsonToBean(Object json, Class clazz) throws Exception {
		
		JSONObject jsonObject; // json对象
		if (json instanceof JSONObject) {
			jsonObject = (JSONObject)json;
		}else{
			jsonObject = new JSONObject(json.toString());
		}
		
		// Requires a public no-argument constructor; instantiation errors propagate to the caller.
		Object object = clazz.newInstance(); // 实例化
		
		Method[] methods = clazz.getMethods(); // get所有set方法
		for (int i = 0; i < methods.length; i++) {
			Object value = null;
			try {
				// A missing key or a JSON null gives null.
				value = jsonObject.isNull(getProp(methods[i])) ? null : jsonObject.get(getProp(methods[i])); // json通过key索引到value
			} catch (Exception e) {
			}
			setProp(methods[i], object, value);
		}
		return (T) object;
	}
	
	/**
	 * 把Bean对象转为json字符串
	 */
	public String toJson(Object bean) throws Exception {
		// Types are dispatched in order and each element is serialized recursively. A list of 1
		// and "a" gives [1,"a"], and an empty collection keeps "[" of length 1, so nothing is
		// trimmed and the result is "[]". Strings are quoted and escaped by JSONObject.quote.
		String ret = "";
		if (bean == null) {
			ret = "{}";
		}else if (bean instanceof Map) {
			ret = mapToJson(bean);
		}else if (bean instanceof Collection) {
			ret = "[";
			for (Iterator iter = ((Collection) bean).iterator(); iter.hasNext();) { // 正遍历集合
				ret += toJson(iter.next())+",";
			}
			if (ret.length() > 1) {
				ret = ret.substring(0, ret.length()-1);
			}
			ret += "]";
		}else if (bean instanceof JSONObject || bean instanceof JSONArray) {
			ret = bean.toString();
		}else if (bean instanceof String) {
			ret = JSONObject.quote((String) bean);
		}else if (bean instanceof Number || bean instanceof Boolean) {
			ret = bean.toString();
		}else{
			ret = beanToJson(bean);
		}
		return ret;
	}
	
	/**
	 * Map对象转为json字符串
	 */
	public String mapToJson(Object bean) throws Exception {
		// Entries with a null key or null value are dropped, and keys are written through
		// toString().
		JSONObject json = new JSONObject();
		Map map = (Map) bean;
		for (Object key : map.keySet()) { // 循环键对象
			Object value = map.get(key);
			if (key != null && value != null) {
				json.put(key.toString(), value);
			}
		}
		return json.toString();
	}
	
	/**
	 * Bean对象转为json字符串
	 */
	public String beanToJson(Object bean) throws Exception {
		// Getter results are put as returned, with no Date formatting unlike beanToMap. Null
		// values are left out rather than written as null.
		JSONObject json = new JSONObject();
		if (bean == null) {
			return json.toString();
		}
		Method[] methods = bean.getClass().getMethods(); // get所有get方法
		for (int i = 0; i < methods.length; i++) {
			if (isPropMethod(methods[i], PROP_GET)) { // 方法是属性get方法
				Object value = methods[i].invoke(bean); // 执行get方法
				if (value != null) {
					json.put(getProp(methods[i]), value);
				}
			}
		}
		return json.toString();
	}
	
	
	/**
	 * Bean对象转为json字符串
	 * @param params 指定需要put的参数
	 */
	public String beanToJson(Object bean, String []params) throws Exception {
		JSONObject json = new JSONObject();
		if (bean == null) {
			return json.toString();
		}
		Method[] methods = bean.getClass().getMethods(); // get所有get方法
		for (int i = 0; i < methods.length; i++) {
			if (isPropMethod(methods[i], PROP_GET)) { // 方法是属性get方法
				String prop = getProp(methods[i]);
				// Only properties named in params are read; the others are neither invoked nor
				// written.
				if (ToolUtil.get().getArrIndex(params, prop) >= 0) {
					Object value = methods[i].invoke(bean); // 执行get方法
					if (value != null) {
						json.put(prop, value);
					}
				}
			}
		}
		return json.toString();
	}
	
	/**
	 * List对象转为json字符串
	 * @param params 指定需要put的参数
	 */
	public String listToJson(Collection bean, String []params) throws Exception {
		// A null or empty collection gives "[]". Otherwise each element is serialized with the
		// same params filter and the trailing comma is cut.
		if (bean == null || bean.size() == 0) {
			return "[]";
		}
		String ret = "[";
		for (Iterator iter = bean.iterator(); iter.hasNext();) { // 正遍历集合
			ret += beanToJson(iter.next(), params)+",";
		}
		if (ret.length() > 1) {
			ret = ret.substring(0, ret.length()-1);
		}
		return ret + "]";
	}
	
	/**
	 * 对象属性值绑定到view
	 * @param bean 
	 * @param params 要绑定的属性名称数组
	 * @param view 要绑定的视图数组
	 */
	public void bindValToView(Object bean, String []params, TextView []view) throws Exception {
		// params[k] pairs with view[k] by index, so view must be at least as long as the highest
		// matched index. A Date shows only yyyy-MM-dd and null shows "". Null view entries are
		// skipped.
		Method[] methods = bean.getClass().getMethods(); // 所有方法
		for (int i = 0; i < methods.length; i++) {
			if (isPropMethod(methods[i], PROP_GET)) { // 方法是属性get方法
				String propName = getProp(methods[i]);
				int k = ToolUtil.get().getArrIndex(params, propName);
				if (k >= 0 && view[k] != null) {
					Object value = methods[i].invoke(bean);
					if (value == null) value = "";
					String text = "";
					if (value instanceof Date) {
						text = DateUtil.get().formatDateStr((Date)value);
					}else{
						text = value.toString();
					}
					view[k].setText(text);
				}
			}
		}
	}
	
	/** 获得Bean显示的文本 */
	public String getPropText(Object bean, String []props, String []remarks) throws Exception {
		// props and remarks are parallel arrays, and each line is remark, a full-width colon, then
		// the value, with newlines between lines but none after the last. A Date shows only
		// yyyy-MM-dd.
		String text = "";
		for (int i = 0; i < props.length; i++) {
			Object t = null;
			Method method = getPropMethod(bean, props[i], PROP_GET);
			if (method != null) {
				t = method.invoke(bean);
			}
			if (t == null) {
				t = "";
			}
			if (t instanceof Date) {
				t = DateUtil.get().formatDateStr((Date) t);
			}else{
				t = t.toString();
			}
			text += remarks[i] + "："+t+ (i == props.length-1 ? "" : "\n");
		}
		return text;
	}
	
	/**
	 * 创建Bean
	 * @param clazz
	 * @param propName 属性名字
	 * @param propVal 属性值
	 * @return
	 * @throws Exception
	 */
	public <T> T createBean(Class clazz, String []propName, Object []propVal) throws Exception {
		// Null arrays count as empty, and a null class or arrays of different lengths return null.
		// Each setter whose property appears in propName receives propVal at the same index
		// through setProp, so null values are skipped and others coerced by rotateValue.
		Object bean = null;
		if (propName == null) propName = new String[]{};
		if (propVal == null) propVal = new Object[]{};
		if (clazz == null || propName.length != propVal.length) {
			return (T) bean;
		}
		bean = clazz.newInstance();
		Method [] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (isPropMethod(methods[i], PROP_SET)) {
				String propN = getProp(methods[i]); //实例属性
				int index = ToolUtil.get().getArrIndex(propName, propN);
				if (index >= 0) { //存在要赋值的属性
					setProp(methods[i], bean, propVal[index]);
				}
			}
		}
		return (T) bean;
	}
	
	/**
	 * 根据属性获得方法名称
	 * @param prop 属性
	 * @param type 类型，get、set
	 * @return 方法名称
	 */
	public String getMethodName(String prop, String type) {
		// userName with "get" gives getUserName; an empty prop throws
		// StringIndexOutOfBoundsException.
		return new StringBuilder(type).append(prop.substring(0, 1).toUpperCase()).append(prop.substring(1, prop.length())).toString();
	}
	
	/**
	 * 根据属性获得方法
	 * @param o 实例
	 * @param prop 属性
	 * @param type 类型，get、set
	 * @return Method方法
	 */
	public Method getPropMethod(Object o, String prop, String type) throws Exception {
		// For "get", Class.getMethod throws NoSuchMethodException when the no-argument getter is
		// absent instead of returning null. For any other type, the first public single-parameter
		// method with the setter name is taken. getMethods has no fixed order, so with overloaded
		// setters the choice is not guaranteed, and none found gives null.
		Method method = null;
		if (PROP_GET.equals(type)) {
			method = o.getClass().getMethod(getMethodName(prop, type));
		}else{
			Method [] methods = o.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(getMethodName(prop, type))) { // 该方法
					Class [] parms = methods[i].getParameterTypes();
					if (parms != null && parms.length == 1) { // 合法的set方法，一个参数
						method = methods[i];
						break;
					}	
				}
			}
		}
		return method;
	}
	
	

	/**
	 * 把实例的所有属性set到提交的字段中
	 */
	public Object[] getDataParam(Object o, String []params) throws Exception {
		// Returns one string per name in params, in the same order. Dates use yyyy-MM-dd HH:mm:ss,
		// and null or blank values become "".
		Object []obj = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			String t = "";
			Object p = null;
			Method method = getPropMethod(o, params[i], PROP_GET);
			if (method != null) {
				p = method.invoke(o);
			}
			if (p == null) {
				p = "";
			}
			if (p instanceof Date) {
				t = DateUtil.get().formatDateTimeStr((Date)p);
			}else{
				t = p.toString();
			}
			if (ToolUtil.get().isBlank(t)) {
				t = "";
			}
			obj[i] = t;
		}
		return obj;
	}
	
	/**
	 * 解析类型Json
	 * 
	 * @param json success字段，message字段，data字段
	 */
	public Json turnJson(String json) throws Exception {
		// Blank input returns null. Missing success or message keys throw JSONException. When data
		// is absent or not an object, the cast or lookup failure is swallowed and vo's data is
		// left as constructed. Otherwise data is copied key by key, with nested values kept as
		// JSONObject or JSONArray.
		Json vo = null;
		if (!ToolUtil.get().isBlank(json)) {
			JSONObject res = new JSONObject(json);
			vo = new Json(res.getBoolean("success"), res.getString("message"));
			JSONObject map = null;
			try {
				map = (JSONObject)res.get("data"); // 获得data对象
			} catch (Exception e) {}
			if (map != null) {
				Iterator<String> keys = map.keys(); // json所有key集合
				while(keys.hasNext()) {
					String key = keys.next();
					Object obj = map.get(key);
					vo.getData().put(key, obj);
				}
			}
		}
		return vo;
	}
	
}
