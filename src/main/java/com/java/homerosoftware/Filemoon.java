/*
 * Fetches a Filemoon page, follows its first iframe when it has one, and searches the fetched
 * page's packed scripts for a quoted file: URL ending in m3u8 or mp4. The match is made absolute
 * against the URL of the page it came from. Any failure gives null, from an unknown domain to a
 * missing page.
 */
package com.java.homerosoftware;

import android.content.Context;
import android.util.Log;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import unpacker.JsUnpacker;

/**
 * Extrae el enlace m3u8/mp4 de una página de Filemoon: sigue su iframe de embed, desempaqueta el
 * script del reproductor y toma la entrada file: / sources. Devuelve null si no lo encuentra.
 */
public class Filemoon {

    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36";

    /**
     * Matched as substrings anywhere in the URL, path included, so a link whose path names one of
     * these domains also counts.
     */
    private final List<String> filemoonDomains = Arrays.asList(
        "filemoon.sx", "filemoon.to", "filemoon.in", "filemoon.wf", "filemoon.link",
        "ico3c.com", "bysedikamoum.com", "bf0skv.org", "bysejikuar.com"
    );

    /**
     * Group 1 is the quoted value; the extension may be followed by more text, such as a query, up
     * to the closing quote.
     */
    private static final Pattern FILE_PATTERN =
            Pattern.compile("file\\s*:\\s*[\"']([^\"']+\\.(?:m3u8|mp4)[^\"']*)[\"']");

    public String extractVideoUrl(String pageUrl, Context context) {
        if (!isFilemoonDomain(pageUrl)) return null;

        try {
            Document doc = fetch(pageUrl, pageUrl);

            // Página con iframe de embed: el reproductor está dentro.
            Element iframe = doc.selectFirst("iframe[src]");
            if (iframe != null) {
                // absUrl resolves a relative src against the outer page; the inner page is also
                // fetched with the outer page as Referer.
                doc = fetch(iframe.absUrl("src"), pageUrl);
            }

            for (Element script : doc.select("script")) {
                // JsUnpacker returns null for scripts that are not in the packed format, so plain
                // scripts are skipped; only the first script with a match counts.
                String unpacked = new JsUnpacker(script.data()).unpack();
                if (unpacked == null) continue;
                Matcher matcher = FILE_PATTERN.matcher(unpacked);
                if (matcher.find()) {
                    // Packed scripts can carry escaped slashes, so \/ is turned back into /.
                    String videoUrl = matcher.group(1).replace("\\/", "/");
                    return new URL(new URL(doc.location()), videoUrl).toString();
                }
            }
        } catch (Exception e) {
            Log.e("Filemoon", "Error en extracción: " + e.getMessage(), e);
        }
        return null;
    }

    private Document fetch(String url, String referer) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        headers.put("Accept-Language", "es-ES,es;q=0.9,en;q=0.8");
        headers.put("Referer", referer);
        // Jsoup throws on a non-2xx status or after 15 s, and extractVideoUrl turns the exception
        // into null.
        return Jsoup.connect(url).headers(headers).timeout(15000).get();
    }

    private boolean isFilemoonDomain(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase();
        for (String domain : filemoonDomains) {
            if (lowerUrl.contains(domain)) {
                return true;
            }
        }
        return false;
    }
}
