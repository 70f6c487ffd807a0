// Stand-in for the system's super-resolution service (com.miui.mediafeature/.superimage.SuperImageService,
// a host app absent here): it upscales the bitmap 2x by plain filtered scaling.
package aidl.com.miui.mediafeature.superimage;

import android.graphics.Bitmap;

public class SuperImageHost extends ISuperImageService.Stub {
    @Override
    public Bitmap superProcessImage(Bitmap bitmap) {
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2, bitmap.getHeight() * 2, true);
    }
}
