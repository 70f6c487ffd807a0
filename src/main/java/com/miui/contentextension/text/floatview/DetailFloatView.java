/*
 * A BaseFloatView subclass that hands its context and the text content extension service straight
 * to the base class. It declares accessors for a DetailScreen, for entering share mode with a card
 * and a recommendation, and for the animation state.
 */
package com.miui.contentextension.text.floatview;

import android.content.Context;

import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.CardView;
import com.miui.contentextension.text.DetailScreen;

public class DetailFloatView extends BaseFloatView {

    /**
     * Protected, so only subclasses and this package can create it.
     */
    protected DetailFloatView(Context context, TextContentExtensionService service) {
        super(context, service);
    }

    public DetailScreen getDetailScreen() {
        throw null;
    }

    public void enterShareMode(CardView cardView, TextRecommendationInfo recommendation) {
        throw null;
    }

    public boolean isAnimating() {
        throw null;
    }
}
