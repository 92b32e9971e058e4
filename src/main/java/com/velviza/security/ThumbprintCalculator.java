/*
 * Computes a tamper-detection thumbprint for a file: a SHA-256 digest over a fixed prefix, the
 * dataset ID for non-WBS files, and the file content outside the thumbprint span with bytes up to
 * the space character skipped. The result is Base64-encoded, cut to 37 characters and stored in
 * the FileData. The constructor accepts only call stacks that include TamperDeterrent and exactly
 * one of the two host applications. Each calcThumbprint call resets the shared digest under a
 * lock.
 */
package com.velviza.security;

import java.io.IOException;
import java.security.AccessControlException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sourceforge.processdash.DashController;
import net.sourceforge.processdash.security.TamperDeterrent;
import net.sourceforge.processdash.util.Base64;

public class ThumbprintCalculator extends TamperDeterrent {

    public static final String DECOMPILATION_IS_FORBIDDEN =
        "LEGAL WARNING AND COPYRIGHT NOTICE: This class is not released " +
        "as open source, because doing so would make it easier for a " +
        "malicious user to defeat the tamper detection logic. " +
        "This class is provided to you under a copyright license that " +
        "forbids decompilation and reverse-engineering. If you " +
        "decompile or otherwise reverse-engineer this class, you will " +
        "be in violation of that license and US copyright law, and you " +
        "will forefeit your rights to use this software.";

    /**
     * A single digest instance is shared by all calls, which is why calcThumbprint is synchronized
     * and resets it first.
     */
    private MessageDigest md = MessageDigest.getInstance("SHA-256");

    public ThumbprintCalculator() throws NoSuchAlgorithmException {
        // verify that we've been instantiated by genuine code.
        boolean foundTamperDeterrent = false;
        boolean foundProcessDashboard = false;
        boolean foundWBSEditor = false;
        for (StackTraceElement frame: new Throwable().getStackTrace()) {
            String className = frame.getClassName();
            if (TamperDeterrent.class.getName().equals(className))
                foundTamperDeterrent = true;
            else if ("net.sourceforge.processdash.ProcessDashboard".equals(className))
                foundProcessDashboard = true;
            else if ("teamdash.wbs.WBSEditor".equals(className))
                foundWBSEditor = true;
        }
        // Equal flags reject both cases: neither host application is on the stack, or both are.
        if (foundTamperDeterrent == false
                || foundProcessDashboard == foundWBSEditor)
            throw new AccessControlException("Access forbidden");
    }

    protected String getThumbprintType() {
        return "TSv1";
    }

    protected synchronized void calcThumbprint(FileData fd)
        throws IOException {
        if (!checkSecurityManager())
            throw new AccessControlException("Access forbidden");
        PERMISSION.checkPermission();

        md.reset();
        // The first 30 characters of the notice string are cast to bytes and seed every
        // thumbprint.
        for (int i = 0; i < 30; i++)
            md.update((byte) DECOMPILATION_IS_FORBIDDEN.charAt(i));

        if (fd.fileType != FileType.WBS) {
            String datasetID = DashController.getDatasetID();
            md.update(datasetID.getBytes("UTF-8"));
        }

        // The stored thumbprint lies between thumbStartPos and thumbEndPos and is left out, so
        // writing it back doesn't change the hash; with length 100, start 40 and end 77, bytes
        // 0–39 and 77–99 are hashed.
        if (fd.thumbStartPos > 0)
            update(fd.content, 0, fd.thumbStartPos);

        if (fd.thumbEndPos < fd.content.length) {
            update(fd.content, fd.thumbEndPos,
                    fd.content.length - fd.thumbEndPos);
        }

        String s = Base64.encodeBytes(md.digest(), Base64.DONT_BREAK_LINES);
        // A 32-byte SHA-256 digest encodes to 44 Base64 characters, so normally 37 are kept.
        fd.thumbprint = s.substring(0, Math.min(s.length(), 37));
    }

    private boolean checkSecurityManager() {
        // allow calls made from verifyThumbprint; otherwise require the
        // dashboard's security manager to be installed.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Index 0 is this method and index 1 is calcThumbprint, so index 2 is whoever called
        // calcThumbprint.
        if (stack.length > 2 &&
            stack[2].getClassName().equals(TamperDeterrent.class.getName()) &&
            stack[2].getMethodName().equals("verifyThumbprint"))
            return true;

        SecurityManager sm = System.getSecurityManager();
        return (sm != null && sm.getClass().getName().equals(
                "net.sourceforge.processdash.security.DashboardSecurityManager"));
    }

    // hash only bytes above the space character, ignoring whitespace
    private void update(byte[] b, int pos, int len) {
        for (int i = 0; i < len; i++) {
            byte v = b[i + pos];
            // Masking makes bytes unsigned, so bytes at or above 128, such as those in multi-byte
            // UTF-8 characters, are still hashed.
            if ((v & 0xff) > 32)
                md.update(v);
        }
    }
}
