// Stand-in for the vision SDK's recognised-text object (vendor SDK class missing from the tree): a
// vision object whose type marks it as text.
package com.xiaomi.aicr.vision;

import android.os.Parcel;

public class Text extends VisionObject {
    Text(Parcel in, VisionAttribute attr) {
        super(in, attr);
    }
}
