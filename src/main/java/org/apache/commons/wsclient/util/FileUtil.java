/*
 * File and folder helpers served from one shared instance: creating and recursively deleting
 * folders, emptying or appending to text files, reading text from a given line, copying streams,
 * downloading and uploading over HttpURLConnection, saving bitmaps, Java object serialization, and
 * a stored per-device code. The String and File overloads turn their arguments into File objects
 * or streams, so most work ends in the InputStream versions of readFile and copyFile. The fileSize
 * and progress fields are shared state: saveUrlFile and upload set fileSize, and copyFile and
 * upload push the maximum and running byte counts to the dialog last given to setProgress.
 */
package org.apache.commons.wsclient.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.chars.Constant;

/**
 * apache commons - webservice client
 * 文件操作
 */
public final class FileUtil {

    /**
     * Built eagerly and returned by get(); the constructor is private, so every caller shares this
     * object and its fileSize and progress fields.
     */
    private static FileUtil bean = new FileUtil();

    private FileUtil(){}

    /**
     * 获得唯一实列
     * @return bean 实例
     */
    public static FileUtil get(){
        return bean;
    }

    /******************************************************************常量**************************************************************************************/

    //application应用的文件文件头类型，图片头，文件头
    public static final String TYPE_IMAGE="image",TYPE_FILE="file";

    //文件类型，apk文件，application文件
    public static final String EXT_APK=".apk",EXT_APP=".app";

    //手机识别码存放位置
    public static final String MOBILE_CODE_FILE = "/system/files/mobileCode.app";

    /******************************************************************属性**************************************************************************************/

    //文件大小，传输单位
    private int fileSize = 0;

    //进度条
    private ProgressDialog progress = null;

    /******************************************************************文件夹操作**************************************************************************************/

    /**
     * 获得sd卡路径
     * @return String sd卡路径
     */
    public  String getRoot() throws Exception{
        // download, getMobileCode and similar paths are built on this root; call isCardExist to
        // learn whether the storage is actually mounted.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 获得context文件存储路径
     * @return String
     */
    public String getContextRoot(){
        // The trailing slash lets callers append names directly; ComplexRes.context.application
        // must be set before this is called.
        return new StringBuilder()
                .append(ComplexRes.context.application.getFilesDir().getAbsolutePath())
                .append("/")
                .toString();
    }

    /**
     * 判断是否存在sd卡
     * @return boolean true 存在，false 不存在
     */
    public  boolean isCardExist(){
        // True only for the fully mounted state; a read-only mount counts as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 创建文件夹
     * @param folderPath 文件夹路径
     */
    public void createFolder(String folderPath){
        this.createFolder(new File(folderPath));
    }

    /**
     * 创建文件夹
     * @param folder 文件夹
     */
    public void createFolder(File folder){
        // mkdirs also creates missing parents; its boolean result is ignored, so a failure shows
        // up only when a later write opens the path.
        if (!folder.exists()){
            folder.mkdirs();
        }
    }

    /**
     * 删除文件和文件夹
     * @param folderPath 文件夹路径
     */
    public void deleteFolder(String folderPath){
        this.deleteFolder(new File(folderPath));
    }

    /**
     * 删除文件和文件夹
     * @param folder  文件
     */
    public void deleteFolder(File folder){
        // Deletes depth-first because File.delete cannot remove a non-empty directory; a path that
        // does not exist is left alone without error.
        if (folder.exists()){
            if(!folder.isDirectory()){
                folder.delete();
            }else {
                String[] fileList = folder.list();
                // list() returns null for an unreadable directory, and the null check then skips
                // the loop.
                for(int i=0;fileList!=null&&i<fileList.length;i++){
                    File delFile = new File(folder+"/"+fileList[i]);
                    if(!delFile.isDirectory()){
                        delFile.delete();
                    }else{
                        // Recurses through the String overload, which removes the emptied
                        // subdirectory at its own end.
                        deleteFolder(folder+"/"+fileList[i]);
                    }
                }
            }
            // Reached for plain files as well; there the earlier delete already removed the file,
            // so this call just returns false.
            folder.delete();
        }
    }

    /******************************************************************文件操作**************************************************************************************/

    /**
     * 创建文件
     * @param folderPath 文件夹路径
     * @param fileName 文件名
     * @throws Exception
     */
    public  void createFile(String folderPath,String fileName)throws Exception{
        // The two parts are joined without a separator, so folderPath must end with one, e.g.
        // "/a/b/" plus "c.txt".
        createFolder(folderPath);
        createFile(folderPath+fileName);
    }

    /**
     * 创建文件
     * @param filePath 文件路径
     * @throws Exception
     */
    public void createFile(String filePath) throws Exception{
        this.createFile(new File(filePath));
    }

    /**
     * 创建文件
     * @param file 文件
     * @throws Exception
     */
    public void createFile(File file) throws Exception{
        // Either way the file ends up empty: an existing file is truncated by opening a
        // non-appending FileWriter and writing nothing, and a new one is created empty.
        if(file.exists()){
            FileWriter writer = new FileWriter(file);
            writer.write("");
            writer.flush();
            writer.close();
        }else{
            // createNewFile throws if the parent folder is missing; the two-argument overload
            // creates that folder first.
            file.createNewFile();
        }
    }

    /**
     * 文件写操作
     * @param filePath 文件路径
     * @param info 写入文件的内容
     * @throws Exception
     */
    public  void write(String filePath,String info) throws Exception{
        this.write(new File(filePath),info);
    }

    /**
     * 文件写操作
     * @param file 文件
     * @param info 写入文件的内容
     * @throws Exception
     */
    public void write(File file,String info) throws Exception{
        // Mode "rw" creates the file when it is absent.
        RandomAccessFile access = new RandomAccessFile(file,"rw");
        // Seeking to the current length makes every call append, so repeated writes build up one
        // entry per line.
        access.seek(access.length());
        // Each entry ends with CRLF; getBytes uses the platform default charset, not the encoding
        // readFile is given.
        access.write(new StringBuilder().append(info).append("\r\n").toString().getBytes());
        access.close();
    }

    /**
     * 读取文件
     * @param filePath 文件路径
     * @param encode utf-8 or gb2312
     * @param lineNumber 起始行数,小于等于0时从第一行开始
     * @param isHasBreakLine 读取的有换行符
     * @return String 读取的文件值
     * @throws Exception
     */
    public String readFile(String filePath,String encode,int lineNumber,boolean isHasBreakLine) throws Exception{
        return this.readFile(new File(filePath),encode,lineNumber,isHasBreakLine);
    }

    /**
     * 读取文件
     * @param file 文件
     * @param encode utf-8 or gb2312
     * @param lineNumber 起始行数,小于等于0时从第一行开始
     * @param isHasBreakLine 读取的有换行符
     * @return String 读取的文件值
     * @throws Exception
     */
    public String readFile(File file,String encode,int lineNumber,boolean isHasBreakLine) throws Exception{
        // A missing file yields "" instead of an exception, so callers cannot tell absence from an
        // empty file.
        if(file.exists()){
            return this.readFile(new FileInputStream(file),encode,lineNumber,isHasBreakLine);
        }else {
            return "";
        }
    }

    /**
     * 将流作为读取值
     * @param inputStream 文件输入流
     * @param encode encode utf-8 or gb2312
     * @param lineNumber 起始行数,小于等于0时从第一行开始
     * @param isHasBreakLine 读取的有换行符
     * @return String
     * @throws Exception
     */
    public String readFile(InputStream inputStream,String encode,int lineNumber,boolean isHasBreakLine) throws Exception{
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        String result = "";
        String line;
        lineNumber = lineNumber<=0?1:lineNumber;
        // A blank encoding falls back to UTF-8; an unknown name makes the reader constructor
        // throw.
        encode = ToolUtil.get().isBlank(encode)?"UTF-8":encode;
        int num = 1;
        reader = new InputStreamReader(inputStream, encode);
        bufferedReader = new BufferedReader(reader);

        // readLine strips "\n", "\r\n" or "\r". With isHasBreakLine each kept line, the last
        // included, gets "\n"; without it, lines are joined with nothing between them.
        while ((line = bufferedReader.readLine()) != null){
            String lineBreak = isHasBreakLine?"\n":"";
            if (num >= lineNumber){
                result += line + lineBreak;
            }
            num ++;
        }
        bufferedReader.close();
        reader.close();
        // The caller's stream is closed here as well, so it cannot be reused afterwards.
        inputStream.close();
        return result;
    }

    /**
     * 保存网络图片到SD卡中
     * @param urlPath  网络文件路径
     * @param filePath 本地文件路径
     * @return boolean true 成功，false 失败
     * @throws Exception
     */
    public boolean saveUrlFile(String urlPath,String filePath) throws Exception{
        return saveUrlFile(urlPath,new File(filePath));
    }

    /**
     * 保存网络图片到SD卡中
     * @param urlPath  网络文件路径
     * @param file 本地文件
     * @return boolean true 成功，false 失败
     * @throws Exception
     */
    public boolean saveUrlFile(String urlPath,File file) throws Exception{
        boolean isSucc = false;
        URL u = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        // getContentLength gives -1 when the server sends no length, and that value becomes the
        // progress maximum in copyFile.
        this.fileSize = conn.getContentLength();
        InputStream inputStream = conn.getInputStream();
        // An HTTP error status makes getInputStream throw, so failures arrive as exceptions rather
        // than as a false result.
        if (inputStream != null) {
            // copyFile closes the network stream before the connection is dropped.
            this.copyFile(inputStream, file);
            conn.disconnect();
            isSucc = true;
        }
        return isSucc;
    }

    /**
     * 将文件转存
     * @param originalPath 原文件的路径
     * @param newPath 新文件的路径
     * @throws Exception
     */
    public void copyFile(String originalPath,String newPath) throws Exception{
        this.copyFile(new File(originalPath),new File(newPath));
    }

    /**
     * 将文件转存
     * @param originalFile 原文件
     * @param newFile 新文件
     * @throws Exception
     */
    public void copyFile(File originalFile,File newFile) throws Exception{
        // The FileInputStream opened here is closed by the stream overload once copying ends.
        this.copyFile(new FileInputStream(originalFile),newFile);
    }

    /**
     * 将文件转存
     * @param originalInputStream 原文件输入流
     * @param newPath 新文件的路径
     * @throws Exception
     */
    public void copyFile(InputStream originalInputStream,String newPath) throws Exception{
        this.copyFile(originalInputStream,new File(newPath));
    }

    /**
     * 将文件转存
     * @param originalInputStream 原文件输入流
     * @param newFile 新文件
     * @throws Exception
     */
    public void copyFile(InputStream originalInputStream,File newFile) throws Exception{
        // Uses whatever fileSize the last saveUrlFile or upload call left; a plain file-to-file
        // copy does not update it.
        if (this.progress != null){
            this.progress.setMax(this.fileSize);
        }
        // FileOutputStream creates or truncates the target; its parent folder must already exist.
        OutputStream outputStream = new FileOutputStream(newFile);
        byte[] buffer = new byte[1024];
        int length,copied = 0;
        // Copies in 1 KB reads and reports a running total: a 2500-byte input reports 1024, 2048,
        // then 2500.
        while ((length = originalInputStream.read(buffer)) != -1) {
            copied += length;
            outputStream.write(buffer, 0, length);
            if (this.progress != null){
                this.progress.setProgress(copied);
            }
        }
        outputStream.flush();
        outputStream.close();
        originalInputStream.close();
    }

    /**
     * 文件是否带有UTF8的encode
     * @param filePath 文件路径
     * @return boolean true 存在，false 不存在
     * @throws Exception
     */
    public boolean isUtf8(String filePath) throws Exception{
        return this.isUtf8(new File(filePath));
    }

    /**
     * 文件是否带有UTF8的encode
     * @param file 文件
     * @return boolean 是否是utf-8如果为true为utf8
     * @throws Exception
     */
    public boolean isUtf8(File file) throws Exception{
        return this.isUtf8(new FileInputStream(file));
    }

    /**
     * 文件是否带有UTF8的encode
     * @param inputStream 文件
     * @return boolean 是否是utf-8如果为true为utf8
     * @throws Exception
     */
    public boolean isUtf8(InputStream inputStream) throws Exception{
        // Compares the first three bytes with EF BB BF, the UTF-8 byte order mark, so UTF-8 text
        // without a mark returns false.
        byte[] bom = new byte[3];
        // A single read may fill fewer than three bytes; unfilled slots stay 0, so files shorter
        // than three bytes return false.
        inputStream.read(bom);
        inputStream.close();
        return bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF;
    }

    /**
     * 获得文件
     * @param context 上下文
     * @param uri url的路径
     * @return File or null
     */
    public File getFile(Context context, Uri uri) {
        File file = null;
        // content: URIs are resolved through the MediaStore DATA column to a file path; file: URIs
        // use their path directly; any other scheme returns null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context
                    .getContentResolver()
                    .query(uri, new String[] { android.provider.MediaStore.Images.ImageColumns.DATA },
                            null, null, null);
            // moveToFirst is false for an empty result. The path is used only when external
            // storage is mounted and the file exists.
            if (cursor != null && cursor.moveToFirst()) {
                if (this.isCardExist()){
                    file = new File(cursor.getString(cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATA)));
                    if (file.exists()){
                        cursor.close();
                        return file;
                    }
                }
            }
            // Closes the cursor on every content: path that has not already returned.
            if (cursor != null){
                cursor.close();
            }
        }else if ("file".equalsIgnoreCase(uri.getScheme())) {
            file = new File(uri.getPath());
            if (file.exists()){
                return file;
            }
        }
        return null;
    }

    /******************************************************************应用**************************************************************************************/

    /**
     * 上传文件
     * @param uploadUrl 完整url
     * @param filePath 文件路径
     * @return String 返回数据
     * @throws Exception
     */
    public String upload(String uploadUrl,String filePath) throws Exception{
        return this.upload(uploadUrl,new File(filePath));
    }

    /**
     * 上传文件
     * @param uploadUrl 完整url
     * @param file 文件
     * @return String 返回数据
     * @throws Exception
     */
    public String upload(String uploadUrl,File file) throws Exception{
        // The progress maximum is the file's length in bytes, since the loop below reports bytes
        // written.
        this.fileSize = (int) file.length();
        if (this.progress != null) {
            this.progress.setMax(this.fileSize);
        }
        URL url = new URL(uploadUrl);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

        urlConn.setDoOutput(true);		//至少告诉服务器需要连接输出流，因为默认是只是建立服务器的输入流。
        urlConn.setDoInput(true);			//允许输入流，即允许下载

        // Chunked streaming sends the body without a Content-Length and without buffering the
        // whole file, in chunks of 1048576 bytes.
        int bytes = 1024 * 1024;
        urlConn.setChunkedStreamingMode(bytes);		//设置文件写入字节，分块写入1M

        urlConn.setRequestMethod("POST");				//设置请求方式为post，默认GET
        urlConn.setRequestProperty("connection", "Keep-Alive");
        urlConn.setRequestProperty("Charsert", "UTF-8");
        // The body written below is the file's raw bytes with no multipart boundaries; the name
        // and its extension travel in headers.
        urlConn.setRequestProperty("Content-Type", "multipart/form-data;file="+file.getName());
        // ext holds the text from the last dot, dot included: "photo.jpg" gives ".jpg", and a name
        // with no dot gives "".
        int dot = file.getName().lastIndexOf(".");
        urlConn.setRequestProperty("ext", dot < 0 ? "" : file.getName().substring(dot));
        urlConn.setRequestProperty("user-agent", "Dalvik/1.6.0 (Linux; U; Android "+ Build.VERSION.RELEASE + "; "+Build.MODEL+" Build/"+Build.ID+"; "+Build.BRAND+")"+ComplexRes.context.userAgent);

        // The timestamp goes out together with its MD5 under timestampKey, plus a fresh random
        // value per request.
        String timestamp = DateUtil.get().formatDateTimeStr(new Date());
        urlConn.setRequestProperty("timestamp", timestamp);
        urlConn.setRequestProperty("timestampKey", ToolUtil.get().md5(timestamp));
        urlConn.setRequestProperty("ak", Constant.Third.URL_MAP_KEY);
        urlConn.setRequestProperty("mathRandom", String.valueOf(Math.random()));

        OutputStream outputStream = urlConn.getOutputStream();
        InputStream inputStream = new FileInputStream(file);
        byte[] buffer = new byte[1024];

        int len,sum=0;
        while((len=inputStream.read(buffer))!=-1){
            sum += len;
            outputStream.write(buffer, 0, len);
            if (this.progress != null) {
                this.progress.setProgress(sum);
            }
        }

        inputStream.close();
        outputStream.flush();
        outputStream.close();
        String result = this.readFile(urlConn.getInputStream(), "UTF-8", 1, false);
        urlConn.disconnect();
        return result;
    }

    /**
     * 下载程序
     * @param urlPath
     * @param fileName
     */
    public String download(String urlPath,String fileName) throws Exception{
        this.createFolder(new StringBuilder().append(this.getRoot()).append("/download/app/").toString());
        // A blank name falls back to the text after the URL's last slash; a URL ending
        // "/x/app.apk" gives "app.apk", and any query string stays in the name.
        fileName = ToolUtil.get().isBlank(fileName)?urlPath.substring(urlPath.lastIndexOf("/")+1):fileName;
        File downloadFolder = new File(new StringBuilder().append(this.getRoot()).append("/download/app/").toString());
        String folderCanonical = downloadFolder.getCanonicalPath();
        // The resolved target must lie strictly inside the download folder; a name whose ".."
        // segments lead out of it throws before any network access.
        if (!new File(downloadFolder, fileName).getCanonicalPath().startsWith(folderCanonical + File.separator)) {
            throw new IllegalArgumentException("invalid file name: " + fileName);
        }
        // The boolean from saveUrlFile is ignored, because failures arrive as exceptions; the
        // returned path is built the same way as the one written.
        this.saveUrlFile(urlPath, new StringBuilder().append(this.getRoot()).append("/download/app/").append(fileName).toString());
        return new StringBuilder().append(this.getRoot()).append("/download/app/").append(fileName).toString();
    }

    /**
     * 根据url获得图片来源
     * @param url 图片地址
     * @return Bitmap
     */
    public Bitmap getBitmap(String url){
        Bitmap bitmap = null;
        try {
            // Strings that WebUtil does not accept as URLs return null without connecting.
            if (!WebUtil.get().isUrl(url)){
                return bitmap;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            DensityUtil.e("开始下载图片："+url);
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. Sample size 1 keeps
            // full resolution, and inJustDecodeBounds false decodes pixels rather than just
            // dimensions.
            ops.inPreferredConfig = Bitmap.Config.RGB_565;
            ops.inPurgeable = true;
            ops.inInputShareable = true;
            ops.inSampleSize = 1;
            ops.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(is,null,ops);
            is.close();
            conn.disconnect();
        } catch (Exception e) {
            DensityUtil.e("根据url获得图片来源",e);
        }
        return bitmap;
    }

    /**
     * 将bitmap保存到文件说明
     * @param bitmap bitmap
     * @param filePath 文件路径
     * @param format 图片格式
     * @throws Exception
     */
    public void saveBitmap(Bitmap bitmap,String filePath,Bitmap.CompressFormat format) throws Exception{
        OutputStream outputStream = new FileOutputStream(filePath);
        // Quality 100 is the highest setting; lossless formats such as PNG ignore it.
        bitmap.compress(format, 100, outputStream);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * 序列化
     * @param filePath 文件路径
     * @param obj 序列对象
     * @throws Exception
     */
    public void serialize(String filePath,Object obj) throws Exception{
        // The stream overload closes this FileOutputStream.
        this.serialize(new FileOutputStream(filePath),obj);
    }

    /**
     * 序列化
     * @param outputStream 序列化输出流
     * @param obj 序列对象
     * @throws Exception
     */
    public void serialize(OutputStream outputStream,Object obj) throws Exception{
        // writeObject needs obj and everything it reaches to be Serializable, or it throws
        // NotSerializableException.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
        objectOutputStream.writeObject(obj);
        outputStream.flush();
        outputStream.close();
        objectOutputStream.flush();
        objectOutputStream.close();
    }

    /**
     * 反序列化
     * @param filePath 文件路径
     * @return 反序列化对象
     * @throws Exception
     */
    public <T> T turnSerialize(String filePath) throws Exception{
        return this.turnSerialize(new FileInputStream(filePath));
    }

    /**
     * 反序列化
     * @param inputStream 
     * @return 反序列化对象
     * @throws Exception
     */
    public <T> T turnSerialize(InputStream inputStream) throws Exception{
        // The constructor reads and checks the stream header, so input that was not written by
        // serialize fails here.
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
        Object object = objectInputStream.readObject();
        inputStream.close();
        objectInputStream.close();
        // The cast is unchecked: a wrong type shows up as ClassCastException at the caller's
        // assignment, not here.
        return (T) object;
    }

    /**
     * 获得手机识别码
     * @return String
     * @throws Exception
     */
    public String getMobileCode() throws Exception{
        // Splits MOBILE_CODE_FILE at its last slash into the name "mobileCode.app" and the folder
        // "/system/files/", which is placed under the storage root.
        String ff = FileUtil.MOBILE_CODE_FILE.substring(FileUtil.MOBILE_CODE_FILE.lastIndexOf("/") + 1);
        String fs = this.getRoot() + FileUtil.MOBILE_CODE_FILE.substring(0,FileUtil.MOBILE_CODE_FILE.lastIndexOf("/") + 1);
        this.createFolder(fs);
        File f = new File(fs + ff);
        String code;
        // The first call generates and stores the code, and later calls read it back; reading with
        // breaks off strips the CRLF that write appends.
        if (f.exists()){
            code = this.readFile(f, "UTF-8", 1, false);
        }else{
            // An MD5 of the date string from formatDateNoStr joined with ToolUtil's getRandom(6)
            // value.
            code = ToolUtil.get().md5(DateUtil.get().formatDateNoStr(new Date()) + ToolUtil.get().getRandom(6));
            this.createFile(f);
            this.write(f, code);
        }
        return code;
    }

    /**
     * 设置进度条
     * @param progress 进度条
     */
    public void setProgress(ProgressDialog progress) {
        // Passing null stops updates. Otherwise the dialog stays attached to the shared instance
        // and receives every later transfer's progress.
        this.progress = progress;
    }

    /**
     *  获得文件保存图片路径
     * @return
     */
    public String getImgPath(){
        // getContextRoot already ends with "/", so this folder path holds a doubled slash, which
        // File paths accept.
        String folderPath = new StringBuilder().append(FileUtil.get().getContextRoot()).append("/cache/image/").toString();
        FileUtil.get().createFolder(folderPath);
        // Only a path is returned: date string plus getRandom(6) plus ".png". No file is created
        // here, only its folder.
        return new StringBuilder().append(folderPath).append(DateUtil.get().formatDateNoStr(new Date())).append(ToolUtil.get().getRandom(6)).append(".png").toString();
    }
}
