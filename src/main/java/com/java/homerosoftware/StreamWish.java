/*
 * Resolves an HLS playlist URL from a page on one of the listed hosts. extractVideoUrl checks the
 * domain, then runs extractInternal up to three times, 600 ms apart. Each attempt fetches the page
 * with jsoup and looks for a quoted .m3u8 URL: first in the raw HTML, then in the first
 * eval-packed script after unpacking, then in each script element. As a last step it fetches the
 * first iframe with OkHttp and repeats the HTML and packed-script search there. Failures at every
 * stage become null instead of exceptions.
 */
package com.java.homerosoftware;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unpacker.JsUnpacker;
import util.UrlJoiner;

/**
 * Extractor de enlaces m3u8 para dominios de StreamWish.
 */
public class StreamWish {

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36";
    /**
     * Applied to connect, read, write and the whole call in OkHttp, and as 4000 ms to the jsoup
     * connection.
     */
    private static final int TIMEOUT_SECONDS = 4;
    /**
     * Three attempts with a pause only between them, which adds at most two sleeps, or 1.2 s.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 600L;

    // Dominios principales de StreamWish
    private final List<String> streamWishDomains = Arrays.asList(
        "hgplaycdn.com",
        "mediahost.example",
        "dumbalag.com"
    );

    /**
     * Used by requestFast for the iframe fetch, while the main page goes through jsoup.
     */
    private final OkHttpClient httpClient;

    public StreamWish() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    /**
     * Referer is set to the page's own URL; extractFromIframe swaps in the parent page for its
     * request.
     */
    private Map<String, String> buildHeaders(String referer) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "*/*");
        headers.put("Accept-Language", "en-US,en;q=0.9");
        headers.put("Referer", referer);
        return headers;
    }

    private String extractFromUnpacked(String unpacked) {
        if (unpacked == null) {
            return null;
        }

        // Prioridad: se elige el hlsN con el número más bajo
        Pattern hlsPattern = Pattern.compile("\"hls(\\d+)\"\\s*:\\s*\"(https:[^\"]+\\.m3u8[^\"]*)\"");
        Matcher matcher = hlsPattern.matcher(unpacked);

        String bestUrl = null;
        int minHlsNum = Integer.MAX_VALUE;

        while (matcher.find()) {
            String hlsNum = matcher.group(1);
            String url = matcher.group(2);

            if (hlsNum != null && url != null) {
                int num = Integer.parseInt(hlsNum);
                if (num < minHlsNum) {
                    minHlsNum = num;
                    bestUrl = url;
                }
            }
        }

        if (bestUrl != null) {
            return bestUrl.replace("\\/", "/");
        }

        // Fallback
        return findM3u8(unpacked);
    }

    /**
     * Copies the headers, so the caller's map keeps its own Referer. Only the first eval script is
     * tried, and a non-2xx response or a network error yields null.
     */
    private String extractFromIframe(String iframeUrl, String parentReferer, Map<String, String> headers) {
        Map<String, String> iframeHeaders = new HashMap<>(headers);
        iframeHeaders.put("Referer", parentReferer);

        String html = requestFast(iframeUrl, iframeHeaders);
        if (html == null) {
            return null;
        }

        // Buscar m3u8 directo
        String m3u8 = findM3u8(html);
        if (m3u8 != null) {
            return m3u8;
        }

        // Buscar en scripts
        Pattern jsPattern = Pattern.compile("<script[^>]*>(eval.*?)</script>", Pattern.DOTALL);
        Matcher jsMatcher = jsPattern.matcher(html);
        
        if (jsMatcher.find()) {
            String jsEval = jsMatcher.group(1);
            if (jsEval != null) {
                String unpacked = unpackJavaScript(jsEval);
                return extractFromUnpacked(unpacked);
            }
        }

        return null;
    }

    /**
     * ignoreHttpErrors lets error pages still be parsed for links. Any exception, including a
     * timeout, is caught here and turns the attempt into null, so extractVideoUrl simply retries.
     */
    private String extractInternal(String url) {
        try {
            Map<String, String> headers = buildHeaders(url);

            Connection connection = Jsoup.connect(url)
                    .headers(headers)
                    .timeout(TIMEOUT_SECONDS * 1000)
                    .ignoreHttpErrors(true);

            Document document = connection.get();
            String htmlContent = document.html();

            // Buscar m3u8 en HTML
            String m3u8Url = findM3u8(htmlContent);
            if (m3u8Url != null) {
                return m3u8Url;
            }

            // Buscar en scripts empaquetados con eval
            Pattern scriptPattern = Pattern.compile("<script[^>]*>(eval.*?)</script>", Pattern.DOTALL);
            Matcher scriptMatcher = scriptPattern.matcher(htmlContent);
            
            if (scriptMatcher.find()) {
                String jsEval = scriptMatcher.group(1);
                if (jsEval != null) {
                    String unpacked = unpackJavaScript(jsEval);
                    String urlFromUnpacked = extractFromUnpacked(unpacked);
                    if (urlFromUnpacked != null) {
                        return urlFromUnpacked;
                    }
                }
            }

            // Buscar en otros scripts
            Elements scripts = document.select("script");
            for (Element script : scripts) {
                String scriptContent = script.html();
                String foundUrl = findM3u8(scriptContent);
                if (foundUrl != null) {
                    return foundUrl;
                }
            }

            // Buscar iframe
            Element iframe = document.selectFirst("iframe[src]");
            if (iframe != null) {
                String src = iframe.attr("src");
                String iframeUrl = normalizeUrl(src, url);
                return extractFromIframe(iframeUrl, url, headers);
            }

        } catch (Exception e) {
        }

        return null;
    }

    private String findM3u8(String content) {
        if (content == null) {
            return null;
        }

        Pattern[] patterns = {
            Pattern.compile("\"(https?://[^\"]+\\.m3u8[^\"]*)\"", Pattern.CASE_INSENSITIVE),
            Pattern.compile("'(https?://[^']+\\.m3u8[^']*)'", Pattern.CASE_INSENSITIVE)
        };

        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                String url = matcher.group(1);
                if (url != null) {
                    return url.replace("\\/", "/");
                }
            }
        }

        return null;
    }

    private String getMainDomain(String hostUrl) {
        try {
            URL url = new URL(hostUrl);
            return url.getProtocol() + "://" + url.getHost();
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isStreamWishDomain(String url) {
        if (url == null) {
            return false;
        }
        String lowerUrl = url.toLowerCase();
        for (String domain : streamWishDomains) {
            if (lowerUrl.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    private String normalizeUrl(String url, String hostUrl) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http")) {
            return url;
        }
        if (url.startsWith("//")) {
            return "https:" + url;
        }
        return UrlJoiner.join(new StringBuilder(), getMainDomain(hostUrl), url);
    }

    /**
     * Returns a body only for 2xx responses. try-with-resources closes the response, and
     * exceptions give null.
     */
    private String requestFast(String url, Map<String, String> headers) {
        Request.Builder requestBuilder = new Request.Builder().url(url);

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);

        try (Response response = call.execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            }
        } catch (Exception e) {
            // Ignorar
        }

        return null;
    }

    /**
     * An unpacking failure gives null, which extractFromUnpacked returns unchanged.
     */
    private String unpackJavaScript(String jsEval) {
        try {
            JsUnpacker unpacker = new JsUnpacker(jsEval);
            return unpacker.unpack();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extrae el enlace m3u8 de un enlace de StreamWish.
     * Reintenta hasta 3 veces si no encuentra el enlace.
     */
    public String extractVideoUrl(String videoUrl) {
        // A URL that is not on a listed host returns null without any network request.
        if (!isStreamWishDomain(videoUrl)) {
            return null;
        }

        String result = null;

        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                result = extractInternal(videoUrl);

                // Only a result that contains a lowercase ".m3u8" ends the loop early.
                if (result != null && result.contains(".m3u8")) {
                    return result;
                }
            } catch (Exception e) {
                // Continuar con reintento
            }

            if (attempt < MAX_RETRIES) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the retries stop; the last result is
                    // returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // The value from the final attempt that ran, normally null when no attempt succeeded.
        return result;
    }
}
