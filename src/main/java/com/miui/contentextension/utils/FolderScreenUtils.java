/*
 * Classifies the device screen from the persist.sys.muiltdisplay_type system property, the
 * configuration's screen-size bits and Build.IS_TABLET. The small and large checks first require
 * isFolderScreen. Then they compare the masked screenLayout size with NORMAL or LARGE.
 * isSplitModeEnabled skips the property and accepts either a tablet build or a large layout.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.content.res.Configuration;

import miui.os.Build;

import miuix.core.util.SystemProperties;

public class FolderScreenUtils {

    public static boolean isFolderScreen(){
        // An unset property reads as 0, which returns false.
        boolean isFolderScreen = SystemProperties.getInt("persist.sys.muiltdisplay_type",0) == 2;
        return isFolderScreen;
    }

    public static boolean isFolderSmallScreen(Context context){
        if(!isFolderScreen()){
            return false;
        }else {
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }
    }

    public static boolean isSplitModeEnabled(Context context){
        // The test is for LARGE only, so an XLARGE layout counts only on a tablet build.
        boolean isLayoutLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return Build.IS_TABLET || isLayoutLarge ;
    }

    public static boolean isFolderLargeScreen(Context context){
        if(!isFolderScreen()){
            return false;
        }else {
            // The test is for exactly LARGE, so XLARGE returns false here.
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }
}
