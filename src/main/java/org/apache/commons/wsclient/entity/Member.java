/*
 * Java-serializable bean for a logged-in member, with a static loginer slot for the current one.
 * Most identity and school fields use boxed types, so an absent value is null. cityId is a
 * primitive long and reads 0 when never set.
 */
package org.apache.commons.wsclient.entity;

import java.io.Serializable;

/**
 * 登录会员, 由EntityUtil.jsonToBean按服务器json的键填充(setter名即键名)
 */
public class Member implements Serializable {

	/**
	 * Declared explicitly, so Java serialization does not compute the id from the class's members.
	 */
	private static final long serialVersionUID = 1L;

	/** 当前登录者, 未登录为null **/
	public static Member loginer;

	/**
	 * Boxed, so a member whose id was never set has null, not 0.
	 */
	private Long id;
	private String appKey;
	private String mobilePhone;
	private String nickname;
	private String realname;
	private String avatar;
	/** 男、女 **/
	private String gender;
	/** 城市(region表id) **/
	private long cityId;
	private Long schoolId;
	private String schoolName;
	/** 入学年份, 0 = 未设置 **/
	private Integer inYear;
	/** 专业, 0 = 未设置 **/
	private Long expertId;
	/** 班级 **/
	private String squad;
	/** 特长 **/
	private String special;
	/** 简介 **/
	private String summary;

	/**
	 * Leaves every field null or 0, ready to be filled through the setters.
	 */
	public Member() {
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getRealname() {
		return realname;
	}
	public void setRealname(String realname) {
		this.realname = realname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	/**
	 * Primitive, so this returns 0 for a member whose city was never set, unlike the boxed
	 * getters.
	 */
	public long getCityId() {
		return cityId;
	}
	public void setCityId(long cityId) {
		this.cityId = cityId;
	}
	public Long getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(Long schoolId) {
		this.schoolId = schoolId;
	}
	public String getSchoolName() {
		return schoolName;
	}
	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
	/**
	 * Can return null as well as the 0 named in the field comment; callers that unbox to int must
	 * handle null.
	 */
	public Integer getInYear() {
		return inYear;
	}
	public void setInYear(Integer inYear) {
		this.inYear = inYear;
	}
	public Long getExpertId() {
		return expertId;
	}
	public void setExpertId(Long expertId) {
		this.expertId = expertId;
	}
	public String getSquad() {
		return squad;
	}
	public void setSquad(String squad) {
		this.squad = squad;
	}
	public String getSpecial() {
		return special;
	}
	public void setSpecial(String special) {
		this.special = special;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
}
