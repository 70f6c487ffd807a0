// Stand-in for the ROM's content-catcher client token (a system service's type, not served by
// any registry): a client's package, its job tag and params; as an injector token, the package and
// activity the content was caught in.
package miui.contentcatcher.sdk;

import java.util.HashMap;
import java.util.Map;

public class ClientToken {
    private final String mPkgName;
    private String mActivityName;
    private String mJobTag;
    private final Map<String, String> mParams = new HashMap<>();

    public ClientToken(String pkgName) {
        mPkgName = pkgName;
    }

    public ClientToken(String pkgName, String activityName) {
        mPkgName = pkgName;
        mActivityName = activityName;
    }

    public void setJobTag(String jobTag) {
        mJobTag = jobTag;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getActivityName() {
        return mActivityName;
    }
}
