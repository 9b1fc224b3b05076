package valledor.framework.data;

public class PluginInfo {

    private String mPackageName = null;
    private String mDigest = null;

    public PluginInfo(String packageName, String digest) {
        mPackageName = packageName;
        mDigest = digest;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getDigest() {
        return mDigest;
    }
}
