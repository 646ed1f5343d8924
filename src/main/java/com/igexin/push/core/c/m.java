/*
 * Its a() calls f.a with f.a(), the inherited c, 10 and g.T as a string.
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;

class m extends d {
    final f owner;

    m(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 10, String.valueOf(g.T));
    }
}
