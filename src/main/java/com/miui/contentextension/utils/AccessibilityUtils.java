/*
 * Reports whether accessibility is on with touch exploration, as read from the system
 * accessibility manager.
 */
package com.miui.contentextension.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {

  /**
   * 判断talkback是否开启
   * @param context 上下文
   * @return true，开启
   *         false，未开启
   */
  public static boolean isTalkBackEnabled(Context context) {
    AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    // Both flags must be true, so an enabled service without touch exploration counts as off; a
    // missing manager gives false.
    return accessibilityManager != null && accessibilityManager.isEnabled()
            && accessibilityManager.isTouchExplorationEnabled();
  }
}
