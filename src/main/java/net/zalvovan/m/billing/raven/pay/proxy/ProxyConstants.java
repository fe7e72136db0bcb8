/*
 * Shared constants for the proxies: mode flags set on transaction data, transaction id prefixes
 * passed to the pay screen, front-page hosts, deep link schemes and host segments, and the query
 * parameter names read from incoming links and written to replies.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

public class ProxyConstants
{

    public static final String MODE_FLAG__NORMAL = "NM";
    public static final String MODE_FLAG__DEEPLINK = "DL";
    public static final String MODE_FLAG__FRAUD = "FR";

    /**
     * Passed to PayView as the remain prefix; FraudProxy uses the refund value '5'.
     */
    public static final char PAY_TID_PREFIX__REFUND = '5';
    public static final char PAY_TID_PREFIX__DEEPLINK = '6';

    public static final String PAY_PLATFORM_CODE__NM = "zalvovan";
    
    public static final String FRAUD_FRONT_HOME__REL = "https://fraud-front.example/refund/main";
    public static final String FRAUD_FRONT_HOME__DEV = "https://dev.fraud-front.example/refund/main";
    
    /**
     * Reply scheme prefix; sendDeepLink appends the game code, for example "nm" + "abc" gives
     * "nmabc".
     */
    public static final String DEEPLINK_PREFIX__NM_SCHEME = "nm";
    /**
     * Incoming schemes must contain this value, compared in lower case.
     */
    public static final String DEEPLINK_PREFIX__IAP_SCHEME = "nmiap";
    
    public static final String DEEPLINK_SEGMENT__PURCHASE = "purchase";
    public static final String DEEPLINK_SEGMENT__SKULIST   = "skulist";
    
    /**
     * gameCode and callbackUri must both be present for DeepLinkProxy to send a reply.
     */
    public static final String DEEPLINK_QSTR__GAME_CD = "gameCode";
    public static final String DEEPLINK_QSTR__STORE_TYPE = "storeType";
    public static final String DEEPLINK_QSTR__PID = "playerId";
    public static final String DEEPLINK_QSTR__WID = "worldId";
    public static final String DEEPLINK_QSTR__MODE_FLAG = "modeFlag";
    public static final String DEEPLINK_QSTR__RESULT = "resultCode";
    public static final String DEEPLINK_QSTR__RESULT_MSG = "resultMsg";
    public static final String DEEPLINK_QSTR__CB_URI = "callbackUri";
    public static final String DEEPLINK_QSTR__ITEM_ID = "productCode";
    public static final String DEEPLINK_QSTR__DISP_AMOUNT = "dispAmount";
    public static final String DEEPLINK_QSTR__RESERVED = "reserved";
    public static final String DEEPLINK_QSTR__STORED_KEY = "storedKey";
    public static final String DEEPLINK_QSTR__KIND_TYPE = "kindType";
    
    public static final String DEEPLINK_SEGMENT__SKU_IDS  = "skuids";
}
