/*
 * Opens this app's store page from the sublink string resource, picking the store by device:
 * Amazon's app scheme with a web URL, an alternate store's URI, or otherwise Google Play.
 */
package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market209018
{
	public void runIntent(Context context)
	{
      Resources resources = context.getApplicationContext().getResources();
      String sublink = resources.getString(R.string.Market209018_sublink);
      if (MarketLinks.isAmazonDevice())		//is Amazon?
		{
        String appID = MarketLinks.extractAppId(sublink);
        // An empty app ID from the sublink cannot form an Amazon link, so the user sees a toast
        // instead.
        if (appID.length() > 0)
          MarketLinks.openLink(context, "amzn://apps/" + appID, "http://www.amazon.com/gp/mas/dl/" + appID);
        else
          Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketLinks.isAlternateStore())
		{
      String alternateStoreUri = MarketLinks.getAlternateStoreUri(context, sublink);
      // A null or empty alternate URI opens nothing and shows no message.
      if (alternateStoreUri != null && !alternateStoreUri.equals(""))
        MarketLinks.openLink(context, alternateStoreUri, alternateStoreUri);
		}
		else
      MarketLinks.openLink(context,
              "market://" + sublink,
                (sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
                        "http://play.google.com/store/apps/" + sublink:
                        sublink.startsWith("dev?") ?
                                "https://play.google.com/store/apps/"+ sublink:
                                "http://play.google.com/store/" + sublink);
	}
}
