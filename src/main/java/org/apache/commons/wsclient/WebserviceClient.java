/*
 * Builds a form-encoded POST body for a named remote service method and converts the text reply
 * into the requested Java type. The target, method, arguments and return types come from the
 * constructor or setters. execute() checks them, serializes each argument, sends the request
 * through WebUtil and maps the reply.
 */
package org.apache.commons.wsclient;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.WebUtil;

public final class WebserviceClient {
	private String wsUrl;
	private String wsName;
	private String wsMethod;
	private Object[] args;
	/**
	 * Decides how the reply is parsed; when null, the reply is ignored and execute returns null.
	 */
	private Class returnType;
	/**
	 * Element class, used only when returnType is List.
	 */
	private Class generic;
	/**
	 * When blank, arguments are still URL-encoded as UTF-8, but the value itself is passed
	 * unchanged to WebUtil.
	 */
	private String encoding="UTF-8";
	
	public WebserviceClient(){
		
	}
	
	/**
	 * 初始化
	 */
	public WebserviceClient(String wsUrl,String wsName,String wsMethod,Object[] args,Class returnType,Class generic){
		this.wsUrl=wsUrl;
		this.wsName=wsName;
		this.wsMethod=wsMethod;
		this.args=args;
		this.returnType=returnType;
		this.generic=generic;
	}
	
	public void setWsUrl(String wsUrl){
		this.wsUrl=wsUrl;
	}
	
	public void setWsName(String wsName){
		this.wsName=wsName;
	}
	
	public void setWsMethod(String wsMethod){
		this.wsMethod=wsMethod;
	}
	
	public void setArgs(Object[] args){
		this.args=args;
	}
	
	public void setReturnType(Class returnType){
		this.returnType=returnType;
	}
	
	public void setGeneric(Class generic){
		this.generic=generic;
	}
	
	public void setEncoding(String encoding){
		this.encoding=encoding;
	}
	
	/**
	 * 请求服务
	 */
	public <T> T execute() throws Exception {
		// All three identifiers must be non-null and non-empty; args, returnType and generic may
		// be null.
		if(wsUrl==null||"".equals(wsUrl)||wsName==null||"".equals(wsName)||wsMethod==null||"".equals(wsMethod)){
			throw new Exception(
					"WebserviceUse参数设置不全，调用失败");
		}
		//生成随机值
		String wsRandom = ToolUtil.get().getRandom(10);
		//生成校验码:随请求参数发送，到达服务端重新生成对比
		String wsRandomMd5 = ToolUtil.get().md5(wsRandom);
		// Argument values are URL-encoded, so one holding '&' or '=' stays one field.
		String data = "wsRandom=" + wsRandom + "&wsRandomMd5=" + wsRandomMd5
				+ "&wsName=" + wsName + "&wsMethod=" + wsMethod;
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null) {
					// Dispatch uses the runtime class name: Date is formatted by DateUtil,
					// java.lang types and BigDecimal use toString, and anything else becomes JSON.
					String argsName = args[i].getClass().getName();
					String argsValue;
					if (Date.class.getName().equals(argsName)) {
						argsValue = DateUtil.get().formatDateTimeStr(
								(Date) args[i]);
					} else if (argsName.indexOf("java.lang.") != -1
							|| BigDecimal.class.getName().equals(argsName)) {
						argsValue = args[i].toString();
					} else {
						argsValue = EntityUtil.get().toJson(args[i]);
					}
					// Fields are numbered by argument position, e.g. args {5, null} yields
					// &arg0=5&arg1=NULL_EMPTY.
					data += "&arg" + i + "=" + URLEncoder.encode(argsValue, ToolUtil.get().isBlank(encoding) ? "UTF-8" : encoding);
				} else {
					// A null argument is sent as a literal marker instead of being dropped, so
					// later arguments keep their numbers.
					data += "&arg" + i + "=NULL_EMPTY";
				}
			}
		}
		String rtn = new WebUtil(wsUrl, 0 , "POST",encoding).request(
				data, null, false);
		Object object = null;
		// A blank reply or a missing returnType leaves the result null.
		if (!ToolUtil.get().isBlank(rtn) && returnType != null) {
			// A List without generic skips this branch and falls through to jsonToBean.
			if (List.class.getName().equals(returnType.getName())
					&& generic != null) {
				object = EntityUtil.get().jsonToList(rtn, generic);
			} else if (returnType.getName().indexOf("java.lang.") != -1
					|| BigDecimal.class.getName().equals(returnType.getName())
					|| Date.class.getName().equals(returnType.getName())) {
				// Text replies for java.lang types, BigDecimal and Date are converted directly by
				// rotateValue rather than parsed as JSON.
				object = EntityUtil.get().rotateValue(returnType, rtn);
			} else {
				object = EntityUtil.get().jsonToBean(rtn, returnType);
			}
		}
		// Unchecked cast: if the caller's inferred T differs from returnType, a ClassCastException
		// surfaces at the call site.
		return (T)object;
	}
}
