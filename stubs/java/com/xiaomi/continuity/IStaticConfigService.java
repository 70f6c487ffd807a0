// Stand-in for the continuity SDK's interface through which the system notifies an app's listener service.
package com.xiaomi.continuity;

import android.content.Intent;
import android.os.Binder;

public interface IStaticConfigService {
    void onNotify(Intent intent);

    abstract class Stub extends Binder implements IStaticConfigService {
    }
}
