/*
 * Its a() calls f.a with f.a(), the inherited c, 7 and g.J as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class n extends d {
    final f owner;

    n(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 7, String.valueOf(g.J));
    }
}
