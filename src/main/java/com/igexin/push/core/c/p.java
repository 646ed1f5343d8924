/*
 * Its a() calls f.a with f.a(), the inherited c, 13 and g.P unconverted.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class p extends d {
    final f owner;

    p(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 13, g.P);
    }
}
