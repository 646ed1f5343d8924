/*
 * Its a() calls f.a with f.a(), the inherited c, 16 and g.R as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class i extends d {
    final f owner;

    i(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 16, String.valueOf(g.R));
    }
}
