/*
 * A Retrofit converter factory built on one shared Gson. Request bodies get a
 * GsonRequestBodyConverter holding the adapter for the declared type. Response bodies get a
 * PrivacyAlertCallback holding the Gson and the raw type. gson must be set first, or
 * requestBodyConverter throws NullPointerException.
 */
package net.valnelor;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import com.oplus.rensalia.settings.module.PrivacyAlertCallback;

public final class GsonConverterFactory extends Converter.Factory {
    public Gson gson;

    @Override
    public final Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotationArr, Annotation[] annotationArr2, Retrofit retrofit) {
        // The adapter is looked up once per declared type and reused for every body converted. The
        // annotations and the Retrofit instance are ignored.
        TypeAdapter adapter = this.gson.getAdapter(TypeToken.get(type));
        GsonRequestBodyConverter gsonRequestBodyConverter = new GsonRequestBodyConverter();
        gsonRequestBodyConverter.gson = this.gson;
        gsonRequestBodyConverter.adapter = adapter;
        return gsonRequestBodyConverter;
    }

    @Override
    public final Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotationArr, Retrofit retrofit) {
        PrivacyAlertCallback privacyAlertCallback = new PrivacyAlertCallback();
        privacyAlertCallback.gson = this.gson;
        privacyAlertCallback.type = type;
        return privacyAlertCallback;
    }
}
