/*
 * Holds a package name and a signature digest, each read through a getter; both start null.
 */
package valledor.framework.data;

public class PluginInfo {

    private String mPackageName = null;
    private String mDigest = null;

    public String getPackageName() {
        return mPackageName;
    }

    public String getDigest() {
        return mDigest;
    }
}
