/*
 * Wraps an open HttpURLConnection and turns a non-2xx response into a readable message made of the
 * URL, the status code and the error body. close disconnects the connection, so the reader owns it
 * once constructed.
 */
package app.anim.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import log.AnimLogger;

@RestrictTo({RestrictTo.Scope.LIBRARY})
public final class HttpErrorReader implements Closeable {
    @NonNull
    public final HttpURLConnection connection;

    public HttpErrorReader(@NonNull HttpURLConnection httpURLConnection) {
        this.connection = httpURLConnection;
    }

    @Nullable
    public final String readErrorMessage() {
        try {
            int responseCode = this.connection.getResponseCode();
            // Any 2xx code, such as 200 or 204, means no error and yields null. An IOException
            // here is ignored, and the message is built anyway.
            if (responseCode / 100 == 2) {
                return null;
            }
        } catch (IOException ignored) {
        }
        try {
            StringBuilder sb = new StringBuilder();
            // getResponseCode is called again here, so if it failed above it throws now and the
            // catch returns that exception's message.
            sb.append("Unable to fetch " + this.connection.getURL() + ". Failed with " + this.connection.getResponseCode() + "\n");
            InputStream errorStream = this.connection.getErrorStream();
            // A null error stream means there is no error body, and the message holds only this
            // first line.
            if (errorStream == null) {
                return sb.toString();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
            StringBuilder sb2 = new StringBuilder();
            try {
                // Each line is re-terminated with '\n', whatever line ending the body used.
                for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    sb2.append(line);
                    sb2.append('\n');
                }
            } finally {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
            sb.append(sb2.toString());
            return sb.toString();
        } catch (IOException e) {
            AnimLogger.warning("get error failed ", e);
            // Returns the exception message, which may be null, instead of throwing.
            return e.getMessage();
        }
    }

    @Override
    public final void close() {
        this.connection.disconnect();
    }
}
