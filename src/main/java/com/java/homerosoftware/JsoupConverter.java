/*
 * Retrofit converter that parses an HTTP response body into a Jsoup Document, resolving relative
 * links against the base URL given at construction.
 */
package com.java.homerosoftware;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import retrofit2.Converter;

public class JsoupConverter implements Converter<ResponseBody, Document> {
    private final String baseUrl;

    public JsoupConverter(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Document convert(ResponseBody value) throws IOException {
        try {
            // A null charset lets Jsoup detect the encoding from the byte-order mark or a meta
            // tag.
            return Jsoup.parse(value.byteStream(), null, baseUrl);
        } finally {
            // Runs even when parsing throws, so the response is always closed.
            value.close();
        }
    }
}
