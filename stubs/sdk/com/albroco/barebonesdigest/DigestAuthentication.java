// Stand-in for the HTTP digest library com.albroco:bare-bones-digest (DigestAuthentication), not served by a registry.
package com.albroco.barebonesdigest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest access authentication (RFC 7616, MD5, with or without qop "auth"): reads the challenge of a 401
 * answer and writes the Authorization header for the next request.
 */
public class DigestAuthentication {

    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,\\s]*)");
    private final Map<String, String> challenge;
    private String username, password;
    private int nonceCount;

    private DigestAuthentication(Map<String, String> challenge) {
        this.challenge = challenge;
    }

    /** Reads the Digest challenge of the connection's WWW-Authenticate headers (none: cannot respond). */
    public static DigestAuthentication fromResponse(HttpURLConnection connection) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("WWW-Authenticate")) continue;
            for (String value : e.getValue()) {
                if (value.trim().toLowerCase(Locale.ROOT).startsWith("digest ")) return new DigestAuthentication(parse(value.trim().substring(7)));
            }
        }
        return new DigestAuthentication(null);
    }

    public DigestAuthentication username(String username) {
        this.username = username;
        return this;
    }

    public DigestAuthentication password(String password) {
        this.password = password;
        return this;
    }

    /** True when there is a usable MD5 challenge and credentials to answer it. */
    public boolean canRespond() {
        if (challenge == null || challenge.get("realm") == null || challenge.get("nonce") == null) return false;
        String algorithm = challenge.get("algorithm");
        String qop = challenge.get("qop");
        return (algorithm == null || algorithm.equalsIgnoreCase("MD5"))
                && (qop == null || qop.toLowerCase(Locale.ROOT).matches(".*\\bauth\\b.*"))
                && username != null && password != null;
    }

    /** The Authorization header value for a request with this method and path. */
    public synchronized String getAuthorizationForRequest(String method, String uri) {
        if (!canRespond()) throw new IllegalStateException("No digest challenge to respond to");
        String realm = challenge.get("realm"), nonce = challenge.get("nonce");
        String ha1 = md5(username + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        StringBuilder h = new StringBuilder("Digest username=\"").append(username).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\"");
        String response;
        if (challenge.get("qop") != null) {
            String nc = String.format(Locale.ROOT, "%08x", ++nonceCount);
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            String cnonce = hex(random);
            response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
            h.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\"");
        } else {
            response = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        h.append(", response=\"").append(response).append("\"");
        if (challenge.get("opaque") != null) h.append(", opaque=\"").append(challenge.get("opaque")).append("\"");
        if (challenge.get("algorithm") != null) h.append(", algorithm=").append(challenge.get("algorithm"));
        return h.toString();
    }

    private static Map<String, String> parse(String params) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PARAM.matcher(params);
        while (m.find()) map.put(m.group(1).toLowerCase(Locale.ROOT), m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2));
        return map;
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
