/*
 * Takes a page URL, checks it against a short list of supported domains, fetches the page with
 * Jsoup and searches it for an .m3u8 or .mp4 stream URL. A direct pass looks at iframes, script
 * text and video source elements; if that finds nothing, a fallback fetches the page again to
 * unpack eval-packed JavaScript, then fetches once more to run regexes over the whole serialised
 * HTML. extractAndOpen also starts PlayerActivity with the URL it finds. Every public entry point
 * ends in selfDestruct, so an instance serves exactly one call. After that, checkDestruction,
 * which nearly every method runs first, makes any further use throw IllegalStateException.
 */
package com.java.homerosoftware;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unpacker.JsUnpacker;

public class LuluVdo {
    
    /**
     * Shut down and set to null by selfDestruct.
     */
    private OkHttpClient httpClient;
    /**
     * Needed only by openPlayerDirectly to start the player activity; cleared by selfDestruct.
     */
    private Context context;
    /**
     * One-way flag: set by selfDestruct and never reset, so a destroyed instance cannot be reused.
     */
    private boolean destroyed = false;
    
    // Dominios soportados
    private final List<String> luluVdoDomains = Arrays.asList(
        "luluvdo.com",
        "luluvdoo.com",
        "luluvid.com"
    );
    
    public LuluVdo() {
        // Redirects and 15-second connect, read and write timeouts are fixed here for the life of
        // the instance.
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }
    
    public LuluVdo(Context context) {
        // Calls the no-argument constructor first so the HTTP client is built before the context
        // is stored.
        this();
        this.context = context;
    }
    
    /**
     * Guards every entry point and helper; the message tells the caller to create a new instance.
     */
    private void checkDestruction() {
        if (destroyed) {
            throw new IllegalStateException("Esta instancia de LuluVdo ya fue utilizada y destruida. Crea una nueva instancia.");
        }
    }
    
    // ========== MÉTODOS PRINCIPALES ==========
    
    public String extractAndOpen(String pageUrl, Context context) {
        checkDestruction();
        // Replaces any context given to the constructor; openPlayerDirectly reads this field.
        this.context = context;
        
        // A rejected URL still destroys the instance, so a second attempt needs a new object.
        if (!isLuluVdoDomain(pageUrl)) {
            Log.d("LuluVdo", "No es dominio LuluVdo: " + pageUrl);
            selfDestruct();
            return null;
        }
        
        try {
            Log.d("LuluVdo", "Iniciando extracción directa para: " + pageUrl);
            
            // Returns null both when nothing matches and when the fetch fails, since it catches
            // its own exceptions.
            String videoUrl = extractDirectVideoUrl(pageUrl);
            
            if (videoUrl != null) {
                Log.d("LuluVdo", "✅ URL encontrada (directa): " + videoUrl);
                // Must run before selfDestruct, which clears the context and sets the flag that
                // makes openPlayerDirectly's own check throw.
                openPlayerDirectly(videoUrl, "LuluVdo");
                selfDestruct(); // Autodestruir después de abrir el reproductor
                return videoUrl;
            } else {
                Log.d("LuluVdo", "Intentando métodos alternativos...");
                // The fallback fetches the page again, once per strategy, rather than reusing the
                // first document.
                videoUrl = extractWithMultipleMethods(pageUrl);
                
                if (videoUrl != null) {
                    Log.d("LuluVdo", "✅ URL encontrada (alternativa): " + videoUrl);
                    openPlayerDirectly(videoUrl, "LuluVdo");
                    selfDestruct();
                    return videoUrl;
                } else {
                    Log.d("LuluVdo", "❌ No se encontró URL de video");
                    selfDestruct();
                    return null;
                }
            }
            
        } catch (Exception e) {
            // Any exception, including an IllegalStateException from a helper's check, ends in
            // null and a destroyed instance.
            Log.e("LuluVdo", "Error en extracción: " + e.getMessage(), e);
            selfDestruct();
            return null;
        }
    }
    
    /**
     * Passes a null context; this path returns the URL but never opens a player.
     */
    public String extractVideoUrl(String pageUrl) {
        return extractVideoUrl(pageUrl, null);
    }
    
    /**
     * Same search order as extractAndOpen, without starting an activity; the instance is destroyed
     * on every outcome.
     */
    public String extractVideoUrl(String pageUrl, Context context) {
        checkDestruction();
        
        if (!isLuluVdoDomain(pageUrl)) {
            selfDestruct();
            return null;
        }
        
        try {
            String result = extractDirectVideoUrl(pageUrl);
            if (result == null) {
                result = extractWithMultipleMethods(pageUrl);
            }
            selfDestruct();
            return result;
        } catch (Exception e) {
            selfDestruct();
            return null;
        }
    }
    
    // ========== MÉTODOS PRIVADOS ==========
    
    private String extractDirectVideoUrl(String iframeUrl) {
        checkDestruction();
        
        try {
            String mainDomain = getMainDomain(iframeUrl);
            Log.d("LuluVdo", "Dominio principal: " + mainDomain);
            
            // Headers específicos para LuluVdo
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36");
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            headers.put("Accept-Language", "es-ES,es;q=0.9,en;q=0.8");
            // "identity" asks the server for an uncompressed body.
            headers.put("Accept-Encoding", "identity");
            headers.put("Connection", "keep-alive");
            // Origin is one fixed host, independent of the page URL, while Referer follows the
            // page's own host.
            headers.put("Origin", "https://lulustream.com");
            headers.put("Referer", mainDomain);
            headers.put("Sec-Fetch-Dest", "document");
            headers.put("Sec-Fetch-Mode", "navigate");
            headers.put("Sec-Fetch-Site", "same-origin");
            headers.put("Upgrade-Insecure-Requests", "1");
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
            headers.put("DNT", "1");
            headers.put("Sec-GPC", "1");
            
            // Hacer request con Jsoup
            Document doc = Jsoup.connect(iframeUrl)
                    .headers(headers)
                    .timeout(15000)
                    .get();
            
            // Buscar en iframes src
            Elements iframes = doc.select("iframe[src]");
            // Iframes are checked before scripts, so a matching iframe wins even if a script also
            // holds a URL.
            for (Element iframe : iframes) {
                // absUrl resolves relative src values against the document's base; it yields an
                // empty string when it cannot, which then fails both checks.
                String src = iframe.absUrl("src");
                // Substring test, so ".mp4" in a query string also matches.
                if (src.contains(".m3u8") || src.contains(".mp4")) {
                    Log.d("LuluVdo", "Encontrado en iframe: " + src);
                    return src;
                }
            }
            
            // Buscar en scripts
            Elements scripts = doc.select("script");
            for (Element script : scripts) {
                // Raw script text, not escaped, so JSON-style "\/" sequences are still present.
                String html = script.html();
                
                // Patrón específico para sources
                Pattern pattern = Pattern.compile("sources:\\s*\\[\\s*\\{\\s*file:\\s*\"([^\"]*)\"\\s*\\}\\s*\\]");
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    String url = matcher.group(1).replace("\\/", "/");
                    Log.d("LuluVdo", "Encontrado en sources pattern: " + url);
                    return url;
                }
                
                // Patrón file:
                pattern = Pattern.compile("file\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']");
                matcher = pattern.matcher(html);
                if (matcher.find()) {
                    String url = matcher.group(1).replace("\\/", "/");
                    Log.d("LuluVdo", "Encontrado en file pattern: " + url);
                    return url;
                }
                
                // Patrón directo m3u8/mp4
                pattern = Pattern.compile("(https?:[^\"'\\s]+\\.(m3u8|mp4)[^\"'\\s]*)");
                matcher = pattern.matcher(html);
                if (matcher.find()) {
                    String url = matcher.group(1).replace("\\/", "/");
                    Log.d("LuluVdo", "Encontrado en direct pattern: " + url);
                    return url;
                }
            }
            
            // Buscar en elementos <source>
            Elements sources = doc.select("video source[src]");
            for (Element source : sources) {
                String src = source.absUrl("src");
                if (src.contains(".m3u8") || src.contains(".mp4")) {
                    Log.d("LuluVdo", "Encontrado en video source: " + src);
                    return src;
                }
            }
            
        } catch (Exception e) {
            // Network errors, non-success HTTP statuses and timeouts all end here and the method
            // returns null.
            Log.e("LuluVdo", "Error en extractDirectVideoUrl: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Unpacking is tried before plain pattern search; each step does its own page fetch.
     */
    private String extractWithMultipleMethods(String iframeUrl) {
        checkDestruction();
        
        // Método 1: Buscar JavaScript empaquetado
        String videoUrl = extractWithUnpacking(iframeUrl);
        if (videoUrl != null) return videoUrl;
        
        // Método 2: Buscar patrones específicos
        videoUrl = extractWithSpecificPatterns(iframeUrl);
        if (videoUrl != null) return videoUrl;
        
        return null;
    }
    
    private String extractWithSpecificPatterns(String iframeUrl) {
        checkDestruction();
        
        try {
            // Tried in order and the first match wins, so any https .m3u8 URL in the page takes
            // priority over an .mp4 one or a file/sources entry.
            String[] patterns = {
                "https://[^\"'\\s]+\\.m3u8[^\"'\\s]*",
                "https://[^\"'\\s]+\\.mp4[^\"'\\s]*",
                "https://[^\"'\\s]*luluvdo[^\"'\\s]*\\.m3u8[^\"'\\s]*",
                "file[\"']?\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']",
                "sources:\\s*\\[\\s*\\{\\s*file:\\s*\"(https?[^\"]+)\"\\s*\\}\\s*\\]",
            };
            
            Document doc = Jsoup.connect(iframeUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                    .timeout(15000)
                    .get();
            
            // Patterns run over Jsoup's re-serialised HTML, covering attributes and script text
            // together, not the raw response bytes.
            String html = doc.toString();
            
            for (String patternStr : patterns) {
                Pattern pattern = Pattern.compile(patternStr);
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    // Bare-URL patterns take the whole match; patterns whose text contains "file"
                    // or "sources" put the URL in capture group 1.
                    String url = matcher.group(0);
                    if (patternStr.contains("file") || patternStr.contains("sources")) {
                        url = matcher.group(1);
                    }
                    url = url.replace("\\/", "/");
                    Log.d("LuluVdo", "Encontrado con pattern '" + patternStr + "': " + url);
                    return url;
                }
            }
            
        } catch (Exception e) {
            Log.e("LuluVdo", "Error en extractWithSpecificPatterns: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    private String extractWithUnpacking(String iframeUrl) {
        checkDestruction();
        
        try {
            // Serves both as the Referer and as the prefix for root-relative URLs below.
            String mainDomain = getMainDomain(iframeUrl);
            
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36");
            headers.put("Referer", mainDomain);
            headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            
            Document doc = Jsoup.connect(iframeUrl)
                    .headers(headers)
                    .timeout(15000)
                    .get();
            
            // Serialised rather than raw, so a match depends on how Jsoup writes the document back
            // out.
            String html = doc.toString();
            
            String packedJS = findPackedJS(html);
            if (packedJS != null) {
                Log.d("LuluVdo", "Encontrado JavaScript empaquetado");
                String unpacked = unpackJavaScript(packedJS);
                if (unpacked != null) {
                    Map<String, String> links = extractVideoLinks(unpacked);
                    // Prefers a "file" entry, then a "source" entry.
                    String videoUrl = links.get("file");
                    if (videoUrl == null) videoUrl = links.get("source");
                    if (videoUrl == null && !links.isEmpty()) {
                        videoUrl = links.values().iterator().next();
                    }
                    
                    if (videoUrl != null) {
                        if (videoUrl.startsWith("/")) {
                            videoUrl = mainDomain + videoUrl;
                        }
                        return videoUrl;
                    }
                }
            }
            
        } catch (Exception e) {
            Log.e("LuluVdo", "Error en extractWithUnpacking: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Returns capture group 1 of the first pattern that matches: the text from "eval(" up to, but
     * not including, the closing script tag.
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
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * If the unpacker throws, the packed text is returned as is, so extractVideoLinks scans the
     * still-packed code.
     */
    private String unpackJavaScript(String packedJS) {
        checkDestruction();
        
        try {
            JsUnpacker unpacker = new JsUnpacker(packedJS);
            return unpacker.unpack();
        } catch (Exception e) {
            return packedJS;
        }
    }
    
    private Map<String, String> extractVideoLinks(String unpackedCode) {
        checkDestruction();
        
        Map<String, String> links = new HashMap<>();
        
        try {
            Pattern[] patterns = {
                Pattern.compile("[\"']file[\"']\\s*:\\s*[\"'](.*?)[\"']"),
                Pattern.compile("file\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                Pattern.compile("source[\"']?\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                Pattern.compile("sources:\\s*\\[\\s*\\{\\s*file:\\s*\"([^\"]*)\"\\s*\\}\\s*\\]")
            };
            
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(unpackedCode);
                while (matcher.find()) {
                    // Compared by reference: only the third pattern stores under "source"; all the
                    // others store under "file".
                    String key = pattern == patterns[2] ? "source" : "file";
                    String value = matcher.group(1);
                    links.put(key, value);
                }
            }
        } catch (Exception e) {
            Log.e("LuluVdo", "Error en extractVideoLinks: " + e.getMessage(), e);
        }
        
        return links;
    }
    
    /**
     * With no context it only logs, and extractAndOpen still returns the URL it found.
     */
    private void openPlayerDirectly(String videoUrl, String source) {
        checkDestruction();
        
        if (context == null) {
            Log.e("LuluVdo", "Context es null, no se puede abrir PlayerActivity");
            return;
        }
        
        try {
            Log.d("LuluVdo", "🎬 Abriendo PlayerActivity directamente con URL: " + videoUrl);
            
            Intent intent = new Intent(context, PlayerActivity.class);
            // The extras are keyed "videoUrl" and "source"; the receiving activity has to read the
            // same keys.
            intent.putExtra("videoUrl", videoUrl);
            intent.putExtra("source", source);
            // NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP reuses an
            // existing PlayerActivity in the task and finishes the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            context.startActivity(intent);
            Log.d("LuluVdo", "✅ PlayerActivity iniciado exitosamente");
            
        } catch (Exception e) {
            Log.e("LuluVdo", "❌ Error abriendo PlayerActivity: " + e.getMessage(), e);
        }
    }
    
    private boolean isLuluVdoDomain(String url) {
        checkDestruction();
        
        // A null URL is rejected before the substring checks would throw.
        if (url == null) return false;
        
        for (String domain : luluVdoDomains) {
            if (url.contains(domain)) {
                return true;
            }
        }
        return false;
    }
    
    private String getMainDomain(String url) {
        checkDestruction();
        
        try {
            URL parsed = new URL(url);
            return parsed.getProtocol() + "://" + parsed.getHost();
        } catch (Exception e) {
            // A URL that cannot be parsed gets a fixed fallback origin instead of failing the
            // caller.
            return "https://luluvdo.com";
        }
    }
    
    /**
     * Idempotent: a second call returns at once. It also runs after failures, so the instance is
     * always unusable once a public call returns.
     */
    private void selfDestruct() {
        if (destroyed) return;
        
        // Set first, so the flag holds even if the cleanup below throws.
        destroyed = true;
        
        if (httpClient != null) {
            try {
                // Stops the client's dispatcher threads, drops pooled connections and closes any
                // cache; cleanup errors are ignored.
                httpClient.dispatcher().executorService().shutdown();
                httpClient.connectionPool().evictAll();
                if (httpClient.cache() != null) {
                    httpClient.cache().close();
                }
            } catch (Exception e) {}
            httpClient = null;
        }
        
        // Dropping the context keeps the object from holding on to an Activity.
        context = null;
        
        System.gc();
        Log.d("LuluVdo", "✅ Instancia autodestruida");
    }
}
