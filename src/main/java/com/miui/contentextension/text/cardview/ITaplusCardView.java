/*
 * Empty marker type implemented by every card view here, so the recognition adapter can return any
 * card as one type.
 */
package com.miui.contentextension.text.cardview;

public interface ITaplusCardView {
}
