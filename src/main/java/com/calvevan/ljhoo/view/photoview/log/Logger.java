/*
 * Logging contract with a pair of methods per level from verbose to error; each takes a tag and
 * message, optionally a throwable, and returns an int.
 */
package com.calvevan.ljhoo.view.photoview.log;

public interface Logger {

    public int v(String tag, String msg);

    
    public int v(String tag, String msg, Throwable tr);

    
    public int d(String tag, String msg);

    
    public int d(String tag, String msg, Throwable tr);

    
    public int i(String tag, String msg);

    
    public int i(String tag, String msg, Throwable tr);

    
    public int w(String tag, String msg);

    
    public int w(String tag, String msg, Throwable tr);

    
    public int e(String tag, String msg);

    
    public int e(String tag, String msg, Throwable tr);

}
