/*
 * Stores downloaded animation data as files in the app's cache directory, under names built from a
 * key and a FileExtension. The Context held by the ContextProvider supplies that directory.
 * writeToCache always writes under the temporary-extension name; the final name comes only from
 * buildCacheFileName with isTemp false.
 */
package app.anim.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.oplus.anim.network.FileExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import provider.ContextProvider;

@RestrictTo({RestrictTo.Scope.LIBRARY})
public final class AnimCacheStore {
    @NonNull
    public final ContextProvider cacheHost;

    public AnimCacheStore(@NonNull ContextProvider contextProvider) {
        this.cacheHost = contextProvider;
    }

    public static String buildCacheFileName(String str, FileExtension fileExtension, boolean isTemp) {
        StringBuilder sb = new StringBuilder("effective_anim_cache_");
        sb.append(str.replaceAll("\\W+", ""));
        sb.append(isTemp ? fileExtension.tempExtension() : fileExtension.extension);
        return sb.toString();
    }

    public final File getCacheDirectory() {
        File file = new File(((Context) this.cacheHost.context).getCacheDir(), "anim_network_cache");
        // A plain file holding the directory's name is deleted first so that mkdirs can create the
        // directory.
        if (file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public final File writeToCache(String str, InputStream inputStream, FileExtension fileExtension) throws IOException {
        // An existing file with the same name is overwritten.
        File file = new File(getCacheDirectory(), buildCacheFileName(str, fileExtension, true));
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                // Copies in 1 KB chunks until read returns -1. The finally blocks close both
                // streams even when the copy fails, the output stream first.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read != -1) {
                        fileOutputStream.write(buffer, 0, read);
                    } else {
                        fileOutputStream.flush();
                        return file;
                    }
                }
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }
}
