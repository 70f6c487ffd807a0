/*
 * Builds the style for one animated property of a target, picking a color style for foreground or
 * background and a plain property style otherwise, then attaching target and config.
 */
package miuix.animation.styles;

import miuix.animation.IAnimTarget;
import miuix.animation.base.AnimConfigLink;
import miuix.animation.property.FloatProperty;
import miuix.animation.property.ViewPropertyExt;

public class StyleFactory {

    public static PropertyStyle createAnimStyle(IAnimTarget iAnimTarget,
                                                Object obj,
                                                FloatProperty property,
                                                AnimConfigLink animConfigLink) {
        PropertyStyle propertyStyle;
        // Matching is by reference, so only the shared FOREGROUND and BACKGROUND instances select
        // color styles.
        if (property == ViewPropertyExt.FOREGROUND) {
            propertyStyle = new ForegroundColorStyle(obj);
        } else if (property == ViewPropertyExt.BACKGROUND) {
            propertyStyle = new ColorStyle(obj, property);
        } else {
            propertyStyle = new PropertyStyle(obj, property);
        }
        // Done after branching, so every returned style gets both.
        propertyStyle.setTarget(iAnimTarget);
        propertyStyle.setConfig(animConfigLink);
        return propertyStyle;
    }
}
