/*
 * Its a() calls f.a with f.a(), the inherited c, 11 and g.N as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class o extends d {
    final f owner;

    o(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 11, String.valueOf(g.N));
    }
}
