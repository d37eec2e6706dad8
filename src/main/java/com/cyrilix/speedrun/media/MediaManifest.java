/*
 * Holds a media list in public fields. verify first checks bounds on the whole list and on each
 * entry, then checks an Ed25519 signature over the text that signedForm builds. The first failure
 * is logged through refuse, and the list is then rejected.
 */
package com.cyrilix.speedrun.media;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * The signed list naming every media file the cameos reach for.
 *
 * <p>A list whose signature does not check out is turned away whole.
 * A signature only tells you who sent something, never whether it could do
 * you harm, so everything the list may contain is bounded here - how many
 * files, how large, which addresses - rather than trusted.</p>
 */
public final class MediaManifest {

    /**
     * The first line of the signed text, which ties every signature to this list format.
     */
    private static final String MAGIC = "cyrilix-media-1";

    /**
     * Bound of 16 MiB per entry, checked against each entry's declared size.
     */
    private static final long MAX_ENTRY_BYTES = 16L * 1024 * 1024;
    private static final int MAX_ENTRIES = 256;

    public Long generatedAt;
    public List<Entry> entries;
    public String signature;

    public static final class Entry {
        public String id;
        public String url;
        public String sha256;
        public Long size;
        public String kind;
    }

    /**
     * True only if the list is well formed and its signature checks out against
     * the given key. The signature covers {@code generatedAt} and every entry
     * field, both via the canonical {@link #signedForm()} text.
     */
    public boolean verify(String publicKeyBase64) {
        if (generatedAt == null || signature == null || signature.isBlank()) {
            return refuse("incomplete");
        }
        if (entries == null || entries.isEmpty()) {
            return refuse("empty");
        }
        if (entries.size() > MAX_ENTRIES) {
            return refuse("too many entries");
        }
        // Each entry needs an id, url, sha256 and size; kind may be null and is then signed as an
        // empty string.
        for (Entry entry : entries) {
            if (isBlank(entry.id) || isBlank(entry.url)
                    || isBlank(entry.sha256) || entry.size == null) {
                return refuse("incomplete entry");
            }
            if (!entry.url.startsWith("https://")) {
                return refuse("not https");
            }
            if (!entry.sha256.matches("[0-9a-fA-F]{64}")) {
                return refuse("bad hash");
            }
            if (entry.size <= 0 || entry.size > MAX_ENTRY_BYTES) {
                return refuse("bad size for " + entry.id);
            }
            // Ids are runs of lowercase letters and digits joined by single dots or underscores,
            // such as clip.intro_2; leading, trailing or doubled separators are refused.
            if (!entry.id.matches("[a-z0-9]+(?:[._][a-z0-9]+)*")) {
                return refuse("bad id");
            }
            if (hasSeparator(entry.url) || hasSeparator(entry.kind)) {
                return refuse("separator in field");
            }
        }

        try {
            // The key is Base64 X.509 SubjectPublicKeyInfo; a malformed key, or a signature that
            // is not valid Base64, throws and is refused in the catch.
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(signedForm().getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.getDecoder().decode(signature))) {
                return true;
            }
            return refuse("bad signature");
        } catch (Exception e) {
            return refuse("could not check signature (" + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * The exact text that is signed: entries sorted by id, tab separators,
     * newline line breaks.
     */
    private String signedForm() {
        // Sorting a copy makes the signed text independent of the order of entries in the list,
        // and leaves entries itself unchanged.
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing(e -> e.id));

        // The layout is the magic, a newline and generatedAt, followed by one line per entry with
        // id, url, sha256, size and kind separated by tabs.
        StringBuilder canonical = new StringBuilder(MAGIC).append('\n').append(generatedAt);
        for (Entry entry : sorted) {
            canonical.append('\n')
                    .append(entry.id).append('\t')
                    .append(entry.url).append('\t')
                    .append(entry.sha256).append('\t')
                    .append(entry.size).append('\t')
                    .append(entry.kind == null ? "" : entry.kind);
        }
        return canonical.toString();
    }

    /**
     * Logs the reason and returns false, so every check can return its result directly.
     */
    private static boolean refuse(String why) {
        CyrilixSpeedrun.LOGGER.warn("Media list rejected: {}", why);
        return false;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static boolean hasSeparator(String s) {
        return s != null && (s.indexOf('\t') >= 0 || s.indexOf('\n') >= 0);
    }
}
