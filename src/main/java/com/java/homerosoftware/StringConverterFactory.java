/*
 * Plugs into Retrofit so that endpoints declared to return String receive the raw response body
 * decoded as UTF-8 text.
 */
package com.java.homerosoftware;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class StringConverterFactory extends Converter.Factory {

    public static StringConverterFactory create() {
        return new StringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == String.class) {
            return new StringBodyConverter();
        }
        // Returning null tells Retrofit this factory does not handle the type, so it moves on to
        // the next registered converter.
        return null;
    }

    public static class StringBodyConverter implements Converter<ResponseBody, String> {
        @Override
        public String convert(ResponseBody value) throws IOException {
            try {
                return new String(value.bytes(), "UTF-8");
            } finally {
                // Closing in finally releases the body even when reading it throws.
                value.close();
            }
        }
    }
}
