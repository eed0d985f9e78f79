/*
 * Bridge that page JavaScript reaches under the name Android; each annotated method passes the
 * page's params string on to Store, and the two purchase methods add a fixed product id.
 */
package com.torvelix.virtualsports.core;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WebAppInterface {

    /**
     * Kept from construction; the methods shown here use only store.
     */
    Context mContext;
    Store store;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c, Store store) {

        mContext = c;
        this.store = store;
    }

    @JavascriptInterface
    public void purchaseSuperCoachPlus(String params) {

        store.purchase(params, "supercoachplus.29");
    }

    @JavascriptInterface
    public void purchaseCode(String params) {

        store.purchase(params, "code.yearly");
    }

    @JavascriptInterface
    public void connect(String params) {

        store.connect(params);
    }

    public void store() {
    }
}
