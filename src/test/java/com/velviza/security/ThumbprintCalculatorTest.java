/*
 * Tests the thumbprint plug-in end to end through the host entry points. run sets the dataset ID
 * system property, captures System.out, and calls the WBS editor's or dashboard's main with a sign
 * or verify command and file paths. It returns the printed per-file status lines. Temporary files
 * come from the JUnit rule and are changed in place with edit, and the tests check both the
 * printed status and the signed file text.
 */
package com.velviza.security;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.security.AccessControlException;

import net.sourceforge.processdash.ProcessDashboard;
import net.sourceforge.processdash.security.TamperDeterrent;
import net.sourceforge.processdash.security.TamperDeterrent.FileType;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import teamdash.wbs.WBSEditor;

public class ThumbprintCalculatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String text) throws Exception {
        return Files.writeString(tmp.newFile().toPath(), text).toString();
    }

    private static void edit(String f, String from, String to) throws Exception {
        Path p = Path.of(f);
        Files.writeString(p, Files.readString(p).replace(from, to));
    }

    // a host's start; returns what it prints
    private static String run(boolean wbs, String datasetID, String... args) throws Exception {
        // The property stays set between runs, so each call decides which dataset the host sees.
        System.setProperty("datasetID", datasetID);
        var out = new ByteArrayOutputStream();
        var old = System.out;
        System.setOut(new PrintStream(out));
        if (wbs)
            WBSEditor.main(args);
        else
            ProcessDashboard.main(args);
        System.setOut(old);
        return out.toString();
    }

    @Test
    public void signsDatasetFiles() throws Exception {
        String a = file("<d/>\n");
        // One status line per argument, so naming the file twice signs it twice.
        assertEquals(a + ": signed\n" + a + ": signed\n", run(false, "A", "sign", a, a));
        // The anchored pattern shows that re-signing replaced the trailer instead of adding a
        // second one.
        assertTrue(Files.readString(Path.of(a)).matches("<d/>\n<!--TSv1:[\\w+/]{37}-->"));
    }

    @Test
    public void verifiesDatasetFiles() throws Exception {
        String f = file("<a>\u00e9</a>"), unsigned = file("<a/>");
        run(false, "A", "sign", f);
        // Whitespace added after each tag still verifies, while an unsigned file counts as
        // tampered.
        edit(f, ">", ">\t\n ");
        assertEquals(f + ": ok\n" + unsigned + ": tampered\n",
                run(false, "A", "verify", f, unsigned));
        // Dataset files verify only under the ID they were signed with.
        assertEquals(f + ": tampered\n", run(false, "B", "verify", f));
        edit(f, "\u00e9", "\u00eb");
        assertEquals(f + ": tampered\n", run(false, "A", "verify", f));
    }

    @Test
    public void wbsFilesAreNotBoundToTheDataset() throws Exception {
        String w = file("<wbs/>");
        run(true, "A", "sign", w);
        assertEquals(w + ": ok\n", run(true, "B", "verify", w));
    }

    @Test
    public void guardsStayInForce() throws Exception {
        // Calling init directly from test code fails, with an access error as the cause.
        assertTrue(assertThrows(ReflectiveOperationException.class, TamperDeterrent::init)
                .getCause() instanceof AccessControlException);
        File w = tmp.newFile();
        run(true, "A", "sign", w.getPath());
        System.setSecurityManager(null);
        var td = TamperDeterrent.getInstance();
        assertTrue(td.verifyThumbprint(w, FileType.WBS));
        // With no security manager, verification still works but signing is still refused.
        assertThrows(AccessControlException.class, () -> td.addThumbprint(w, FileType.WBS));
    }
}
