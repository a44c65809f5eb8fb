package com.fenvatra.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Checks a downloaded update against what the update server announced, and against the installed
 * app's signer, before AppUpdateHandler lets it be installed. Each failed check has its own
 * verdict; only "ok" lets the build be installed.
 */
public final class ApkVerifier {
    private ApkVerifier() {}

    public static final class ExpectedApk {
        final long size;
        final String sha256;
        final String packageName;
        final int build;
        final String signingCertSha256;

        public ExpectedApk(long size, String sha256, String packageName, int build, String signingCertSha256) {
            this.size = size;
            this.sha256 = sha256;
            this.packageName = packageName;
            this.build = build;
            this.signingCertSha256 = signingCertSha256;
        }
    }

    public static final class SignatureInfo {
        final String packageName;
        final long versionCode;
        /** SHA-256 digests of the signing certificates, as digestOf gives them. */
        final List<String> certificates;

        public SignatureInfo(String packageName, long versionCode, List<String> certificates) {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.certificates = certificates;
        }
    }

    public interface PackageInfoProvider {
        SignatureInfo currentPackageInfo();

        SignatureInfo archivePackageInfo(File file);
    }

    /** The SHA-256 of a signing certificate, in lowercase hex. */
    public static String digestOf(byte[] certificate) {
        return hex(sha256().digest(certificate));
    }

    public static String verify(File file, ExpectedApk expected, PackageInfoProvider packages) {
        if (!file.isFile()) return "missing";
        if (file.length() != expected.size) return "sizeMismatch";
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int length;
            while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);
        } catch (IOException error) {
            return "unreadable";
        }
        if (!hex(digest.digest()).equalsIgnoreCase(expected.sha256)) return "hashMismatch";
        SignatureInfo archive = packages.archivePackageInfo(file);
        if (archive == null) return "invalidArchive";
        if (!expected.packageName.equals(archive.packageName)) return "packageMismatch";
        if (archive.versionCode != expected.build) return "versionMismatch";
        if (!signedWith(archive, expected.signingCertSha256)) return "signatureMismatch";
        // The update must come from a signer of the installed app, or it would replace the app
        // with another signer's.
        SignatureInfo installed = packages.currentPackageInfo();
        if (installed == null || !signedWith(installed, expected.signingCertSha256)) return "signerChanged";
        return "ok";
    }

    private static boolean signedWith(SignatureInfo info, String certificateSha256) {
        for (String certificate : info.certificates) {
            if (certificate.equalsIgnoreCase(certificateSha256)) return true;
        }
        return false;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
