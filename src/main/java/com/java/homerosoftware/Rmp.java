package com.java.homerosoftware;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Rmp {

    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MS = 500;
    private static final byte[] KEY = "YOUR_16_BYTE_KEY".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "1234567890oiuytr".getBytes(StandardCharsets.UTF_8);
    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36";
    private OkHttpClient httpClient;
    private final List<String> rpmvidDomains = Arrays.asList(
            "rpmvid.com", "aacinema.rpmhub.site", "acme.uns.bio",
            "streamhost.example", "pelisplusto.4meplayer.pro",
            "pelisplus.upns.pro", "#", "pelisplus.rpmstream.live",
            "pelisplus.strp2p.com"
    );

    public Rmp() {
        this.httpClient = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    // The HTTP client is released after a single extraction.
    public String extractVideoUrl(String url) {
        try {

            if (!isRpmvidDomain(url)) {

                return null;
            }

            return extractRpmvidVideoWithRetries(url);

        } finally {
            destroy();
        }
    }

    private boolean isRpmvidDomain(String url) {
        if (url == null) return false;
        for (String domain : rpmvidDomains) {
            if (url.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    private String extractRpmvidVideoWithRetries(String embedUrl) {
        int currentAttempt = 1;
        String videoUrl = null;

        while (currentAttempt <= MAX_RETRIES && videoUrl == null) {
            try {
                videoUrl = extractRpmvidVideo(embedUrl);
                if (videoUrl != null && !videoUrl.isEmpty()) {
                    return videoUrl;
                }

                if (currentAttempt < MAX_RETRIES) {
                    Thread.sleep(RETRY_DELAY_MS);
                }

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {

                if (currentAttempt < MAX_RETRIES) {
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            currentAttempt++;
        }

        return videoUrl;
    }

    private String extractRpmvidVideo(String embedUrl) {
        try {
            String videoId = extractId(embedUrl);
            if (videoId == null) {
                return null;
            }

            String apiDomain = getMainDomain(embedUrl);
            String apiUrl = apiDomain + "/api/v1/video";

            Map<String, String> headers = createHeaders(apiDomain);

            String fullUrl = apiUrl + "?id=" + videoId + "&w=1920&h=1080&r=";

            Request request = new Request.Builder()
                    .url(fullUrl)
                    .headers(Headers.of(headers))
                    .build();

            Response response = httpClient.newCall(request).execute();
            try {
                if (response.isSuccessful() && response.body() != null) {
                    String responseBodyStr = response.body().string();
                    String decryptedResponse = decryptHexPayload(responseBodyStr);

                    String directVideoUrl = parseVideoUrlFromJson(decryptedResponse, apiDomain);

                    if (directVideoUrl != null && !directVideoUrl.isEmpty()) {
                        return directVideoUrl;
                    }
                }

            } finally {
                if (response != null) {
                    response.close();
                }
            }

            return tryAlternativeMethod(apiDomain, videoId, headers);

        } catch (Exception e) {

            return null;
        }
    }

    private String parseVideoUrlFromJson(String jsonResponse, String baseUrl) {
        try {
            if (jsonResponse == null || jsonResponse.isEmpty()) {
                return null;
            }

            jsonResponse = jsonResponse.replace("\\/", "/");

            Pattern hlsPattern = Pattern.compile("\"hls\"\\s*:\\s*\"([^\"]*)\"");
            Pattern cfPattern = Pattern.compile("\"cf\"\\s*:\\s*\"([^\"]*)\"");
            Pattern ttdataPattern = Pattern.compile("\"ttdata\"\\s*:\\s*\"([^\"]*)\"");
            Pattern filePattern = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]*)\"");
            Pattern urlPattern = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]*)\"");
            Pattern cfMasterPattern = Pattern.compile("\"cf-master\"\\s*:\\s*\"([^\"]*)\"");

            Matcher hlsMatcher = hlsPattern.matcher(jsonResponse);
            Matcher cfMatcher = cfPattern.matcher(jsonResponse);
            Matcher ttdataMatcher = ttdataPattern.matcher(jsonResponse);
            Matcher fileMatcher = filePattern.matcher(jsonResponse);
            Matcher urlMatcher = urlPattern.matcher(jsonResponse);
            Matcher cfMasterMatcher = cfMasterPattern.matcher(jsonResponse);

            if (hlsMatcher.find() && !hlsMatcher.group(1).isEmpty()) {
                String hlsValue = hlsMatcher.group(1).replace("\\/", "/");

                if (ttdataMatcher.find() && !ttdataMatcher.group(1).isEmpty()) {
                    String ttdataValue = ttdataMatcher.group(1).replace("\\/", "/");
                    String[] ttdataParts = ttdataValue.split("::");
                    if (ttdataParts.length > 0) {
                        String proxyPath = ttdataParts[0];
                        String fullUrl = baseUrl + "/pproxy/" + proxyPath + hlsValue;
                        return ensureHttps(fullUrl);
                    }
                }
            }

            if (cfMasterMatcher.find() && !cfMasterMatcher.group(1).isEmpty()) {
                String cfMasterValue = cfMasterMatcher.group(1).replace("\\/", "/");

                if (ttdataMatcher.find() && !ttdataMatcher.group(1).isEmpty()) {
                    String ttdataValue = ttdataMatcher.group(1).replace("\\/", "/");
                    String[] ttdataParts = ttdataValue.split("::");
                    if (ttdataParts.length > 0) {
                        String proxyPath = ttdataParts[0];
                        String fullUrl = baseUrl + "/pproxy/" + proxyPath + cfMasterValue;
                        return ensureHttps(fullUrl);
                    }
                }
            }

            if (cfMatcher.find() && !cfMatcher.group(1).isEmpty()) {
                String cfUrl = cfMatcher.group(1).replace("\\/", "/");
                cfUrl = cleanUrl(cfUrl);
                return ensureHttps(cfUrl);
            }

            if (fileMatcher.find() && !fileMatcher.group(1).isEmpty()) {
                String fileUrl = fileMatcher.group(1).replace("\\/", "/");
                fileUrl = cleanUrl(fileUrl);
                return ensureHttps(fileUrl);
            }

            if (urlMatcher.find() && !urlMatcher.group(1).isEmpty()) {
                String url = urlMatcher.group(1).replace("\\/", "/");
                url = cleanUrl(url);
                return ensureHttps(url);
            }

            Pattern commonPattern = Pattern.compile("https?://[^\"\\s]+");
            Matcher commonMatcher = commonPattern.matcher(jsonResponse);
            if (commonMatcher.find()) {
                String url = commonMatcher.group();
                return ensureHttps(cleanUrl(url));
            }

        } catch (Exception e) {

        }

        return null;
    }

    private String cleanUrl(String url) {
        if (url == null) return null;

        url = url.replace("\\/", "/")
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .replaceAll("[\\x00-\\x1F\\x7F]", "")
                .trim();

        return url;
    }

    private String ensureHttps(String url) {
        if (url == null) return null;

        if (url.startsWith("https://")) {
            return url;
        } else if (url.startsWith("http://")) {
            return "https://" + url.substring(7);
        } else if (!url.startsWith("http")) {
            if (url.startsWith("//")) {
                return "https:" + url;
            } else {
                return "https://" + url;
            }
        }
        return url;
    }

    private String tryAlternativeMethod(String apiDomain, String videoId, Map<String, String> headers) {
        try {
            String activeUrl = apiDomain + "/api/v1/video?id=" + videoId + "&w=1280&h=720&r=";

            Request activeRequest = new Request.Builder()
                    .url(activeUrl)
                    .headers(Headers.of(headers))
                    .build();

            Response activeResponse = httpClient.newCall(activeRequest).execute();
            try {
                if (activeResponse.isSuccessful() && activeResponse.body() != null) {
                    String activeResponseBody = activeResponse.body().string();
                    String activeDecrypted = decryptHexPayload(activeResponseBody);
                    String activeVideoUrl = parseVideoUrlFromJson(activeDecrypted, apiDomain);

                    if (activeVideoUrl != null && !activeVideoUrl.isEmpty()) {
                        return activeVideoUrl;
                    }
                }
            } finally {
                if (activeResponse != null) {
                    activeResponse.close();
                }
            }

            Map<String, String> ajaxHeaders = new HashMap<>(headers);
            ajaxHeaders.put("X-Requested-With", "XMLHttpRequest");
            ajaxHeaders.put("Origin", apiDomain);

            Request ajaxRequest = new Request.Builder()
                    .url(activeUrl)
                    .headers(Headers.of(ajaxHeaders))
                    .build();

            Response ajaxResponse = httpClient.newCall(ajaxRequest).execute();
            try {
                if (ajaxResponse.isSuccessful() && ajaxResponse.body() != null) {
                    String body = ajaxResponse.body().string();
                    String decrypted = decryptHexPayload(body);
                    return parseVideoUrlFromJson(decrypted, apiDomain);
                }
            } finally {
                if (ajaxResponse != null) {
                    ajaxResponse.close();
                }
            }

        } catch (Exception e) {
        }

        return null;
    }

    private Map<String, String> createHeaders(String referer) {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", DEFAULT_USER_AGENT);
        headers.put("Referer", referer);
        headers.put("Accept", "application/json, text/plain, */*");
        headers.put("Accept-Language", "es-ES,es;q=0.9,en;q=0.8");
        headers.put("Accept-Encoding", "identity");
        headers.put("Connection", "keep-alive");
        headers.put("Sec-Fetch-Dest", "empty");
        headers.put("Sec-Fetch-Mode", "cors");
        headers.put("Sec-Fetch-Site", "same-origin");
        headers.put("Cache-Control", "no-cache");
        headers.put("Pragma", "no-cache");
        headers.put("DNT", "1");
        headers.put("Sec-GPC", "1");
        return headers;
    }

    private String getMainDomain(String url) {
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();
            int port = urlObj.getPort();

            if (port == 80 || port == 443 || port == -1) {
                return "https://" + host;
            }
            return "https://" + host + ":" + port;
        } catch (Exception e) {
            return "https://rpmvid.com";
        }
    }

    private String extractId(String embedUrl) {
        int hashIndex = embedUrl.indexOf('#');
        if (hashIndex != -1 && hashIndex != embedUrl.length() - 1) {
            return embedUrl.substring(hashIndex + 1);
        }
        return null;
    }

    private String decryptHexPayload(String hexPayload) {
        try {
            byte[] encryptedBytes = hexToBytes(hexPayload);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(IV);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {

            return null;
        }
    }

    private byte[] hexToBytes(String hex) {
        hex = hex.toLowerCase().replaceAll("[^0-9a-f]", "");
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0, j = 0; i < hex.length(); i += 2, j++) {
            bytes[j] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return bytes;
    }

    public void destroy() {
        if (httpClient != null) {
            try {
                httpClient.dispatcher().executorService().shutdown();
                httpClient.connectionPool().evictAll();
                if (httpClient.cache() != null) {
                    httpClient.cache().close();
                }
            } catch (Exception e) {

            } finally {
                httpClient = null;
            }
        }
    }
}
