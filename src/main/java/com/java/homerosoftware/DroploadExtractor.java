/*
 * Finds a direct video stream link (a URL containing .m3u8 or .mp4) for a page on one of a fixed
 * set of hosts. extractVideoUrl first checks the host. It then scans the fetched HTML in order:
 * iframes, inline scripts (packed eval scripts go through JsUnpacker), video tags and links. If
 * that finds nothing, it fetches the page again and unpacks the first packed script found in the
 * serialized HTML. Relative links are made absolute against the page URL, and exceptions in each
 * step are logged to standard output and turned into null.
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

import okhttp3.OkHttpClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unpacker.JsUnpacker;

public class DroploadExtractor {
    
    private OkHttpClient httpClient;
    /**
     * Hosts accepted by isDroploadDomain, which compares them case-insensitively as substrings of
     * the whole URL.
     */
    private final List<String> droploadDomains = Arrays.asList(
        "dropload.io", "dropload.tv", "dropload.to", "dropload.org",
        "dropload.cloud", "dlpanda.com", "dropload.tv"
    );
    
    // User-Agent de un navegador de escritorio
    private static final String DEFAULT_USER_AGENT = 
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36";
    
    public DroploadExtractor() {
        this.httpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    }
    
    /**
     * Crea headers realistas para simular un navegador
     */
    private Map<String, String> createHeaders(String referer) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", DEFAULT_USER_AGENT);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Language", "en-US,en;q=0.5");
        headers.put("Referer", getMainDomain(referer));
        headers.put("Origin", getMainDomain(referer));
        headers.put("TE", "trailers");
        headers.put("DNT", "1");
        headers.put("Upgrade-Insecure-Requests", "1");
        return headers;
    }
    
    /**
     * Extrae la URL de video de Dropload
     * Soporta múltiples métodos de extracción
     */
    public String extractVideoUrl(String url) {
        System.out.println("🔍 DroploadExtractor: Iniciando para: " + url);
        
        // A null URL or one with no listed host string returns null before any network request is
        // made.
        if (!isDroploadDomain(url)) {
            System.out.println("❌ No es dominio Dropload");
            return null;
        }
        
        try {
            // Método 1: Intentar extraer iframe y video directamente
            String directUrl = extractDirectVideoUrl(url);
            if (directUrl != null) {
                System.out.println("✅ URL encontrada: " + directUrl);
                sendToBackgroundExtractorService(directUrl, url);
                return directUrl;
            }
            
            // Método 2: Intentar extraer desde JavaScript empaquetado
            String jsUrl = extractWithPackedJS(url);
            if (jsUrl != null) {
                System.out.println("✅ URL encontrada (PackedJS): " + jsUrl);
                sendToBackgroundExtractorService(jsUrl, url);
                return jsUrl;
            }
            
            System.out.println("❌ No se pudo extraer URL");
            return null;
            
        } catch (Exception e) {
            System.out.println("💥 Error: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Método 1: Extrae URL de video directamente desde el HTML
     */
    private String extractDirectVideoUrl(String url) {
        try {
            Map<String, String> headers = createHeaders(url);
            
            System.out.println("📡 Conectando a: " + url);
            
            // Conectar y obtener el documento
            Document doc = Jsoup.connect(url)
                .headers(headers)
                .timeout(30_000)
                .get();
            
            System.out.println("✅ Página cargada, buscando videos...");
            
            // Buscar videos en iframes
            Elements iframes = doc.select("iframe[src]");
            // Sources are tried in a fixed order (iframes, scripts, video tags, links) and the
            // first accepted URL is returned, so a video iframe wins over a link in a later
            // script.
            for (Element iframe : iframes) {
                String src = iframe.attr("src");
                System.out.println("🔍 Iframe encontrado: " + src);
                
                if (isVideoUrl(src)) {
                    String fullUrl = makeAbsoluteUrl(src, url);
                    System.out.println("✅ Video en iframe: " + fullUrl);
                    return fullUrl;
                }
            }
            
            // Buscar videos en scripts
            Elements scripts = doc.select("script");
            for (Element script : scripts) {
                String scriptContent = script.html();
                
                // Buscar JavaScript empaquetado
                if (scriptContent.contains("eval(function(p,a,c,k,e,d)")) {
                    System.out.println("🔍 Script packed encontrado, procesando...");
                    String extracted = extractFromPackedScript(scriptContent);
                    if (extracted != null) {
                        return makeAbsoluteUrl(extracted, url);
                    }
                }
                
                // Buscar URLs de video en scripts normales
                String foundUrl = findVideoUrlInScript(scriptContent);
                if (foundUrl != null) {
                    String fullUrl = makeAbsoluteUrl(foundUrl, url);
                    System.out.println("✅ Video en script: " + fullUrl);
                    return fullUrl;
                }
            }
            
            // Buscar elementos video
            Elements videoElements = doc.select("video source[src], video[src]");
            for (Element video : videoElements) {
                String src = video.attr("src");
                if (isVideoUrl(src)) {
                    String fullUrl = makeAbsoluteUrl(src, url);
                    System.out.println("✅ Video en tag video: " + fullUrl);
                    return fullUrl;
                }
            }
            
            // Buscar enlaces directos
            Elements links = doc.select("a[href*=.m3u8], a[href*=.mp4]");
            for (Element link : links) {
                String href = link.attr("href");
                if (isVideoUrl(href)) {
                    String fullUrl = makeAbsoluteUrl(href, url);
                    System.out.println("✅ Video en enlace: " + fullUrl);
                    return fullUrl;
                }
            }
            
            return null;
            
        } catch (Exception e) {
            System.out.println("💥 Error en extractDirectVideoUrl: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Extrae la URL de video desde JavaScript empaquetado
     */
    private String extractFromPackedScript(String scriptContent) {
        try {
            System.out.println("🔄 Desempacando JavaScript...");
            
            // Intentar desempaquetar el script
            JsUnpacker unpacker = new JsUnpacker(scriptContent);
            String unpacked = unpacker.unpack();
            
            // A null or empty unpack result ends the search with null instead of running the
            // patterns on nothing.
            if (unpacked == null || unpacked.isEmpty()) {
                System.out.println("❌ JsUnpacker retornó null o vacío");
                return null;
            }
            
            System.out.println("✅ JavaScript desempacado, buscando URLs...");
            
            // Patrones para buscar URLs de video en JS desempacado
            Pattern[] patterns = {
                Pattern.compile("file\\s*:\\s*[\"']([^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                Pattern.compile("sources\\s*:\\s*\\[\\s*\\{\\s*file\\s*:\\s*[\"']([^\"']+)[\"']"),
                Pattern.compile("download_url\\s*:\\s*[\"']([^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                Pattern.compile("playerInstance\\.setup\\([^}]*file\\s*:\\s*[\"']([^\"']+)[\"']"),
                Pattern.compile("(https?:[^\"'\\s]+\\.(m3u8|mp4)[^\"'\\s]*)")
            };
            
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(unpacked);
                if (matcher.find()) {
                    // Limpiar URL (remover backslashes de JSON)
                    String videoUrl = matcher.group(1).replace("\\/", "/");
                    System.out.println("✅ URL encontrada con patrón: " + videoUrl);
                    return videoUrl;
                }
            }
            
            System.out.println("❌ No se encontraron URLs en el JS desempacado");
            return null;
            
        } catch (Exception e) {
            System.out.println("💥 Error en extractFromPackedScript: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Método alternativo: Extrae JS empaquetado directamente del HTML
     */
    private String extractWithPackedJS(String url) {
        try {
            Map<String, String> headers = createHeaders(url);
            
            Document doc = Jsoup.connect(url)
                .headers(headers)
                .timeout(30_000)
                .get();
            
            // The search runs on the re-serialized parsed document, not the raw response bytes.
            String html = doc.toString();
            
            // Buscar código JavaScript empaquetado
            Pattern packedPattern = Pattern.compile(
                "eval\\(function\\(p,a,c,k,e,d\\).*?</script>", 
                Pattern.DOTALL
            );
            
            Matcher matcher = packedPattern.matcher(html);
            if (matcher.find()) {
                String packedScript = matcher.group(0);
                System.out.println("🔍 Packed JS encontrado en HTML");
                return extractFromPackedScript(packedScript);
            }
            
            return null;
            
        } catch (Exception e) {
            System.out.println("💥 Error en extractWithPackedJS: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Muestra por consola la URL de video destinada al BackgroundExtractorService
     */
    private void sendToBackgroundExtractorService(String videoUrl, String originalUrl) {
        // Only writes the found video URL and the original page URL to standard output.
        try {
            System.out.println("📤 ENVIANDO a BackgroundExtractorService:");
            System.out.println("   📹 Video: " + videoUrl);
            System.out.println("   🔗 Original: " + originalUrl);
        } catch (Exception e) {
            System.out.println("💥 Error enviando: " + e.getMessage());
        }
    }
    
    // ========== MÉTODOS AUXILIARES ==========
    
    private boolean isDroploadDomain(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        for (String domain : droploadDomains) {
            if (lower.contains(domain)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isVideoUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // The check is case-sensitive and looks anywhere in the string, so "a.MP4" is rejected
        // while "/play?f=a.mp4&t=1" is accepted.
        return url.contains(".m3u8") || 
               url.contains(".mp4");
    }
    
    private String findVideoUrlInScript(String scriptContent) {
        try {
            // Patrones comunes para encontrar URLs de video en scripts
            Pattern[] patterns = {
                Pattern.compile("(https?:[^\"'\\s]+\\.(m3u8|mp4)[^\"'\\s]*)"),
                Pattern.compile("file\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']"),
                Pattern.compile("sources\\s*:\\s*\\[\\s*\\{\\s*file\\s*:\\s*[\"'](.*?)[\"']"),
                Pattern.compile("download_url\\s*:\\s*[\"'](https?[^\"']+\\.(m3u8|mp4)[^\"']*)[\"']")
            };
            
            for (Pattern pattern : patterns) {
                Matcher matcher = pattern.matcher(scriptContent);
                if (matcher.find()) {
                    String videoUrl = matcher.group(1);
                    // The sources pattern uses a lazy group that can match an empty file value;
                    // such a result is skipped and the next pattern is tried.
                    if (videoUrl != null && !videoUrl.isEmpty()) {
                        return videoUrl;
                    }
                }
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    private String makeAbsoluteUrl(String url, String baseUrl) {
        if (url == null) return null;
        
        if (url.startsWith("//")) {
            return "https:" + url;
        } else if (url.startsWith("/")) {
            return getMainDomain(baseUrl) + url;
        } else if (!url.startsWith("http")) {
            try { return new URL(new URL(baseUrl), url).toString(); }
            catch (Exception e) { return getMainDomain(baseUrl) + "/" + url; }
        }
        return url;
    }
    
    private String getMainDomain(String url) {
        try {
            URL parsedUrl = new URL(url);
            return parsedUrl.getProtocol() + "://" + parsedUrl.getHost();
        } catch (Exception e) {
            // A null or malformed URL makes the URL constructor throw, so this default host is
            // returned instead.
            return "https://dropload.io";
        }
    }
}
