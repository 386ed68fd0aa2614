/*
 * Wraps another RequestBody and gzip-compresses its bytes as they are written, while reporting the
 * wrapped body's content type.
 */
package com.oplus.account.netrequest.intercepter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * 支持上报请求的gzip压缩处理逻辑
 */
public final class GzipRequestBody extends RequestBody {

    public final RequestBody body;

    public GzipRequestBody(RequestBody body) {
        this.body = body;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    /**
     * Reports -1 because the compressed size is known only after writing.
     */
    @Override
    public long contentLength() {
        // We don't know the compressed length in advance!
        return -1;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        BufferedSink sinkStream = Okio.buffer(new GzipSink(sink));
        body.writeTo(sinkStream);
        // Closing the buffered gzip sink flushes the remaining compressed data and writes the gzip
        // trailer; without it the stream would be incomplete.
        sinkStream.close();
    }
}
