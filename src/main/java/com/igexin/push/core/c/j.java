/*
 * Its a() calls f.a with f.a(), c, 1 and b.a over g.t's string bytes, then owner.d().
 */
package com.igexin.push.core.c;

import com.igexin.push.b.d;
import com.igexin.push.core.g;
import com.igexin.push.f.b;

class j extends d {
    final f owner;

    j(f fVar) {
        this.owner = fVar;
    }

    public void a() {
        f.a(f.a(), c, 1, b.a(String.valueOf(g.t).getBytes()));
        this.owner.d();
    }
}
