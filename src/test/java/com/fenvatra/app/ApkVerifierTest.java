/*
 * Drives ApkVerifier.verify over one temporary two-byte file with a stub package provider, and
 * checks that each failed check gives its own verdict string: a changed signer, an archive that
 * cannot be read, a wrong size and a missing file.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ApkVerifierTest {
    /**
     * Stub whose installed-package lookup always answers null and whose archive lookup answers the
     * given SignatureInfo; passing null makes verify answer invalidArchive.
     */
    private static ApkVerifier.PackageInfoProvider packages(ApkVerifier.SignatureInfo archive) {
        return new ApkVerifier.PackageInfoProvider() {
            @Override public ApkVerifier.SignatureInfo currentPackageInfo() { return null; }
            @Override public ApkVerifier.SignatureInfo archivePackageInfo(File file) { return archive; }
        };
    }

    @Test
    public void eachFailedCheckHasItsOwnVerdict() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2});
        String sha = "a12871fee210fb8619291eaea194581cbd2531e4b23759d225f6806923f63222";
        String cert = ApkVerifier.digestOf(new byte[] {7});
        // Size 2 matches the two bytes written, and the expected hash is given upper-case.
        ApkVerifier.ExpectedApk expected = new ApkVerifier.ExpectedApk(2, sha.toUpperCase(), "com.fenvatra.app", 2, cert);
        ApkVerifier.SignatureInfo archive = new ApkVerifier.SignatureInfo("com.fenvatra.app", 2, List.of(cert));
        assertEquals("signerChanged", ApkVerifier.verify(apk, expected, packages(archive)));
        assertEquals("invalidArchive", ApkVerifier.verify(apk, expected, packages(null)));
        assertEquals("sizeMismatch", ApkVerifier.verify(apk,
                new ApkVerifier.ExpectedApk(3, sha, "com.fenvatra.app", 2, cert), packages(archive)));
        // The file is deleted last, so the same expectation can then report missing.
        apk.delete();
        assertEquals("missing", ApkVerifier.verify(apk, expected, packages(archive)));
        assertEquals(64, cert.length());
    }
}
