package q0;

import com.bumptech.glide.load.data.HttpUrlFetcher;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class a_2 implements ModelLoader {
    public static final Option b = Option.memory("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);
    private final ModelCache a;

    public a_2(ModelCache modelCache) {
        this.a = modelCache;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return c((GlideUrl) model, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        return d((GlideUrl) model);
    }

    public ModelLoader.LoadData c(GlideUrl model, int width, int height, Options options) {
        ModelCache modelCache = this.a;
        if (modelCache != null) {
            GlideUrl cached = (GlideUrl) modelCache.get(model, 0, 0);
            if (cached == null) {
                this.a.put(model, 0, 0, model);
            } else {
                model = cached;
            }
        }
        int timeout = (Integer) options.get(b);
        return new ModelLoader.LoadData(model, new HttpUrlFetcher(model, timeout));
    }

    public boolean d(GlideUrl model) {
        return true;
    }

    public static class a_3 implements ModelLoaderFactory {
        private final ModelCache a = new ModelCache(500L);

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new a_2(a);
        }

        @Override
        public void teardown() {
        }
    }
}
