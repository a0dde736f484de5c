package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.widget.Toast;

public class Market280346 {
    public void runIntent(Context context){
        String strrec = context.getApplicationContext().getResources().getString(R.string.Market280346_sublink);
        String strname = "";
        if(StoreLinks.isAmazonStore()){
            String appid = StoreLinks.getAmazonPackage(strrec);
            // Only a non-empty Amazon id opens a link; an empty one shows the
            // unable_to_open_market_link toast and skips tracking.
            if(appid.length() > 0){
                String link = "amzn://apps/" + appid;
                StoreLinks.openLink(context, link, "http://www.amazon.com/gp/mas/dl/" + appid);
                Analytics.trackEvent("Market", link, null);
                strname = "Amazon";
                Analytics.trackLabel("Market", strname, null);
                Analytics.send();
            }
            else{
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(StoreLinks.isSamsungStore()){
            String appid = StoreLinks.getSamsungLink(context, strrec);
            if (appid != null && !appid.equals("")) {
                StoreLinks.openLink(context, appid, appid);
                Analytics.trackEvent("Market", appid, null);
                strname = "Samsung Apps";
                Analytics.trackLabel("Market", strname, null);
                Analytics.send();
            }
        }
        else{
            String link = "market://" + strrec;
            String web = "http://play.google.com/store/";
            if(strrec.startsWith("details?") || strrec.startsWith("developer?")){
                web = "http://play.google.com/store/apps/";
            }
            else if(strrec.startsWith("dev?")){
                web = "https://play.google.com/store/apps/";
            }
            StoreLinks.openLink(context, link, web + strrec);
            Analytics.trackEvent("Market", link, null);
            strname = "Google Play";
            Analytics.trackLabel("Market", strname, null);
            Analytics.send();
        }
        // Category close and flush happen once per call, after whichever branch ran.
        Analytics.closeCategory("Market");
        Analytics.flush();
    }
}
