/*
 * Writes a description of each request and response to the AcLogPrinter given to the constructor.
 * The amount of detail comes from the volatile level and bodyLevel fields, which can change while
 * requests are in flight. intercept reads level once and writes the request line, the headers and,
 * optionally, the body. It then proceeds the chain while timing it and writes the status line, the
 * headers and, optionally, the response body. Bodies are shown only when not content-encoded and
 * judged plain text by isPlainText. The response body is buffered rather than consumed, so the
 * caller can still read it.
 */
package com.oplus.account.netrequest.intercepter;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

import netcore.AcLogPrinter;

/**
 * An OkHttp interceptor which logs request and response information.
 */
public final class AcNetLoggingInterceptor implements Interceptor {
    /**
     * Default charset used when a body's content type names none.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    // 日志级别
    public volatile Level level = Level.NONE;

    // 内容请求等级
    public volatile LevelBody bodyLevel = LevelBody.ALL;

    /**
     * Stored as Logger2 but cast to AcLogPrinter at every write, so the constructor argument must
     * stay an AcLogPrinter.
     */
    public final AcNetLoggingInterceptor.Logger2 logger;

    /**
     * Creates a new Http logging interceptor.
     */
    public AcNetLoggingInterceptor(AcLogPrinter logPrinter) {
        logger = logPrinter;
    }

    /**
     * Samples up to 64 bytes, decodes at most 16 code points and rejects the buffer if any is a
     * control character other than whitespace. Text ending in a newline passes because newline
     * counts as whitespace, while a 0x00 byte fails. A multi-byte sequence cut off at the 64-byte
     * boundary throws EOFException and counts as binary.
     */
    public static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            // copyTo leaves the source buffer untouched, so the body can still be read in full
            // afterwards.
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {
        // 日志级别
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        // 是否打印请求数据
        boolean logBody = (level == Level.BODY);

        // 是否打印请求头，只要是请求体或者请求头的级别，就打印请求头
        boolean logHeaders = (logBody || level == Level.HEADERS);

        RequestBody requestBody = request.body();
        // 请求体是否为空
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        // HTTP 1.0/1.1/2 版本
        String requestStartMessage = "--> " + request.method() + ' ' + request.url()
                + (connection != null ? " " + connection.protocol() : "");

        // ！没有请求头 && 有请求体
        if (!logHeaders && hasRequestBody) {
            // Only at BASIC level, where headers are not written, is the body length added to the
            // start line.
            requestStartMessage += "" + requestBody.contentLength() + "-byte body)";
        }
        ((AcLogPrinter) logger).log(requestStartMessage);

        // 打印请求头数据
        if (logHeaders) {
            if (hasRequestBody) {
                // Request body headers are only present when installed as a network interceptor. Force
                // them to be included (when available) so there values are known.
                if (requestBody.contentType() != null) {
                    ((AcLogPrinter) logger).log("" + requestBody.contentType());
                }
                // A length of -1 means the size is unknown, as with GzipRequestBody.
                if (requestBody.contentLength() != -1) {
                    ((AcLogPrinter) logger).log("" + requestBody.contentLength());
                }
            }

            // 打印请求头的数据
            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    ((AcLogPrinter) logger).log(name + "" + headers.value(i));
                }
            }

            // 请求体级别不是RESPONSE时，打印请求体
            if (!logBody || !hasRequestBody || LevelBody.RESPONSE == bodyLevel) {
                ((AcLogPrinter) logger).log("" + request.method());
            } else {
                String contentEncoding = request.headers().get("Content-Encoding");
                // An encoded body is not printed; the body text goes through only with no
                // Content-Encoding header or with "identity".
                if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                    ((AcLogPrinter) logger).log("--> END " + request.method() + " (encoded body omitted)");
                } else {
                    Buffer buffer = new Buffer();
                    // The body is written into a separate buffer here; the real request writes it
                    // again when sent.
                    requestBody.writeTo(buffer);

                    Charset charset = UTF8;
                    MediaType contentType = requestBody.contentType();
                    if (contentType != null) {
                        // The content type's own charset wins, with UTF-8 as the fallback.
                        charset = contentType.charset(UTF8);
                    }

                    ((AcLogPrinter) logger).log("");
                    if (isPlainText(buffer)) {
                        String bodyString = buffer.readString(charset);
                        ((AcLogPrinter) logger).log(bodyString);
                        ((AcLogPrinter) logger).log("--> END " + request.method()
                                + " (" + requestBody.contentLength() + "-byte body)");
                    } else {
                        ((AcLogPrinter) logger).log("--> END " + request.method() + " (binary "
                                + requestBody.contentLength() + "-byte body omitted)");
                    }
                }
            }
        }

        long startNs = System.nanoTime();

        Response response;
        try {
            // A failure is written, then rethrown unchanged to the caller.
            response = chain.proceed(request);
        } catch (Exception e) {
            ((AcLogPrinter) logger).log("<-- HTTP FAILED: " + e);
            throw e;
        }

        // Elapsed time covers the rest of the chain and the network; 150,000,000 ns becomes 150
        // ms.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // A length of -1 is shown as "unknown-length".
        long contentLength = responseBody.contentLength();
        String bodySize = (contentLength != -1) ? contentLength + "-byte" : "unknown-length";
        ((AcLogPrinter) logger).log("<-- " + response.code() + (response.message().isEmpty() ? "" : ' ' + response.message())
                + ' ' + response.request().url() + " (" + tookMs + "" + (!logHeaders ? ", "
                + bodySize + " body" : "") + ')');

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                ((AcLogPrinter) logger).log(headers.name(i) + ": " + headers.value(i));
            }

            // The response body is written only when level is BODY, HttpHeaders.hasBody reports a
            // body and bodyLevel is not REQUEST.
            if (!logBody || !HttpHeaders.hasBody(response) || LevelBody.REQUEST == bodyLevel) {
                ((AcLogPrinter) logger).log("<-- END HTTP");
            } else {
                String contentEncoding = response.headers().get("Content-Encoding");
                if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                    ((AcLogPrinter) logger).log("<-- END HTTP (encoded body omitted)");
                } else {
                    BufferedSource source = responseBody.source();
                    // request(Long.MAX_VALUE) pulls the whole body into the source's buffer
                    // without consuming it from the caller's point of view.
                    source.request(Long.MAX_VALUE);
                    Buffer buffer = source.buffer();

                    Charset charset = UTF8;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(UTF8);
                    }

                    if (!isPlainText(buffer)) {
                        ((AcLogPrinter) logger).log("");
                        ((AcLogPrinter) logger).log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                    } else {
                        String logBodyString = null;
                        // A declared length of 0 skips the body text, while -1 (unknown) still
                        // prints it.
                        if (contentLength != 0) {
                            ((AcLogPrinter) logger).log("");
                            // A clone is read instead of the buffer itself, so the caller still
                            // receives every byte of the body.
                            logBodyString = buffer.clone().readString(charset);
                            ((AcLogPrinter) logger).log(logBodyString);
                        }
                        ((AcLogPrinter) logger).log("<-- END HTTP (" + buffer.size() + "-byte body)");
                    }
                }
            }
        }
        return response;
    }


    /**
     * Logs request and response information.
     * <p>
     * 请求体日志等级：
     * <ul>
     * <li>{@link Level#NONE}: 不打印</li>
     * <li>{@link Level#BASIC}: 打印请求方式以及请求路径</li>
     * <li>{@link Level#HEADERS}: 打印请求体的ContentType(内容类型)、ContentLength（内容长度）和请求头</li>
     * <li>{@link Level#BODY}: 打印日志最全</li>
     * </ul>
     */
    public enum Level {
        /**
         * No logs.
         */
        NONE,
        /**
         * Logs request and response lines.
         * 打印请求的方式和请求的路径
         */
        BASIC,
        /**
         * Logs request and response lines and their respective headers.
         * 会打印请求体的ContentType(内容类型)、ContentLength（内容长度）和请求头
         */
        HEADERS,
        /**
         * Logs request and response lines and their respective headers and bodies (if present).
         */
        BODY
    }

    /**
     * Event logger interface.
     */
    public interface Logger2 {
    }

    /**
     * Chooses which side's body is printed at BODY level: ALL prints both, REQUEST only the
     * request body, RESPONSE only the response body.
     */
    public enum LevelBody {
        ALL,
        REQUEST,
        RESPONSE
    }
}
