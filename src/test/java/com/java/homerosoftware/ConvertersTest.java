/*
 * Checks that a Retrofit client built with StringConverterFactory and a factory returning
 * JsoupConverter reads one served page both as raw text and as a parsed Document whose links
 * resolve against the page URL.
 */
package com.java.homerosoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import org.jsoup.nodes.Document;
import org.junit.Test;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/** Job 15: Retrofit with the app's converters, against a local server. */
public class ConvertersTest {

    /**
     * Both calls hit the same relative path, resolved against a base URL that ends in /.
     */
    interface Site {
        @GET("page") Call<String> text();

        @GET("page") Call<Document> document();
    }

    @Test
    public void stringAndJsoupConvertersReadTheBody() throws Exception {
        String html = "<html><head><title>Inicio</title></head><body><a href=\"/next\">next</a></body></html>";
        try (Behind.Server server = new Behind.Server(false).page("/page", html)) {
            // Retrofit asks the factories in order and uses the first converter that is not null.
            // StringConverterFactory gives none for Document, as the last assertion checks, so
            // Document bodies reach the second factory.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(server.base + "/")
                    .addConverterFactory(StringConverterFactory.create())
                    .addConverterFactory(new Converter.Factory() {
                        @Override
                        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                                                Retrofit retrofit) {
                            return type == Document.class ? new JsoupConverter(server.base + "/page") : null;
                        }
                    })
                    .build();
            Site site = retrofit.create(Site.class);
            assertEquals(html, site.text().execute().body());
            Document document = site.document().execute().body();
            assertEquals("Inicio", document.title());
            // The relative /next resolves against the URL handed to JsoupConverter.
            assertEquals(server.base + "/next", document.selectFirst("a").absUrl("href"));
            assertNull(StringConverterFactory.create().responseBodyConverter(Document.class, new Annotation[0], retrofit));
        }
    }
}
