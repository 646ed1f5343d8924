// Stand-in for an internal of the Getui push SDK: the runtime values its tasks save; kept plain.
package com.igexin.push.core;

public class g {
	public static String t;
	public static String J;
	public static String N;
	public static String O;
	public static String P;
	public static String R;
	public static String S;
	public static String T;
}
