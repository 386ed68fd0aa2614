/*
 * Opens a GET connection to the given URL and connects before returning it inside an
 * HttpErrorReader, whose close disconnects it.
 */
package app.anim.network;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@RestrictTo({RestrictTo.Scope.LIBRARY})
public final class HttpFetcher implements NetworkFetcher {
    @NonNull
    public final HttpErrorReader fetch(@NonNull String str) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.connect();
        return new HttpErrorReader(httpURLConnection);
    }
}
