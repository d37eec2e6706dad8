/*
 * One release offered on a channel, as the relay serves it: the version, the notes shown to the
 * player and where the jar lies with its size and SHA-256. verify bounds every field, then checks
 * an Ed25519 signature over the text signedForm builds, the same way MediaManifest checks the media
 * list. The first failure is logged through refuse, and the release is then rejected.
 */
package com.cyrilix.speedrun.update;

import com.cyrilix.speedrun.CyrilixSpeedrun;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/** The signed description of a release jar. */
public final class ReleaseManifest {

    /** The first line of the signed text, which ties every signature to this format. */
    private static final String MAGIC = "cyrilix-release-1";
    private static final long MAX_JAR_BYTES = 64L * 1024 * 1024;
    private static final int MAX_NOTES = 2000;
    /** What a channel name may look like; it also goes into the manifest's path on the relay. */
    static final String CHANNEL = "[a-z0-9_-]{1,32}";

    public String channel;
    public String version;
    public String notes;
    public String url;
    public String sha256;
    public Long size;
    public String signature;
    /** Set by the relay instead of the rest when the channel has no release. */
    public String error;

    /**
     * True only if the release is well formed and its signature checks out against the given key.
     * The signature covers every field but itself, via the canonical {@link #signedForm()} text.
     */
    public boolean verify(String publicKeyBase64) {
        if (isBlank(channel) || isBlank(version) || isBlank(url) || isBlank(sha256) || size == null
                || isBlank(signature)) {
            return refuse("incomplete");
        }
        if (!channel.matches(CHANNEL)) {
            return refuse("bad channel");
        }
        // The version ends up in the jar's file name, so it is kept to plain characters.
        if (!version.matches("[0-9A-Za-z.+-]{1,64}")) {
            return refuse("bad version");
        }
        if (!url.matches("https://\\S+")) {
            return refuse("not https");
        }
        if (!sha256.matches("[0-9a-fA-F]{64}")) {
            return refuse("bad hash");
        }
        if (size <= 0 || size > MAX_JAR_BYTES) {
            return refuse("bad size");
        }
        if (notes != null && notes.length() > MAX_NOTES) {
            return refuse("notes too long");
        }

        try {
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
     * The exact text that is signed: the magic, channel, version, url, sha256 and size on lines of
     * their own, then the notes (empty when null), which alone may span lines and so come last.
     */
    private String signedForm() {
        return String.join("\n", MAGIC, channel, version, url, sha256, String.valueOf(size),
                notes == null ? "" : notes);
    }

    private static boolean refuse(String why) {
        CyrilixSpeedrun.LOGGER.warn("Release rejected: {}", why);
        return false;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
