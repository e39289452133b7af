package com.valneto.lite.lab;

import java.net.URI;

final class UpdatePolicy {
    /**
     * 64 MiB, which is 67,108,864 bytes; a valid size is 1 through MAX inclusive.
     */
    static final long MAX = 64L * 1024L * 1024L;
    static void check(String pkg, String tag, long version, long current, long sequence, long storedSequence,
                      String sha, long size, String urlText, String signer, String expectedSigner,
                      long expiresAt, long now, boolean rejectSameVersion) throws Exception {
        URI url = new URI(urlText);
        // Any single mismatch rejects. The path must carry the tag exactly, e.g. tag 1.2.3 needs
        // /lite/Valneto-Lite-1.2.3.apk. The version must fit in an int, and a sequence of 0 fails
        // even when the stored sequence is 0.
        if (!"com.valneto.lite.lab".equals(pkg) || !tag.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
            || version < current
            || (rejectSameVersion && version == current)
            || version > Integer.MAX_VALUE || sequence < storedSequence || sequence < 1L || !sha.matches("[a-f0-9]{64}") || size < 1L || size > MAX
            || !signer.equals(expectedSigner) || expiresAt <= now
            || !"https".equals(url.getScheme()) || !"updates.example".equals(url.getHost())
            || (url.getPort() != -1 && url.getPort() != 443) || url.getRawUserInfo() != null
            || url.getRawQuery() != null || url.getRawFragment() != null
            || !("/lite/Valneto-Lite-" + tag + ".apk").equals(url.getRawPath())) {
            throw new IllegalArgumentException("Actualización ajena, vencida o anterior. Busca la versión de nuevo.");
        }
    }
}
