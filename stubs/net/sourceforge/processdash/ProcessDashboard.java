// Stand-in for the host application's dashboard: signs or verifies dataset files.
package net.sourceforge.processdash;

import net.sourceforge.processdash.security.TamperDeterrent;

public class ProcessDashboard {

    public static void main(String[] args) throws Exception {
        TamperDeterrent.start(args, TamperDeterrent.FileType.DATASET);
    }
}
