/*
 * Holds the app's store-related constants and, when constructed, fills the shared static store
 * links for the market chosen by CUR_MARKET. The constructor creates one Market subclass. That
 * subclass's constructor first clears appMarketAddress and moreSoftMarketAddress, then sets the
 * store base and the publisher link, and calls init to append the package ids. The static links
 * hold their final values only after a Customization has been constructed.
 */
package com.calroren.jpegoptimizer;

class Customization {

    enum Markets {GOOGLE_PLAY,SAMSUNG_APPS,AMAZON,SLIDE_ME,NO_MARKET};

    public static String GOOGLE_PUBLISHER = "Example Publisher";
    public static String SAMSUNG_SELLER_ID = "YOUR_SAMSUNG_SELLER_ID";
    public static String SLIDE_ME_PUBLISHER = "Example Publisher";

    public static String SUPPORT_MAIL = "support@publisher.example";

    public static String PACKAGE_ID = "com.calroren.jpegoptimizer";
    public static Markets CUR_MARKET = Markets.GOOGLE_PLAY;

    public static String PACKAGE_ID_PRO = "com.calroren.jpegoptimizerpro";
    public static String appMarketAddress = "";
    public static String appMarketAddressPro = "";
    public static String moreSoftMarketAddress = "";

public Customization(){
    // NO_MARKET builds a bare Market whose base stays null, so init is never called.
    // appMarketAddress and moreSoftMarketAddress then remain null, while appMarketAddressPro keeps
    // its previous value.
    switch(CUR_MARKET){
        case GOOGLE_PLAY:new GooglePlay();break;
        case SAMSUNG_APPS:new SamsungApps();break;
        case AMAZON: new Amazon();break;
        case SLIDE_ME: new SlideMe();break;
        case NO_MARKET: new Market();break;
    }
}

class Market {
    String appMarketBase = null;

    public Market(){
        appMarketAddress = null;
        moreSoftMarketAddress = null;
    }
    /**
     * Does nothing while appMarketBase is null, so each subclass sets the base before calling it.
     * The app address becomes the base followed by PACKAGE_ID, and the pro address the base
     * followed by PACKAGE_ID_PRO.
     */
    public void init(){
        if (appMarketBase!=null) {
            appMarketAddress = appMarketBase + PACKAGE_ID;
            appMarketAddressPro = appMarketBase + PACKAGE_ID_PRO;
        }
    }
}

class GooglePlay extends Market{
    public GooglePlay(){
        super();
        appMarketBase = "market://details?id=";
        moreSoftMarketAddress = "market://search?q=pub:"+GOOGLE_PUBLISHER;
        init();
    }

}

class SamsungApps extends Market{
    public SamsungApps(){
        super();
        appMarketBase = "samsungapps://ProductDetail/";
        moreSoftMarketAddress = "samsungapps://SellerDetail/"+SAMSUNG_SELLER_ID;
        init();
    }

}

class Amazon extends Market{
    public Amazon(){
        super();
        appMarketBase = "http://www.amazon.com/gp/mas/dl/android?p=";
        moreSoftMarketAddress = "http://www.amazon.com/gp/mas/dl/android?p="+PACKAGE_ID+"&showAll=1";
        init();
    }

}
class SlideMe extends Market{
    public SlideMe(){
        super();
        appMarketBase = "sam://details?id=";
        moreSoftMarketAddress = "sam://search?q=pub:"+SLIDE_ME_PUBLISHER;
        init();
    }

}


}
