/*
 * Builds QR code bitmaps from text with zxing, optionally leaving a centred hole that ImageUtil
 * fills with a logo, and converts contact cards to and from vCard-style text. Both code paths
 * first run checkContent, then encode the UTF-8 text into a square BitMatrix, map each module to a
 * dark or light ARGB pixel and copy the array into a bitmap. getCardCode writes the VCARD_ markers
 * in a fixed order, and readVcard pulls each field back out through explVcard. scanErrChar decodes
 * the image held in the static codeBitmap with the static hints, so a caller must set both before
 * calling it.
 */
package org.apache.commons.wsclient.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

import org.apache.commons.wsclient.entity.Card;
import org.apache.commons.wsclient.view.Validate;

/**
 * 二维码工具类(本类基于zxing实现)
 */
public final class CodeUtil {

	/**
	 * Eagerly created single instance; the private constructor leaves get as the only way to
	 * obtain it.
	 */
	private static CodeUtil bean = new CodeUtil();

	private CodeUtil(){}

	public static CodeUtil get(){
		return bean;
	}

	private ToolUtil tool = ToolUtil.get();

	/**
	 * 生成二维码
	 * @param content 二维码原始内容
	 * @param imgSize 二维码图片尺寸
	 * @return Bitmap 二维码图片
	 */
	public Bitmap createCode(String content, int imgSize) throws Exception {
		// Null colours make the full overload fall back to black modules on a white background.
		return createCode(content, imgSize, null, null);
	}

	/**
	 * 生成二维码
	 * @param content 二维码原始内容
	 * @param imgSize 二维码图片尺寸
	 * @param colorD 二维码深色
	 * @param colorL 二维码浅色
	 * @return Bitmap 二维码图片
	 */
	public Bitmap createCode(String content, int imgSize, Integer colorD, Integer colorL) throws Exception{
		checkContent(content, imgSize);

		//生成二维码矩阵数据
		Hashtable<EncodeHintType,String> hints = new Hashtable<EncodeHintType,String>();
		// UTF-8 is set so that non-ASCII text, such as Chinese names, is encoded as UTF-8 bytes
		// rather than in the encoder's default character set.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, imgSize, imgSize, hints);

		//根据数据矩阵生成二维码颜色数据  
		int[] codeColors = new int[imgSize * imgSize];  
		// Pixels are stored row by row at index y * imgSize + x, which matches the stride imgSize
		// passed to setPixels; for imgSize 300 the pixel at x 5, y 2 lands at 605.
		for (int y = 0; y < imgSize; y++) {  
			for (int x = 0; x < imgSize; x++) {
				if (matrix.get(x, y)) {
					//深色模块  
					codeColors[y * imgSize + x] = colorD == null ? Color.BLACK : colorD;
				} else {  
					//空白区域   
					codeColors[y * imgSize + x] = colorL == null ? Color.WHITE : colorL;
				}  
			}
		}

		//生成二维码位图
		Bitmap codeImage = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.ARGB_8888);
		codeImage.setPixels(codeColors, 0, imgSize, 0, 0, imgSize, imgSize);
		return codeImage;
	}

	/**
	 * 生成带logo二维码
	 * @param content 二维码原始内容
	 * @param imgSize 二维码图片尺寸
	 * @param logo LOGO图片
	 * @return Bitmap 二维码图片
	 */
	public Bitmap createLogoCode(String content, int imgSize, Bitmap logo) throws Exception {
		return createLogoCode(content, imgSize, logo, null, null);
	}

	/**
	 * 生成带logo二维码
	 * @param content 二维码原始内容
	 * @param imgSize 二维码图片尺寸
	 * @param logo LOGO图片
	 * @param colorD 二维码深色
	 * @param colorL 二维码浅色
	 * @return Bitmap 二维码图片
	 */
	public Bitmap createLogoCode(String content, int imgSize, Bitmap logo, Integer colorD, Integer colorL) throws Exception {
		checkContent(content, imgSize);

		//生成二维码矩阵数据
		Hashtable<EncodeHintType,String> hints = new Hashtable<EncodeHintType,String>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, imgSize, imgSize, hints);

		//根据数据矩阵生成二维码颜色数据
		int[] codeColors = new int[imgSize * imgSize];  
		int logoW = logo.getWidth();
		int logoH = logo.getHeight();
		// The logo is centred: for imgSize 300 and a 60 by 40 logo, logoStartW is 150 - 30 = 120
		// and logoStartH is 150 - 20 = 130.
		int logoStartW = imgSize / 2 - logoW / 2;
		int logoStartH = imgSize / 2 - logoH / 2;
		for (int y = 0; y < imgSize; y++) {  
			for (int x = 0; x < imgSize; x++) {
				// The bounds are strict, so with the numbers above only x 121 to 179 and y 131 to
				// 169 are skipped. Skipped entries keep the array default 0, which is a fully
				// transparent ARGB pixel, while the border row and column still get module
				// colours.
				if (x > logoStartW && x < logoStartW + logoW && y > logoStartH && y < logoStartH + logoH) {
					continue;
				} else if (matrix.get(x, y)) {
					//深色模块  
					codeColors[y * imgSize + x] = colorD == null ? Color.BLACK : colorD;
				} else {
					//空白区域   
					codeColors[y * imgSize + x] = colorL == null ? Color.WHITE : colorL;
				}
			}
		}

		//生成二维码位图
		Bitmap codeImage = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.ARGB_8888);
		codeImage.setPixels(codeColors, 0, imgSize, 0, 0, imgSize, imgSize);

		// The same top-left offset that cut the hole is handed to ImageUtil with both bitmaps, so
		// the logo position matches the hole.
		return ImageUtil.get().createLogo(new Bitmap[]{codeImage, logo}, logoStartW, logoStartH);
	}
	
	/**
	 * 检查二维码生成的内容
	 * @param content 二维码转换前的内容
	 * @param imgSize 二维码图片的尺寸
	 */
	private void checkContent(String content, int imgSize) throws Exception {
		// Content must be non-blank and at most 300 by tool.getStrLen, and the size must be 1 to
		// 1000, which caps the colour array at 1,000,000 ints.
		if (tool.isBlank(content))
			throw new Exception("二维码内容不能为空");
		if (tool.getStrLen(content) > 300)
			throw new Exception("二维码内容太长, 不能超过300个字节长度");
		if (imgSize <= 0)
			throw new Exception("必须设置图片尺寸");
		if (imgSize > 1000)
			throw new Exception("图片尺寸太大, 不能超过1000");
	}

	/** VCARD标志 */
	public static final String VCARD_BEGIN = "BEGIN:VCARD";
	/** VCARD标志 */
	public static final String VCARD_END = "\nEND:VCARD";
	/** VCARD标志 */
	public static final String VCARD_NAME = "\nN:";
	/** VCARD标志 */
	public static final String VCARD_TITLE = "\nTITLE:";
	/** VCARD标志 */
	public static final String VCARD_ORG = "\nORG:";
	/** VCARD标志 */
	public static final String VCARD_ADDRESS = "\nADR;WORK:";
	/** VCARD标志 */
	public static final String VCARD_EMAIL = "\nEMAIL;WORK;INTERNET:";
	/** VCARD标志 */
	public static final String VCARD_URL = "\nURL:";
	/** VCARD标志 */
	public static final String VCARD_MOBILE = "\nTEL;WORK;CELL:";
	/** VCARD标志 */
	public static final String VCARD_TEL = "\nTEL;WORK:";
	/** VCARD标志 */
	public static final String VCARD_FAX = "\nTEL;WORK;FAX:";
	/** VCARD标志 */
	public static final String VCARD_PHOTO = "\nPHOTO:";

	/**
	 * 判断该字符串是否为VCARD
	 * @param str VCARD格式的字符串
	 * @return boolean true, VCARD; false, 非VCARD.
	 */
	public boolean isVcard(String str){
		// A card from getCardCode contains VCARD twice, in VCARD_BEGIN and in VCARD_END, and
		// always has an N: line, which is what the last two checks look for.
		return !tool.isBlank(str) && tool.getStrLen(str) >= 20
				&& tool.getStrCharNum(str, "VCARD") >= 2 && str.indexOf(VCARD_NAME) != -1;
	}

	/**
	 * 读取VCARD内容
	 * @param vcard VCARD字符串
	 * @return Card 名片信息
	 */
	public Card readVcard(String vcard) throws Exception {
		// The property names are Card.VCARD_PROP plus photo, and the value array follows that list
		// position by position, so adding a field means extending both lists in the same order.
		return EntityUtil.get().createBean(Card.class,
				tool.turnArr(tool.mergeArr(Card.VCARD_PROP, new String[]{"photo"})),
				new Object[]{explVcard(vcard, VCARD_NAME),
				explVcard(vcard, VCARD_TITLE), explVcard(vcard, VCARD_ORG),
				explVcard(vcard, VCARD_MOBILE), explVcard(vcard, VCARD_TEL),
				explVcard(vcard, VCARD_FAX), explVcard(vcard, VCARD_EMAIL),
				explVcard(vcard, VCARD_ADDRESS), explVcard(vcard, VCARD_URL),
				explVcard(vcard, VCARD_PHOTO)});

	}

	/**
	 * Shared mutable input for scanErrChar; the caller fills both, and they are reset to null only
	 * when no charset gives a clean result.
	 */
	public static BinaryBitmap codeBitmap = null;
	public static Hashtable<DecodeHintType, Object> hints = null;

	/**
	 * 若二维码或条形码出现不可识别的字符则进行异常处理
	 * @param validate 输出异常字符提示的接口
	 */
	public String scanErrChar(Validate validate) throws Exception {
		//若二维码或条形码出现不可识别的字符则进行异常处理
		String[] charset = new String[]{ "GBK", "GB2312" };
		// GBK is tried before GB2312. Each pass uses a fresh reader but overwrites CHARACTER_SET
		// in the shared hints table, so after a success the charset that worked stays in hints.
		for (int i = 0; i < charset.length; i++){
			MultiFormatReader reader = new MultiFormatReader();
			hints.put(DecodeHintType.CHARACTER_SET, charset[i]);
			reader.setHints(hints);
			// When zxing finds no code, decodeWithState throws, and that exception leaves this
			// method instead of moving on to the next charset.
			String result = reader.decodeWithState(codeBitmap).getText();
			reader.reset();

			if (!validate.isErrorChar(result)){
				return result;
			}
		}
		codeBitmap = null;
		hints = null;
		// Reached only when every charset decodes but validate flags each result, so the caller
		// gets this fixed message instead of decoded text.
		return "未知的字符编码格式";
	}

	/**
	 * 生成名片二维码内容
	 * @param card 联系人信息实体类
	 * @return String 名片二维码内容字符串
	 */
	public String getCardCode(Card card){
		// Returns an empty string when the card is null or has no name; otherwise each optional
		// field is appended only if it is non-blank.
		String result = "";
		if (card != null && !tool.isBlank(card.getName())){
			result = CodeUtil.VCARD_BEGIN;
			result += CodeUtil.VCARD_NAME + card.getName();
			if (!tool.isBlank(card.getPosition()))
				result += CodeUtil.VCARD_TITLE + card.getPosition();
			if (!tool.isBlank(card.getCompany()))
				result += CodeUtil.VCARD_ORG + card.getCompany();
			if (!tool.isBlank(card.getAddress()))
				result += CodeUtil.VCARD_ADDRESS + card.getAddress();
			if (!tool.isBlank(card.getMobile()))
				result += CodeUtil.VCARD_MOBILE + card.getMobile();
			if (!tool.isBlank(card.getPhone()))
				result += CodeUtil.VCARD_TEL + card.getPhone();
			if (!tool.isBlank(card.getFax()))
				result += CodeUtil.VCARD_FAX + card.getFax();
			if (!tool.isBlank(card.getEmail()))
				result += CodeUtil.VCARD_EMAIL + card.getEmail();
			if (!tool.isBlank(card.getUrl()))
				result += CodeUtil.VCARD_URL + card.getUrl();
			if (!tool.isBlank(card.getPhoto()))
				result += CodeUtil.VCARD_PHOTO + card.getPhoto();
			// Every marker after BEGIN starts with a newline, so closing with VCARD_END guarantees
			// that each field line is followed by a newline, which explVcard needs to find where
			// the field ends.
			result += CodeUtil.VCARD_END;
		}
		return result;
	}

	/**
	 * Returns the text between flag and the next newline, or an empty string unless flag occurs
	 * exactly once and a newline follows it. For BEGIN:VCARD\nN:Li\nEND:VCARD with flag \nN:,
	 * split gives two parts and the result is Li. The flags contain no regex metacharacters, so
	 * split matches them literally.
	 */
	private String explVcard(String vcard, String flag) throws Exception {
		String result = "";
		String[] arr = vcard.split(flag);
		if (arr != null && arr.length == 2 && arr[1].indexOf("\n") != -1){
			result = arr[1].substring(0, arr[1].indexOf("\n"));
		}
		return result;
	}

}
