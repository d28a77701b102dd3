/*
 * Joins URL parts by trimming one slash from each side and writing a single slash between them.
 */
package util;

public final class UrlJoiner {

    private UrlJoiner() {}

    /**
     * Appends base and path to the builder with exactly one slash between them and returns the
     * builder's text.
     */
    public static String join(StringBuilder builder, String base, String path) {
        String head = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String tail = path.startsWith("/") ? path.substring(1) : path;
        return builder.append(head).append('/').append(tail).toString();
    }
}
