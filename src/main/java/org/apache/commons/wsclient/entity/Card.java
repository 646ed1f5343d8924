/*
 * Plain holder for one contact card: string fields with getters and setters, plus a decoded photo
 * bitmap. VCARD_PROP lists the field names in vCard property order.
 */
package org.apache.commons.wsclient.entity;

import android.graphics.Bitmap;

/**
 * 名片(联系人)信息
 */
public class Card {

	/** 名片属性, 与VCARD字段顺序一致: N, TITLE, ORG, TEL;CELL, TEL, FAX, EMAIL, ADR, URL **/
	public static String[] VCARD_PROP = {"name", "position", "company", "mobile", "phone", "fax", "email", "address", "url"};

	private String contactId;
	private String name;
	/** 职位 **/
	private String position;
	/**
	 * From company on, the fields follow the order of the names in VCARD_PROP.
	 */
	private String company;
	private String mobile;
	private String phone;
	private String fax;
	private String email;
	private String address;
	private String url;
	/** 头像地址 **/
	private String photo;
	private String label;
	/** 邮编 **/
	private String post;
	/**
	 * The decoded image, kept beside photo, which holds only the image address.
	 */
	private Bitmap bitmap;

	/**
	 * Leaves every field null; values come in one by one through the setters.
	 */
	public Card() {
	}

	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	/**
	 * label and post have getters but no setters, so a Card filled through this class's
	 * constructor and setters reports null for both.
	 */
	public String getLabel() {
		return label;
	}
	public String getPost() {
		return post;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
