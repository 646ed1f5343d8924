// Stand-in for an internal of the Getui push SDK: the store its tasks write to; kept plain, it keeps what it is given.
package com.igexin.push.core.c;

import java.util.HashMap;
import java.util.Map;

class f {
	private static f instance = new f();

	final Map<Integer, String> values = new HashMap<Integer, String>();

	static f a() {
		return instance;
	}

	static void a(f store, Object target, int key, String value) {
		store.values.put(key, value);
	}

	/** Called after the client id (key 1) is written; nothing more to do here. */
	void d() {
	}
}
