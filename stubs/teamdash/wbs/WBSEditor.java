// Stand-in for the host application's WBS editor: signs or verifies WBS files.
package teamdash.wbs;

import net.sourceforge.processdash.security.TamperDeterrent;

public class WBSEditor {

    public static void main(String[] args) throws Exception {
        TamperDeterrent.start(args, TamperDeterrent.FileType.WBS);
    }
}
