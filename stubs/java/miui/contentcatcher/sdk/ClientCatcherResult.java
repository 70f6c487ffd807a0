// Stand-in for the ROM's content-catcher result (a system service's type, not served by any
// registry): what was caught, per job tag, with the properties of the touch and the app it came
// from.
package miui.contentcatcher.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor copies both maps; parcelling keeps only the injector token's package and
 * activity, so the token's job tag and params are lost, and a token with a null package comes back
 * as null.
 */
public class ClientCatcherResult implements Parcelable {
    private final ClientToken mInjectorToken;
    private final HashMap<String, Object> mPropertyMap;
    private final HashMap<String, Map<String, ?>> mParams;

    public ClientCatcherResult(ClientToken injectorToken, Map<String, Object> propertyMap,
            Map<String, Map<String, ?>> params) {
        mInjectorToken = injectorToken;
        mPropertyMap = new HashMap<>(propertyMap);
        mParams = new HashMap<>(params);
    }

    public Map<String, Object> getPropertyMap() {
        return mPropertyMap;
    }

    public Map<String, ?> getParams(String jobTag) {
        return mParams.get(jobTag);
    }

    public ClientToken getInjectorToken() {
        return mInjectorToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mInjectorToken == null ? null : mInjectorToken.getPkgName());
        dest.writeString(mInjectorToken == null ? null : mInjectorToken.getActivityName());
        dest.writeMap(mPropertyMap);
        dest.writeMap(mParams);
    }

    @SuppressWarnings("unchecked")
    public static final Creator<ClientCatcherResult> CREATOR = new Creator<ClientCatcherResult>() {
        @Override
        public ClientCatcherResult createFromParcel(Parcel in) {
            String pkg = in.readString();
            String activity = in.readString();
            ClassLoader loader = ClientCatcherResult.class.getClassLoader();
            return new ClientCatcherResult(pkg == null ? null : new ClientToken(pkg, activity),
                    in.readHashMap(loader), in.readHashMap(loader));
        }

        @Override
        public ClientCatcherResult[] newArray(int size) {
            return new ClientCatcherResult[size];
        }
    };
}
