package q0;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;

public class c_2 implements ModelLoader {
    private final Context a;

    public static class a_2 implements ModelLoaderFactory {
        private final Context a;

        public a_2(Context context) {
            a = context;
        }

        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new c_2(a);
        }

        @Override
        public void teardown() {
        }
    }

    public c_2(Context context) {
        a = context.getApplicationContext();
    }

    @Override
    public boolean handles(Object model) {
        return d((Uri) model);
    }

    public boolean d(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, Options options) {
        return c((Uri) model, width, height, options);
    }

    public ModelLoader.LoadData c(Uri uri, int width, int height, Options options) {
        if (MediaStoreUtil.isThumbnailSize(width, height) && e(options)) {
            return new ModelLoader.LoadData(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(a, uri));
        }
        return null;
    }

    // True when the frame option is set and equals -1.
    private boolean e(Options options) {
        Long frameOption = (Long) options.get(VideoDecoder.TARGET_FRAME);
        return frameOption != null && frameOption.longValue() == -1L;
    }
}
