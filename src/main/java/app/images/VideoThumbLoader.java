/*
 * Lets Glide load small previews of MediaStore video URIs from the system's stored thumbnails
 * instead of decoding the video. handles limits the loader to MediaStore video URIs. buildLoadData
 * then accepts only thumbnail-size requests for the default frame and returns null for the rest,
 * so Glide moves on to other loaders for those.
 */
package app.images;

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

import java.io.InputStream;

public class VideoThumbLoader implements ModelLoader<Uri, InputStream> {
    private final Context context;

    public static class Factory implements ModelLoaderFactory<Uri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new VideoThumbLoader(context);
        }

        @Override
        public void teardown() {
        }
    }

    public VideoThumbLoader(Context context) {
        // Only the application context is kept, so the loader holds no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean handles(Uri uri) {
        return MediaStoreUtil.isMediaStoreVideoUri(uri);
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(Uri uri, int width, int height, Options options) {
        if (MediaStoreUtil.isThumbnailSize(width, height) && isDefaultFrame(options)) {
            return new ModelLoader.LoadData<>(new ObjectKey(uri), ThumbFetcher.buildVideoFetcher(context, uri));
        }
        // Null means this loader declines the request, for example a full-size load or one that
        // asks for a set frame.
        return null;
    }

    // True when the frame option is set and equals -1.
    private boolean isDefaultFrame(Options options) {
        Long frameOption = options.get(VideoDecoder.TARGET_FRAME);
        return frameOption != null && frameOption == -1L;
    }
}
