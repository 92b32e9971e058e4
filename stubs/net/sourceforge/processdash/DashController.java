// Stand-in for the host application: the dataset's ID comes from the system property datasetID.
package net.sourceforge.processdash;

public class DashController {

    public static String getDatasetID() {
        return System.getProperty("datasetID");
    }
}
