/*
 * Holds the endpoint names the app requests, each in a name!method.action form and grouped by
 * screen: home, search and nearby, vouchers, comments, the user's own records, account and orders.
 * The strings carry no scheme or host, so they only form a full address once joined to a base.
 * Nothing here performs a request; RequestManager takes the resulting URL. Several constants share
 * one action and differ only in the part after the '!', so renaming an action on the server
 * touches a whole group.
 */
package com.cylalix.qd.plugin_jlsb.http;

public class RequestAction {
    
    /**
     * http base url
     */
    static final String HTTP_BASE = "";
    
    /**
     * The home group mixes two actions: mainPage serves merchants, ads and city info, while
     * promotions, recommended apps and the update check each have their own action.
     */
    public static final String REQUEST_HOME_MERCHANTS = "mainPage!loadMain.action";
    public static final String REQUEST_ADS_PIC = "mainPage!loadAdvertisementsInfo.action";
    public static final String REQUEST_PROMOTE_MERCHANTS = "commendMerchants!commendMerchantsPage.action";
    public static final String REQUEST_PROMOTE_APPS = "recommendApplication!loadRecommendApplicationPage.action";
    public static final String REQUEST_CITY_INFO = "mainPage!loadCityInfo.action";
    public static final String REQUEST_SOFT_UPUDATE = "updateSoftware!loadUpdateSoftwarePage.action";
    
    public static final String REQUEST_SEARCH_HOTS = "searchMainPage!loadHotSearchPage.action";
    public static final String REQUEST_SEARCH_INFO = "searchMainPage!search.action";
    /**
     * Holds the same string as REQUEST_SEARCH_INFO, so both constants reach one server action, and
     * changing only one of them splits the two.
     */
    public static final String REQUEST_SEARCH_MERCHANTS = "searchMainPage!search.action"; 
    public static final String REQUEST_NEARBY_MERCHANTS = "nearBy!loadNearByMerchantInfoPage.action";
    public static final String REQUEST_SEARCH_TYPES = "nearBy!searchCategoryWithCountPage.action";
    public static final String REQUEST_MERCHANT_DETAIL = "merchant!loadMerchantPage.action";
    public static final String REQUEST_CITY_LIST = "changeCityInfo!loadCityPage.action";
    public static final String REQUEST_AREA_LIST = "searchMainPage!searchRegionPage.action";
    public static final String REQUEST_MERCHANT_CYCLES = "businessCircle!loadBusinessCirclePage.action";
    
    /**
     * The four voucher constants share the downloadVoucherCode action and differ only in the
     * method after the '!'.
     */
    public static final String REQUEST_BADGE_NUM = "downloadVoucherCode!loadVoucherCount.action";
    public static final String REQUEST_DISCOUNT_CHECK = "downloadVoucherCode!checkDownloadCount.action";
    public static final String REQUEST_DISCOUNT_CODE = "downloadVoucherCode!loadVoucherInfoPage.action";
    public static final String REQUEST_DISCOUNT_RULE = "downloadVoucherCode!loadVoucherInfo.action";
    
    /**
     * Comment endpoints are spread over four actions (myTiezi, merchant, comments, collection), so
     * there is no common prefix to change in one place.
     */
    public static final String REQUEST_COMMENTS_POST = "myTiezi!loadMyTieziPage.action";
    public static final String REQUEST_COMMENTS_POST_DELETE = "myTiezi!deleteMyTieziPage.action";
    public static final String REQUEST_COMMENT_LIST = "merchant!loadCommentPage.action";
    public static final String REQUEST_COMMENT_USERS = "merchant!loadCommentUserPage.action";
    public static final String REQUEST_COMMENT_ADD = "comments!loadCommentsPage.action";
    public static final String REQUEST_IS_COMMENTED = "comments!loadStarStatus.action";
    public static final String REQUEST_FAVOURATE_ADD = "collection!loadCollectionPage.action";
    
    /**
     * List and delete pairs here use one action with a load...Page and a delete...Page method, for
     * example beenMerchant!loadAllBeenMerchantPage and beenMerchant!deleteBeenMerchantPage.
     */
    public static final String REQUEST_VIEWED_MERCHANTS = "beenMerchant!loadAllBeenMerchantPage.action";
    public static final String REQUEST_VIEWED_DELETE = "beenMerchant!deleteBeenMerchantPage.action";
    public static final String REQUEST_MY_DISCOUNT_CODES = "voucherCodes!loadVoucherCodesPage.action";
    public static final String REQUEST_MY_FAVOURATES = "myStore!loadAllMyStorePage.action";
    public static final String REQUEST_MY_FAVOURATES_DELETE = "myStore!deleteMyStorePage.action";
    /**
     * Bank card load, add, update and delete all go through the myBankCard action with a different
     * method part.
     */
    public static final String REQUEST_MY_BANKCARD = "myBankCard!loadMyBankCardPage.action";
    public static final String REQUEST_MY_BANKCARD_ADD = "myBankCard!addMyBankCardPage.action";
    public static final String REQUEST_MY_BANKCARD_UPDATE = "myBankCard!updateMyBankCardPage.action";
    public static final String REQUEST_MY_BANKCARD_DELETE = "myBankCard!deleteMyBankCardPage.action";
    public static final String REQUEST_MY_RECEIVES = "commendInfo!loadCommendInfoPage.action";
    public static final String REQUEST_MY_SUGGEST = "suggestions!suggest.action";
    /**
     * Uses the orderDetail action, the same one as the order detail, submit and create constants
     * further down.
     */
    public static final String REQUEST_MY_ORDERS = "orderDetail!getNoCardPayInfo.action";
    
    public static final String REQUEST_PROFILE_EDIT = "modifyProfile!loadModifyPage.action";
    
    public static final String REQUEST_URER_LOGIN = "logon!loginPage.action";
    public static final String REQUEST_PERSONAL_INFO = "person!loadPersonPage.action";
    public static final String REQUEST_HUI_FRIENDS = "huiFriends!loadHuiFriendsPage.action";
    public static final String REQUEST_PROFILE_DETAIL = "profile!loadProfilePage.action";
    /**
     * REQUEST_CHECK_CODE and REQUEST_PASSWORD_REGET both use the modifyPassword action.
     */
    public static final String REQUEST_CHECK_CODE = "modifyPassword!sendVerifyCode.action";
    public static final String REQUEST_PASSWORD_REGET = "modifyPassword!modifyPasswordPage.action";
    public static final String REQUEST_URER_REGISTER = "register!loadRegisterPage.action";
    /**
     * Belongs to the searchMainPage action, like the search constants above, even though it sits
     * among the account entries.
     */
    public static final String REQUEST_LOAD_SHAKE_INFO = "searchMainPage!loadShakeInfo.action";
    /**
     * Order endpoints are split between merchantBill (list, delete) and orderDetail (detail,
     * submit, create).
     */
    public static final String REQUEST_ORDER_LIST = "merchantBill!loadMerchantBillPage.action";
    public static final String REQUEST_ORDER_DETAIL = "orderDetail!loadOrderDetailPage.action";
    public static final String REQUEST_ORDER_SUBMIT = "orderDetail!orderDetailSubmit.action";
    public static final String REQUEST_ORDER_CREATE = "orderDetail!orderSubmit.action";
    public static final String REQUEST_ORDER_DELETE = "merchantBill!deleteMerchantBillPage.action";
    
    
}
