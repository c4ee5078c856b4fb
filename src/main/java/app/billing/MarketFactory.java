/*
 * Always returns a new GooglePlayMarket for the given context.
 */
package app.billing;

import android.content.Context;

public class MarketFactory extends MarketFactoryBase {

    public static Market create(Context context) {
            return new GooglePlayMarket(context);
    }

}
