/*
 * Resolves a GoodStream page URL to a playable stream address by scraping the page, and can hand
 * that address to PlayerActivity. A public entry point first screens the URL by substring. It then
 * runs the direct scraper over iframes, scripts, video sources and data-src attributes. Only if
 * that finds nothing does it fall back to unpacking eval-packed JavaScript, broader regexes over
 * the whole page, and guessed API endpoints, each making its own requests. Each instance is
 * single-use: every public extraction path ends in selfDestruct, after which any method guarded by
 * checkDestruction throws IllegalStateException.
 */
package com.java.homerosoftware;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unpacker.JsUnpacker;

public class GoodStreamOne {
    /**
     * Set once by selfDestruct and never cleared; checkDestruction turns any later call into an
     * IllegalStateException, so callers need a new instance per URL.
     */
    private boolean destroyed = false;
    /**
     * Used only by the API-endpoint fallback; the page fetches go through Jsoup with their own
     * 15000 ms timeout. Nulled on destruction.
     */
    private OkHttpClient httpClient;
    /**
     * Matched as lowercase substrings anywhere in the URL, not as hosts, so the "/video/" entry
     * admits any URL whose path contains it.
     */
    private final List<String> goodStreamDomains = Arrays.asList(
            "goodstream.one",
            "goodstream.to",
            "goodstream.ws",
            "goodstream.pw",
            "goodstream.cloud",
            "/video/"
    );
    /**
     * Needed only to start PlayerActivity; cleared by selfDestruct so the instance stops holding
     * it.
     */
    private Context context;

    public GoodStreamOne() {
        // Redirects are followed, including between http and https, and each phase of a call times
        // out after 15 seconds.
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public GoodStreamOne(Context context) {
        this();
        this.context = context;
    }

    /**
     * Guard run at the top of nearly every method, including private helpers, so a destroyed
     * instance fails fast instead of reaching the nulled client or context.
     */
    private void checkDestruction() {
        if (destroyed) {
            throw new IllegalStateException("Esta instancia de GoodStreamOne ya fue utilizada y destruida. Crea una nueva instancia.");
        }
    }

    /**
     * Extracts a URL and immediately opens the player with it. Returns the URL, or null when the
     * domain check fails, nothing is found or an exception escapes. The context argument replaces
     * any context passed to the constructor.
     */
    public String extractAndOpen(String goodstreamUrl, Context context) {
        checkDestruction();
        this.context = context;

        if (!isGoodStreamDomain(goodstreamUrl)) {
            Log.d("GoodStreamOne", "No es dominio GoodStream: " + goodstreamUrl);
            // Rejecting the URL still destroys the instance, so the object cannot be reused for
            // another URL.
            selfDestruct();
            return null;
        }

        try {
            Log.d("GoodStreamOne", "Iniciando extracción directa para: " + goodstreamUrl);

            String directExtractedUrl = extractDirectVideoUrl(goodstreamUrl);

            if (directExtractedUrl != null) {
                Log.d("GoodStreamOne", "✅ URL encontrada (directa): " + directExtractedUrl);
                // The player is opened before selfDestruct because destruction nulls the context,
                // and openPlayerDirectly would then throw from checkDestruction.
                openPlayerDirectly(directExtractedUrl, "GoodStream");
                selfDestruct();
                return directExtractedUrl;
            }

            // Método de respaldo
            Log.d("GoodStreamOne", "Intentando métodos alternativos...");
            // The fallback chain only runs when the direct scraper found nothing; it makes its own
            // requests, so a miss here can mean several more network round trips.
            String extractedUrl = extractWithMultipleMethods(goodstreamUrl);

            if (extractedUrl != null) {
                Log.d("GoodStreamOne", "✅ URL encontrada (alternativa): " + extractedUrl);
                openPlayerDirectly(extractedUrl, "GoodStream");
                selfDestruct();
                return extractedUrl;
            } else {
                Log.d("GoodStreamOne", "❌ No se encontró URL de video");
                selfDestruct();
                return null;
            }

        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extracción: " + e.getMessage(), e);
            selfDestruct();
            return null;
        }
    }

    /**
     * Fetches the page once with browser-like headers and returns the first candidate from four
     * searches in fixed order: iframes, inline scripts, video source tags, then data-src
     * attributes. Any exception, including a failed fetch, yields null so the caller moves on to
     * the fallbacks.
     */
    private String extractDirectVideoUrl(String goodstreamUrl) {
        checkDestruction();
        try {
            // Scheme and host of the page, reused as Origin and Referer and as the prefix for
            // root-relative links.
            String mainDomain = getMainDomain(goodstreamUrl);
            Log.d("GoodStreamOne", "Dominio principal: " + mainDomain);

            // Headers de la petición
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36");
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            headers.put("Accept-Language", "es-ES,es;q=0.9,en;q=0.8");
            // Asks the server for an uncompressed body.
            headers.put("Accept-Encoding", "identity");
            headers.put("Connection", "keep-alive");
            headers.put("Origin", mainDomain);
            headers.put("Referer", mainDomain);
            headers.put("Sec-Fetch-Dest", "document");
            headers.put("Sec-Fetch-Mode", "navigate");
            headers.put("Sec-Fetch-Site", "same-origin");
            headers.put("Upgrade-Insecure-Requests", "1");
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
            headers.put("DNT", "1");
            headers.put("Sec-GPC", "1");

            Document doc = Jsoup.connect(goodstreamUrl)
                    .headers(headers)
                    .timeout(15000)
                    .get();

            // MÉTODO 1: Buscar en iframes
            Elements iframes = doc.select("iframe[src]");
            for (Element iframe : iframes) {
                String src = iframe.attr("src");
                // An iframe counts when its src names an .m3u8 or .mp4 file or merely contains
                // "goodstream", so the result can be an embed page rather than a media file.
                if (src.contains(".m3u8") || src.contains(".mp4") || src.contains("goodstream")) {
                    if (src.startsWith("//")) {
                        src = "https:" + src;
                    }
                    if (src.startsWith("/")) {
                        src = mainDomain + src;
                    }
                    Log.d("GoodStreamOne", "Encontrado en iframe: " + src);
                    return src;
                }
            }

            // MÉTODO 2: Buscar en scripts con patrones específicos de GoodStream
            Elements scripts = doc.select("script");
            // Scripts are scanned in document order, and all five patterns are tried on each
            // script before moving to the next. The first script with any hit wins, regardless of
            // which pattern matched.
            for (Element script : scripts) {
                String scriptContent = script.html();

                // Patrón sources: [{file: "URL", type: "video/..."}]
                Pattern goodstreamPattern = Pattern.compile("sources:\\s*\\[\\s*\\{\\s*file:\\s*\"([^\"]*)\"\\s*,\\s*type\\s*:\\s*\"video/.*?\"\\s*\\}\\s*\\]");
                Matcher goodstreamMatcher = goodstreamPattern.matcher(scriptContent);
                if (goodstreamMatcher.find()) {
                    String url = goodstreamMatcher.group(1).replace("\\/", "/");
                    Log.d("GoodStreamOne", "Encontrado en sources pattern: " + url);
                    return url;
                }

                // Patrón file: "URL" de video
                Pattern filePattern = Pattern.compile("file\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']");
                Matcher fileMatcher = filePattern.matcher(scriptContent);
                if (fileMatcher.find()) {
                    String url = fileMatcher.group(1).replace("\\/", "/");
                    Log.d("GoodStreamOne", "Encontrado en file pattern: " + url);
                    return url;
                }

                // Patrón para playerInstance.setup
                Pattern playerPattern = Pattern.compile("playerInstance\\.setup\\(\\s*\\{[^}]*file\\s*:\\s*[\"'](https?[^\"']+)[\"']");
                Matcher playerMatcher = playerPattern.matcher(scriptContent);
                if (playerMatcher.find()) {
                    String url = playerMatcher.group(1).replace("\\/", "/");
                    Log.d("GoodStreamOne", "Encontrado en playerInstance.setup: " + url);
                    return url;
                }

                // Buscar URLs directas de video en el código
                Pattern directPattern = Pattern.compile("(https?:[^\"'\\s]+\\.(m3u8|mp4)[^\"'\\s]*)");
                Matcher directMatcher = directPattern.matcher(scriptContent);
                if (directMatcher.find()) {
                    String url = directMatcher.group(1).replace("\\/", "/");
                    // Only the first bare media URL in the script is examined, and it is accepted
                    // only if it mentions goodstream; otherwise this script falls through to the
                    // variable pattern below.
                    if (url.contains("goodstream")) {
                        Log.d("GoodStreamOne", "Encontrado en direct pattern: " + url);
                        return url;
                    }
                }

                // Buscar en variables JavaScript comunes
                Pattern varPattern = Pattern.compile("(?:video_url|videoUrl|fileUrl|src)\\s*[=:]\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']");
                Matcher varMatcher = varPattern.matcher(scriptContent);
                if (varMatcher.find()) {
                    String url = varMatcher.group(1).replace("\\/", "/");
                    Log.d("GoodStreamOne", "Encontrado en variable pattern: " + url);
                    return url;
                }
            }

            // MÉTODO 3: Buscar en etiquetas video/source
            Elements videoSources = doc.select("video source[src]");
            for (Element source : videoSources) {
                String src = source.attr("src");
                if (src.contains(".m3u8") || src.contains(".mp4")) {
                    if (src.startsWith("//")) {
                        src = "https:" + src;
                    }
                    if (src.startsWith("/")) {
                        src = mainDomain + src;
                    }
                    Log.d("GoodStreamOne", "Encontrado en video source: " + src);
                    return src;
                }
            }

            // MÉTODO 4: Buscar en data attributes
            Elements dataSrcElements = doc.select("[data-src]");
            for (Element element : dataSrcElements) {
                String dataSrc = element.attr("data-src");
                if (dataSrc.contains(".m3u8") || dataSrc.contains(".mp4")) {
                    if (dataSrc.startsWith("//")) {
                        dataSrc = "https:" + dataSrc;
                    }
                    if (dataSrc.startsWith("/")) {
                        dataSrc = mainDomain + dataSrc;
                    }
                    Log.d("GoodStreamOne", "Encontrado en data-src: " + dataSrc);
                    return dataSrc;
                }
            }

            return null;

        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extractDirectVideoUrl: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Collects captured values from every match of every pattern into a map keyed "file", or
     * "video_url" for the pattern whose source text contains that word. Later matches overwrite
     * earlier ones, so under each key the last match of the last matching pattern is kept. An
     * error keeps whatever was collected so far.
     */
    private Map<String, String> extractVideoLinks(String javascriptCode) {
        checkDestruction();
        Map<String, String> links = new HashMap<>();

        try {
            // Patrones para encontrar video links en JS
            Pattern[] patterns = {
                    Pattern.compile("[\"']file[\"']\\s*:\\s*[\"'](.*?)[\"']"),
                    Pattern.compile("file\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                    Pattern.compile("source[\"']?\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                    Pattern.compile("sources:\\s*\\[\\s*\\{\\s*file:\\s*\"([^\"]*)\"\\s*\\}\\s*\\]"),
                    Pattern.compile("video_url\\s*[=:]\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                    Pattern.compile("playerInstance\\.setup\\(\\s*\\{[^}]*file\\s*:\\s*[\"'](.*?)[\"']")
            };

            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(javascriptCode);
                while (matcher.find()) {
                    String key = "file";
                    if (pattern.toString().contains("video_url")) key = "video_url";
                    links.put(key, matcher.group(1));
                }
            }

        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extractVideoLinks: " + e.getMessage(), e);
        }
        return links;
    }

    /**
     * Wraps JsUnpacker; if unpacking throws, the packed code itself is returned so the link
     * patterns still run over it.
     */
    private String unpackJavaScript(String packedJS) {
        checkDestruction();
        try {
            JsUnpacker unpacker = new JsUnpacker(packedJS);
            return unpacker.unpack();
        } catch (Exception e) {
            // Si falla el desempaquetado se devuelve el código original
        }
        return packedJS;
    }

    /**
     * Fetches the page a second time and looks for eval-packed JavaScript in the serialized HTML.
     * It unpacks that code and picks a link from the extracted map by key priority, taking any
     * remaining entry as a last resort. Relative links are resolved against the page's scheme and
     * host.
     */
    private String extractWithUnpacking(String url) {
        checkDestruction();
        try {
            String mainDomain = getMainDomain(url);
            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                    .header("Referer", mainDomain)
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .timeout(15000)
                    .get();
            // The serialized document rather than the raw response; findPackedJS matches against
            // this text, script tags included.
            String pageCode = doc.toString();
            String packedJS = findPackedJS(pageCode);

            if (packedJS != null) {
                Log.d("GoodStreamOne", "Encontrado JavaScript empaquetado");
                String unpackedJS = unpackJavaScript(packedJS);
                if (unpackedJS != null) {
                    Map<String, String> links = extractVideoLinks(unpackedJS);
                    String videoLink = links.get("file");
                    if (videoLink == null) videoLink = links.get("source");
                    if (videoLink == null) videoLink = links.get("video_url");

                    if (videoLink == null && !links.isEmpty()) {
                        videoLink = links.values().iterator().next();
                    }
                    if (videoLink != null) {
                        if (videoLink.startsWith("//")) {
                            return "https:" + videoLink;
                        } else if (videoLink.startsWith("/")) {
                            return mainDomain + videoLink;
                        }
                        return videoLink;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extractWithUnpacking: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns group 1 of the first match of the first pattern that matches, which is the script
     * body without its closing tag. Returns null when none match or matching throws. The first two
     * patterns look for the usual packer function header; the last two accept any script starting
     * with eval( whose body contains no '<'.
     */
    private String findPackedJS(String html) {
        checkDestruction();
        try {
            Pattern[] patterns = {
                    Pattern.compile("(eval\\(function\\(p,a,c,k,e,d\\)(.|\\n)*?)</script>"),
                    Pattern.compile("(eval\\(function\\(p,a,c,k,e,r\\)(.|\\n)*?)</script>"),
                    Pattern.compile("<script[^>]*>(eval\\([^<]*)</script>", Pattern.DOTALL),
                    Pattern.compile("javascript\"[^>]*>(eval\\([^<]*)</script>", Pattern.DOTALL)
            };
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
        } catch (Exception e) {
            // Sin JavaScript empaquetado
        }
        return null;
    }

    /**
     * Tries four guessed endpoints on the page's host in order. Returns the first quoted file,
     * url, src or video_url value found in a successful response body.
     */
    private String extractWithApiCall(String goodstreamUrl) {
        checkDestruction();
        try {
            String mainDomain = getMainDomain(goodstreamUrl);
            // Endpoints de API a probar
            String[] apiEndpoints = {
                    "/api/video",
                    "/api/stream",
                    "/ajax/load",
                    "/player/api"
            };

            for (String endpoint : apiEndpoints) {
                try {
                    String apiUrl = mainDomain + endpoint + "?url=" + URLEncoder.encode(goodstreamUrl, "UTF-8");

                    Request apiRequest = new Request.Builder()
                            .url(apiUrl)
                            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                            .header("Referer", goodstreamUrl)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .build();

                    // try-with-resources closes the response. A non-2xx status, a missing body or
                    // no match moves on to the next endpoint, as does any exception caught below.
                    try (Response response = httpClient.newCall(apiRequest).execute()) {
                        if (response.isSuccessful() && response.body() != null) {
                            String jsonResponse = response.body().string();

                            // Buscar URL en la respuesta JSON
                            Pattern jsonPattern = Pattern.compile("\"(?:file|url|src|video_url)\"\\s*:\\s*\"([^\"]+)\"");
                            Matcher jsonMatcher = jsonPattern.matcher(jsonResponse);
                            if (jsonMatcher.find()) {
                                String url = jsonMatcher.group(1).replace("\\/", "/");
                                Log.d("GoodStreamOne", "Encontrado en API call: " + url);
                                return url;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Continuar con siguiente endpoint
                }
            }
        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extractWithApiCall: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Runs the fallbacks in fixed order and returns the first non-null result: unpacking packed
     * scripts, then regexes over the whole page, then API endpoints.
     */
    private String extractWithMultipleMethods(String goodstreamUrl) {
        checkDestruction();
        // Método 1: JavaScript ofuscado (packedJS)
        String url = extractWithUnpacking(goodstreamUrl);
        if (url != null) return url;

        // Método 2: Patrones específicos
        url = extractWithSpecificPatterns(goodstreamUrl);
        if (url != null) return url;

        // Método 3: API calls
        url = extractWithApiCall(goodstreamUrl);
        if (url != null) return url;

        return null;
    }

    /**
     * Fetches the page again and runs the patterns over the whole serialized HTML in array order.
     * Any https .m3u8 link anywhere in the page is therefore taken before the goodstream-specific
     * or player-setup patterns are tried.
     */
    private String extractWithSpecificPatterns(String goodstreamUrl) {
        checkDestruction();
        try {
            String[] patronesEspecificos = {
                    // Patrones de URLs de video
                    "https://[^\"'\\s]+\\.m3u8[^\"'\\s]*",
                    "https://[^\"'\\s]+\\.mp4[^\"'\\s]*",
                    "https://[^\"'\\s]*goodstream[^\"'\\s]*\\.(m3u8|mp4)[^\"'\\s]*",
                    // Patrones en JavaScript
                    "file[\"']?\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']",
                    "sources:\\s*\\[\\s*\\{\\s*file:\\s*\"(https?[^\"]+)\"\\s*\\}\\s*\\]",
                    "playerInstance\\.setup\\(\\s*\\{[^}]*file\\s*:\\s*[\"'](https?[^\"']+)[\"']",
                    "video_url\\s*[=:]\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"
            };

            Document doc = Jsoup.connect(goodstreamUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                    .timeout(15000)
                    .get();

            String html = doc.toString();

            for (String patronStr : patronesEspecificos) {
                Pattern pattern = Pattern.compile(patronStr);
                Matcher matcher = pattern.matcher(html);

                if (matcher.find()) {
                    String url;
                    // Patterns whose text contains file, sources or video_url carry the URL in
                    // group 1. The first three match the URL itself, so the whole match, group 0,
                    // is used.
                    if (patronStr.contains("file") || patronStr.contains("sources") || patronStr.contains("video_url")) {
                        url = matcher.group(1).replace("\\/", "/");
                    } else {
                        url = matcher.group(0).replace("\\/", "/");
                    }

                    // Same resolution of protocol-relative and root-relative links as in the
                    // direct scraper.
                    if (url.startsWith("//")) {
                        url = "https:" + url;
                    } else if (url.startsWith("/")) {
                        url = getMainDomain(goodstreamUrl) + url;
                    }

                    Log.d("GoodStreamOne", "Encontrado con pattern '" + patronStr + "': " + url);
                    return url;
                }
            }

            return null;

        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extractWithSpecificPatterns: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Starts PlayerActivity with the URL in the "videoUrl" extra and the label in "source". Does
     * nothing without a context, and a failure to start is only logged, so callers still return
     * the URL.
     */
    private void openPlayerDirectly(String videoUrl, String source) {
        checkDestruction();
        if (context == null) {
            Log.e("GoodStreamOne", "Context es null, no se puede abrir PlayerActivity");
            return;
        }

        try {
            Log.d("GoodStreamOne", "🎬 Abriendo PlayerActivity directamente con URL: " + videoUrl);
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("videoUrl", videoUrl);
            intent.putExtra("source", source);
            // NEW_TASK lets the activity be started from a non-Activity context such as the
            // application context; CLEAR_TOP drops activities above an existing PlayerActivity in
            // the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

            Log.d("GoodStreamOne", "✅ PlayerActivity iniciado exitosamente");
        } catch (Exception e) {
            Log.e("GoodStreamOne", "❌ Error abriendo PlayerActivity: " + e.getMessage(), e);
        }
    }

    /**
     * Case-insensitive substring test against the list. Null is rejected, so the public entry
     * points destroy the instance and return null for it.
     */
    private boolean isGoodStreamDomain(String url) {
        checkDestruction();
        if (url == null) return false;
        String lowerUrl = url.toLowerCase();
        for (String domain : goodStreamDomains) {
            if (lowerUrl.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    private String getMainDomain(String url) {
        checkDestruction();
        try {
            URL urlObj = new URL(url);
            return urlObj.getProtocol() + "://" + urlObj.getHost();
        } catch (Exception e) {
            return "https://goodstream.one";
        }
    }

    /**
     * Idempotent teardown. It marks the instance destroyed, shuts down the client's dispatcher
     * executor, evicts pooled connections, closes any cache, then drops the client and context
     * references. Cleanup errors are ignored so they cannot stop the references from being reset.
     */
    private void selfDestruct() {
        if (destroyed) return;

        destroyed = true;

        if (httpClient != null) {
            try {
                httpClient.dispatcher().executorService().shutdown();
                httpClient.connectionPool().evictAll();
                if (httpClient.cache() != null) {
                    httpClient.cache().close();
                }
            } catch (Exception e) {
                // Ignorar excepciones de limpieza
            }
            httpClient = null;
        }

        context = null;

        // Only a request to the runtime; collection is not guaranteed.
        System.gc();

        Log.d("GoodStreamOne", "✅ Instancia autodestruida");
    }

    /**
     * Extraction without opening the player.
     */
    public String extractVideoUrl(String goodstreamUrl) {
        return extractVideoUrl(goodstreamUrl, null);
    }

    /**
     * Same search as extractAndOpen, but it only returns the URL and never starts an activity; the
     * instance is destroyed on every path.
     */
    public String extractVideoUrl(String goodstreamUrl, Context context) {
        checkDestruction();

        if (!isGoodStreamDomain(goodstreamUrl)) {
            selfDestruct();
            return null;
        }

        try {
            // Método directo rápido
            String url = extractDirectVideoUrl(goodstreamUrl);
            if (url != null) {
                selfDestruct();
                return url;
            }

            // Métodos alternativos
            url = extractWithMultipleMethods(goodstreamUrl);
            selfDestruct();
            return url;

        } catch (Exception e) {
            Log.e("GoodStreamOne", "Error en extractVideoUrl: " + e.getMessage(), e);
            selfDestruct();
            return null;
        }
    }
}
