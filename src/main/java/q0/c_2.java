package q0;

import android.content.Context;
import android.net.Uri;

import j0.h_2;

import p0.m_2;
import p0.n_2;
import p0.q_2;

import s0.M_2;

public class c_2 implements m_2 {
    private final Context a;

    public static class a_2 implements n_2 {
        private final Context a;

        public a_2(Context context) {
            a = context;
        }

        @Override
        public m_2 a(q_2 multiFactory) {
            return new c_2(a);
        }
    }

    public c_2(Context context) {
        a = context.getApplicationContext();
    }

    @Override
    public boolean b(Object model) {
        return d((Uri) model);
    }

    public boolean d(Uri uri) {
        return k0.b_2.c(uri);
    }

    @Override
    public m_2.a_2 a(Object model, int width, int height, h_2 options) {
        return c((Uri) model, width, height, options);
    }

    public m_2.a_2 c(Uri uri, int width, int height, h_2 options) {
        if (k0.b_2.d(width, height) && e(options)) {
            return new m_2.a_2(new D0.b_2(uri), k0.c_2.g(a, uri));
        }
        return null;
    }

    // True when the frame option is set and equals -1.
    private boolean e(h_2 options) {
        Long frameOption = (Long) options.c(M_2.d);
        return frameOption != null && frameOption.longValue() == -1L;
    }
}
