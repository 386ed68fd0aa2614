/*
 * Serializes an object into a JSON request body. The type adapter writes through Gson's JsonWriter
 * into an in-memory okio Buffer as UTF-8, and the bytes become a RequestBody with media type
 * application/json; charset=UTF-8. gson and adapter must both be set before convert is called.
 */
package net.valnelor;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

public final class GsonRequestBodyConverter<T> implements Converter {
    public Gson gson;
    public TypeAdapter<T> adapter;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public final Object convert(Object obj) throws IOException {
        Buffer buffer = new Buffer();
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(buffer.outputStream(), UTF_8);
        JsonWriter jsonWriterNewJsonWriter = this.gson.newJsonWriter(outputStreamWriter);
        this.adapter.write(jsonWriterNewJsonWriter, (T) obj);
        // Closing the writer flushes the characters buffered in the OutputStreamWriter into the
        // Buffer. Reading the bytes before this could miss trailing output.
        jsonWriterNewJsonWriter.close();
        return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteArray());
    }
}
