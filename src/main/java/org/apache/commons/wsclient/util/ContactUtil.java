/*
 * Moves contacts between the Android contacts provider and Card objects. read walks every
 * aggregate contact sorted by sort_key_alt and, for each one, runs separate queries for phones,
 * emails, organisation and website rows, postal addresses and the photo, closing each child cursor
 * before opening the next. write inserts an empty raw contact to get an id and then one data row
 * per field, while update deletes the contact and then writes it again. The cursor field is
 * non-null only while read's main query is open, which is what isRead reports; getNameByNum uses
 * its own local cursor and leaves that field alone.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.chars.Constant;
import org.apache.commons.wsclient.entity.Card;
import org.apache.commons.wsclient.listener.ContactChangedListener;
import org.apache.commons.wsclient.view.Validate;

/**
 * android手机中联系人存储操作类
 */
@SuppressLint("HandlerLeak")
public final class ContactUtil {

	/**
	 * Single shared instance, so the cursor and listener fields below are shared by every caller
	 * of get.
	 */
	private static ContactUtil bean = new ContactUtil();

	private ContactUtil(){}

	public static ContactUtil get(){
		return bean;
	}

	private Cursor cursor;

	private ToolUtil tool = ToolUtil.get();

	/** 获取当前是否处于读取状态中 */
	public boolean isRead(){
		return cursor != null;
	}

	/**
	 * 读取手机中的所有联系人, 在异步任务中调用这个
	 * @param validate 实现该接口用于执行界面相关操作
	 * @return List<Card> 返回联系人列表
	 */
	public List<Card> read(Validate validate){
		// The Validate argument supplies the ContentResolver and the number checks that sort each
		// phone number into mobile, phone or fax.
		List<Card> list = new ArrayList<Card>();

		Card card;
		ContentResolver resolver = validate.getContentResolver();

		//遍历联系人主表
		String[] contactColumns = null;
		String contactWhere = null;
		String[] contactWhereParams = null;
		// Null columns, selection and arguments fetch every column of every contact, ordered by
		// the provider's alternative sort key.
		String contactSortOrder = "sort_key_alt asc";
		cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, contactColumns,
				contactWhere, contactWhereParams, contactSortOrder);

		int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		int contactNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		while(cursor.moveToNext()){
			//实体类赋值
			card = new Card();
			card.setContactId(cursor.getString(contactIdIndex));
			card.setName(cursor.getString(contactNameIndex));

			//遍历联系人电话副表
			String[] phoneColumns = null;
			String phoneWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + card.getContactId();
			String[] phoneWhereParams = null;
			String phoneSortOrder = null;
			Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					phoneColumns, phoneWhere, phoneWhereParams, phoneSortOrder);
			if (phoneCursor != null && phoneCursor.getCount() > 0){
				int phoneIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				while(phoneCursor.moveToNext()){
					// Spaces are stripped before validation. Each number that passes isMobile
					// replaces the previous mobile; the first other number becomes phone, and each
					// later one overwrites fax. With three numbers where only the first passes
					// isMobile, the second becomes phone and the third becomes fax.
					String phone = phoneCursor.getString(phoneIndex).replace(" ", "");
					if (!tool.isBlank(phone)) {
						if (validate.isMobile(phone, true, false, null)) {
							card.setMobile(phone);
						} else if (tool.isBlank(card.getPhone())){
							card.setPhone(phone);
						} else {
							card.setFax(phone);
						}
					}
					
				}
			}
			if (phoneCursor != null) phoneCursor.close();

			//遍历联系人EMAIL副表
			String[] emailColumns = null;
			String emailWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + card.getContactId();
			String[] emailWhereParams = null;
			String emailSortOrder = null;
			Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					emailColumns, emailWhere, emailWhereParams, emailSortOrder);
			if (emailCursor != null && emailCursor.getCount() > 0){
				int emailIndex = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				while(emailCursor.moveToNext()){
					// Rows are read until one is non-blank; if every row is blank, email keeps the
					// value of the last row.
					card.setEmail(emailCursor.getString(emailIndex));
					if (!tool.isBlank(card.getEmail())) break;
				}
			}
			if (emailCursor != null) emailCursor.close();

			//遍历联系人数据表(职位、公司、网址)
			String[] noteColumns = null;
			String[] noteWhereParams = { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
			String noteSortOrder = null;
			String noteWhere = ContactsContract.Data.CONTACT_ID + "=" + card.getContactId() + " and " + ContactsContract.Data.MIMETYPE + " in (?, ?)";
			Cursor noteCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					noteColumns, noteWhere, noteWhereParams, noteSortOrder);
			if (noteCursor != null && noteCursor.getCount() > 0){
				int orgIndex = noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
				int posiIndex = noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
				// Only organisation and website rows are read; each field keeps its first acceptable
				// value.
				int urlIndex = noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
				// Organization.COMPANY and Website.URL both name the DATA1 column, which is also
				// the column urlIndex resolves to, while TITLE is DATA4; the checks below decide
				// which value each field keeps.
				while(noteCursor.moveToNext()){
					String posi = noteCursor.getString(posiIndex);
					// A field is set only while it is still blank, so the first row whose value
					// passes isNotPhone wins and later rows cannot replace it.
					if (tool.isBlank(card.getPosition()) && isNotPhone(posi, validate)) {
						card.setPosition(posi);
					}

					String org = noteCursor.getString(orgIndex);
					if (tool.isBlank(card.getCompany()) && isNotPhone(org, validate)) {
						card.setCompany(org);
					}
					
					String url = noteCursor.getString(urlIndex);
					// Only strings that WebUtil.isUrl accepts are stored as the url.
					if (tool.isBlank(card.getUrl()) && WebUtil.get().isUrl(url)) {
						card.setUrl(url);
					}
				}
			}
			if (noteCursor != null) noteCursor.close();
			
			// 地址信息
			String[] addColumns = null;
			String[] addWhereParams = null;
			String addSortOrder = null;
			String addWhere = ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + card.getContactId();
			Cursor addCursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
					addColumns, addWhere, addWhereParams, addSortOrder);
			if (addCursor != null && addCursor.getCount() > 0){
				int addIndex = addCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
				while(addCursor.moveToNext()){
					// Same pattern as email: reading stops at the first non-blank formatted
					// address, and otherwise the address keeps the last row's value.
					card.setAddress(addCursor.getString(addIndex));
					if (!tool.isBlank(card.getAddress())) break;
				}
			}
			if (addCursor != null) addCursor.close();

			//遍历联系人的头像表photo
			String[] photoColumns = { ContactsContract.Contacts.PHOTO_ID };
			String[] photoWhereParams = null;
			String photoSortOrder = null;
			// PHOTO_ID on the contact row points to a Data row. When it is null, the inner
			// selection becomes _id = null, which SQL never matches, so no photo is loaded.
			String photoWhere = ContactsContract.Contacts._ID + " = " + card.getContactId();
			Cursor photoCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
					photoColumns, photoWhere, photoWhereParams, photoSortOrder);
			if (photoCursor != null && photoCursor.getCount() > 0){
				photoCursor.moveToFirst();

				String[] photoColumns0 = { ContactsContract.CommonDataKinds.Photo.PHOTO };
				String[] photoWhereParams0 = null;
				String photoSortOrder0 = null;
				String photoWhere0 = ContactsContract.Data._ID + " = " + photoCursor.getString(0);
				Cursor photoCursor0 = resolver.query(ContactsContract.Data.CONTENT_URI,
						photoColumns0, photoWhere0, photoWhereParams0, photoSortOrder0);
				if (photoCursor0 != null && photoCursor0.getCount() > 0){
					photoCursor0.moveToFirst();
					byte[] binaryData = photoCursor0.getBlob(0);
					try{
						// The photo is scaled to Constant.PHOTO_SIZE in both dimensions; a failed
						// decode or resize is swallowed, which leaves the card without a bitmap.
						Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
						//缩放图片
						bitmap = ImageUtil.get().reduce(bitmap, Constant.PHOTO_SIZE,
								Constant.PHOTO_SIZE, false);
						card.setBitmap(bitmap);
					} catch (Exception e) {}
				}
				if (photoCursor0 != null) photoCursor0.close();
			}
			if (photoCursor != null) photoCursor.close();

			list.add(card);
		}
		// Setting the field back to null after closing is what makes isRead return false once the
		// read is done.
		cursor.close();
		cursor = null;

		return list;
	}
	
	private boolean isNotPhone(String text, Validate validate){
		// Because && binds tighter than ||, the text passes when it is non-blank and either at
		// most three characters long, or free of a +86 prefix and rejected by all three
		// validators. The length test also keeps substring(0, 3) from throwing. A title such as
		// CEO returns true without calling the validators, and +8613800000000 returns false.
		return !tool.isBlank(text) 
				&& (text.length() <= 3 || !"+86".equals(text.substring(0, 3))
					&& !validate.mustNo(text, "", false, null)
					&& !validate.isMobile(text, true, false, null)
					&& !validate.isTelephone(text, true, false, "", null));
	}

	/**
	 * 新增单个联系人
	 * @param card 联系人信息实体类
	 * @param context 调用本方法的Activity
	 * @return long 联系人在通迅录中主键
	 */
	public long write(Card card, Context context) throws Exception {
		// Returns 0 without touching the provider when the card is null or has no name.
		long id = 0;
		if (card == null || tool.isBlank(card.getName())){
			return id;
		}

		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();

		// 插入空记录获取id
		Uri emptyUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
		id = ContentUris.parseId(emptyUri);
		// A single ContentValues is reused for every row, so it is cleared before each one to keep
		// one row's columns out of the next.
		values.clear();

		// 插入姓名
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// The whole display name is stored as the given name.
		values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, card.getName());
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		
		// 插入公司、职位
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Organization.LABEL, card.getLabel());
		values.put(ContactsContract.CommonDataKinds.Organization.TITLE, card.getPosition());
		values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, card.getCompany());
		values.put(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入邮箱
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Email.DATA, card.getEmail());
		values.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入移动电话
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, card.getMobile());
		// Mobile, landline and fax are all Phone rows and differ only in TYPE.
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入座机
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, card.getPhone());
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入传真
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, card.getFax());
		values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入地址
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, card.getAddress());
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, card.getPost());
		values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入公司网址
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Website.URL, card.getUrl());
		values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);

		// 插入头像
		if (card.getBitmap() != null){
			values.clear();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The bitmap is compressed in memory as JPEG at quality 100, and the bytes become the
			// PHOTO blob.
			card.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, os.toByteArray());
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		
		return id;
	}

	/**
	 * 更新单个联系人信息
	 * @param card 联系人信息实体类
	 * @param context 调用本方法的Activity
	 * @return long 联系人在通迅录中主键
	 */
	public long update(Card card, Context context) throws Exception {
		long id = 0;
		// Needs a name and the contact id that read produced. The old raw contacts are removed
		// before write runs, so if write throws the contact stays deleted. The returned id is the
		// new raw contact's id, and the card's contactId is not changed.
		if (card != null && !tool.isBlank(card.getName()) && !tool.isBlank(card.getContactId())){
			// 先删除该条信息
			delete(card.getContactId(), context);
			// 再添加这条信息
			id = write(card, context);
		}
		return id;
	}

	/**
	 * 根据联系人ID从系统通讯录中删除联系人
	 * @param contactId 联系人ID
	 * @param context 调用本方法的Activity
	 */
	public void delete(String contactId, Context context) throws Exception {
		if (!tool.isBlank(contactId)){
			// The id is the contact id that read gives; all its raw contacts are deleted.
			String where = ContactsContract.RawContacts.CONTACT_ID +" =?";
			String[] whereargs = {contactId};
			ContentResolver cr = context.getContentResolver();
			cr.delete(ContactsContract.RawContacts.CONTENT_URI, where, whereargs);
		}
	}

	/**
	 * 根据号码从已有的联系人中查找并返回姓名
	 * @param num 用户电话
	 * @return String 联系人姓名
	 */
	public String getNameByNum(String num, Validate validate){
		// For phone rows DATA1 holds the number, so this matches only a stored number that equals
		// num exactly, spaces included.
		Cursor cursor = validate.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, ContactsContract.Data.DATA1 + "=?", new String[]{String.valueOf(num)}, null);
		try {
			// A count of at most 1 plus a successful moveToFirst means exactly one match; no match
			// or several matches return null, and the finally block closes the cursor on every
			// path.
			if (cursor != null && cursor.getCount() <= 1 && cursor.moveToFirst()){
				int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				return cursor.getString(nameIndex);
			}
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Stored on the shared instance, so a listener set by one caller is what every other caller of
	 * get reads back.
	 */
	private ContactChangedListener listener;

	public ContactChangedListener getListener() {
		return listener;
	}

	public void setListener(ContactChangedListener listener) {
		this.listener = listener;
	}

}
