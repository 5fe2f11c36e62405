package q0;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import j0.h_2;

import p0.l;
import p0.m_2;
import p0.n_2;
import p0.q_2;

public class a_2 implements m_2 {
    public static final j0.g_2 b = j0.g_2.f("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);
    private final l a;

    public a_2(l modelCache) {
        this.a = modelCache;
    }

    @Override
    public m_2.a_2 a(Object model, int width, int height, h_2 options) {
        return c((p0.g_2) model, width, height, options);
    }

    @Override
    public boolean b(Object model) {
        return d((p0.g_2) model);
    }

    public m_2.a_2 c(p0.g_2 model, int width, int height, h_2 options) {
        l modelCache = this.a;
        if (modelCache != null) {
            p0.g_2 cached = (p0.g_2) modelCache.a(model, 0, 0);
            if (cached == null) {
                this.a.b(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        int timeout = (Integer) options.c(b);
        return new m_2.a_2(model, new HttpUrlFetcher(model, timeout));
    }

    public boolean d(p0.g_2 model) {
        return true;
    }

    public static class a_3 implements n_2 {
        private final l a = new l(500L);

        @Override
        public m_2 a(q_2 multiFactory) {
            return new a_2(a);
        }
    }
}
