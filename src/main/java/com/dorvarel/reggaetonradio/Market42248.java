package com.dorvarel.reggaetonradio;

import android.content.Context;
import android.widget.Toast;

public class Market42248 {
  public void runIntent(Context context) {
    final String sublink = context.getApplicationContext().getResources().getString(R.string.Market42248_sublink);
    if (MarketLinks.isAmazonDevice()) {
      final String amazonId = MarketLinks.extractAppId(sublink);
      // An empty extracted id shows a short toast and opens nothing.
      if (amazonId.length() > 0) {
        final String marketLink = "amzn://apps/" + amazonId;
        final String genericLink = "http://www.amazon.com/gp/mas/dl/" + amazonId;
        MarketLinks.openLink(context, marketLink, genericLink);
      } else {
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
            .show();
      }
    } else if (MarketLinks.isAlternateStore()) {
      String altStoreLink = MarketLinks.getAlternateStoreUri(context, sublink);
      // A null or empty alternate URI is ignored silently, with no toast.
      if (altStoreLink != null && !altStoreLink.equals("")) {
        MarketLinks.openLink(context, altStoreLink, altStoreLink);
      }
    } else {
      final String marketLink = "market://" + sublink;
      String genericLink;
      if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
        genericLink = "http://play.google.com/store/apps/" + sublink;
      } else if (sublink.startsWith("dev?")) {
        genericLink = "https://play.google.com/store/apps/" + sublink;
      } else {
        genericLink = "http://play.google.com/store/" + sublink;
      }
      MarketLinks.openLink(context, marketLink, genericLink);
    }
  }
}
