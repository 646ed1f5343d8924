// Stand-in for an internal of the Getui push SDK: a task that writes one value; kept plain.
package com.igexin.push.b;

public abstract class d {
	/** Where the task writes. */
	protected Object c;

	public abstract void a();
}
