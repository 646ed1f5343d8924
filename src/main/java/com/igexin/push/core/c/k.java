/*
 * Its a() calls f.a with f.a(), the inherited c, 9 and g.S as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class k extends d {
    final f owner;

    k(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 9, String.valueOf(g.S));
    }
}
