/*
 * Makes a tap on a link inside a TextView post an event on the default event bus instead of
 * running the span's own click.
 */
package com.miui.contentextension.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miui.contentextension.text.TaplusCtaEvent;

import org.greenrobot.eventbus.EventBus;

public class TaplusLinkMovementMethod extends LinkMovementMethod {
    /**
     * Tags every posted event; it stays 0 until setHashCode is called.
     */
    private int mHashCode;

    public void setHashCode(int hashCode) {
        mHashCode = hashCode;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns view coordinates into layout coordinates. For example, x=50 with left padding
            // 10 and horizontal scroll 5 gives 45.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            // Any ClickableSpan under the finger consumes the release. Only URL spans go on to
            // post an event.
            if (link.length != 0) {
                onClick(link[0], widget);
                return true;
            }
        }
        // Other actions and taps off a link fall back to LinkMovementMethod.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void onClick(ClickableSpan clickableSpan, View view) {
        if (clickableSpan instanceof URLSpan) {
            String url = ((URLSpan) clickableSpan).getURL();
            EventBus.getDefault().post(new TaplusCtaEvent(mHashCode, true, url));
        }
    }

}
