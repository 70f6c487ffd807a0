/*
 * Exposes a platform WebBackForwardList through the library's WebBackForwardList type. Index and
 * size queries are forwarded directly, and each returned history item is wrapped in a new
 * SystemWebHistoryItem.
 */
package com.miui.webkit_api.system;

import com.miui.webkit_api.WebBackForwardList;
import com.miui.webkit_api.WebHistoryItem;

class SystemWebBackforwardList extends WebBackForwardList {
    private android.webkit.WebBackForwardList mWebBackForwardList;

    public SystemWebBackforwardList(android.webkit.WebBackForwardList webBackForwardList) {
        mWebBackForwardList = webBackForwardList;
    }

    @Override
    public int getCurrentIndex() {
        return mWebBackForwardList.getCurrentIndex();
    }

    @Override
    public WebHistoryItem getCurrentItem() {
        android.webkit.WebHistoryItem systemWebHistoryItem = mWebBackForwardList.getCurrentItem();
        // A null platform item is returned as null instead of being wrapped. Each call builds a
        // fresh wrapper, so two calls do not return the same object.
        if (systemWebHistoryItem == null) {
            return null;
        } else {
            return new SystemWebHistoryItem(systemWebHistoryItem);
        }
    }

    @Override
    public WebHistoryItem getItemAtIndex(int index) {
        android.webkit.WebHistoryItem systemWebHistoryItem = mWebBackForwardList.getItemAtIndex(index);
        if (systemWebHistoryItem == null) {
            return null;
        } else {
            return new SystemWebHistoryItem(systemWebHistoryItem);
        }
    }

    @Override
    public int getSize() {
        return mWebBackForwardList.getSize();
    }
}
