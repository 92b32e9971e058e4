// Stand-in for the host application: loads the plug-in; a file's thumbprint is its trailer.
package net.sourceforge.processdash.security;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.*;
import java.nio.file.Files;
import java.security.BasicPermission;

public abstract class TamperDeterrent {

    public enum FileType { WBS, DATASET }

    public static class FileData {
        public FileType fileType;
        public byte[] content;
        public int thumbStartPos, thumbEndPos;
        public String thumbprint;
    }

    public static class DashboardPermission extends BasicPermission {
        DashboardPermission() {
            super("tamperDeterrent");
        }

        public void checkPermission() {
            SecurityManager sm = System.getSecurityManager();
            if (sm != null)
                sm.checkPermission(this);
        }
    }

    protected static final DashboardPermission PERMISSION = new DashboardPermission();

    private static TamperDeterrent instance;

    public static void init() throws ReflectiveOperationException {
        instance = (TamperDeterrent) Class.forName("com.velviza.security.ThumbprintCalculator")
                .getDeclaredConstructor().newInstance();
    }

    public static TamperDeterrent getInstance() {
        return instance;
    }

    protected abstract String getThumbprintType();

    protected abstract void calcThumbprint(FileData fd) throws IOException;

    public void addThumbprint(File f, FileType type) throws IOException {
        FileData fd = read(f, type);
        calcThumbprint(fd);
        String s = new String(fd.content, ISO_8859_1);
        Files.writeString(f.toPath(), s.substring(0, fd.thumbStartPos) + tag() + fd.thumbprint
                + "-->" + s.substring(fd.thumbEndPos), ISO_8859_1);
    }

    public boolean verifyThumbprint(File f, FileType type) throws IOException {
        FileData fd = read(f, type);
        String stored = fd.thumbprint;
        calcThumbprint(fd);
        return fd.thumbprint.equals(stored);
    }

    private String tag() {
        return "<!--" + getThumbprintType() + ":";
    }

    // bounds the last <!--TYPE:THUMBPRINT-->; with none, both bounds are at the length
    private FileData read(File f, FileType type) throws IOException {
        FileData fd = new FileData();
        fd.fileType = type;
        fd.content = Files.readAllBytes(f.toPath());
        String s = new String(fd.content, ISO_8859_1);
        int start = s.lastIndexOf(tag()), end = s.indexOf("-->", start);
        fd.thumbStartPos = fd.thumbEndPos = s.length();
        if (start >= 0 && end > 0) {
            fd.thumbStartPos = start;
            fd.thumbEndPos = end + 3;
            fd.thumbprint = s.substring(start + tag().length(), end);
        }
        return fd;
    }

    // a host's start: signs or verifies the files named
    public static void start(String[] args, FileType type) throws Exception {
        System.setSecurityManager(new DashboardSecurityManager());
        init();
        for (int i = 1; i < args.length; i++) {
            File f = new File(args[i]);
            boolean sign = args[0].equals("sign");
            if (sign)
                instance.addThumbprint(f, type);
            System.out.println(args[i] + ": " + (sign ? "signed"
                    : instance.verifyThumbprint(f, type) ? "ok" : "tampered"));
        }
    }
}
