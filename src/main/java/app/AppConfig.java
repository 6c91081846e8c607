/*
 * Holds process-wide mutable state that screens share through public static fields: the server
 * host, the current category, ad, chat and filter selections, the screen size, and flags that mark
 * which lists need reloading. It also builds every API endpoint URL from the server host. Any
 * class can read or write these fields directly, so a value stays until it is overwritten or the
 * process ends, and a screen that depends on one must set it before the next screen reads it.
 */
package app;

public class AppConfig
{
    /**
     * Reads the host from the JVM system property agribusiness.server and falls back to the given
     * default when the property is unset.
     */
    public static String ServerAddress = System.getProperty("agribusiness.server", "marketplace.example");
    /**
     * Selection fields start as empty strings rather than null, so readers can concatenate or
     * compare them without a null check.
     */
    public static String CategoryId = "";
    public static String CategoryName = "";
    public static String Sub_CategoryId = "";
    public static String titleSearch = "";
    public static String Sub_CategoryName = "";
    public static String Ad_Title = "";
    public static String Mobile_No = "";
    public static String lat = "";
    public static String lng = "";
    /**
     * A value of 0 means the screen size has not been recorded yet.
     */
    public static Integer DEVICE_HEIGHT = 0;
    public static Integer DEVICE_WIDTH = 0;
    public static String filter_lat = "";
    public static String filter_lng = "";
    public static String country_id = "";
    public static String city_id = "";
    public static String min_price = "";
    public static String max_price = "";
    /**
     * Radius is the only filter field with a non-empty default, and it is stored as a string like
     * the other filter values.
     */
    public static String radius = "500000";
    public static String chat_detail_ad_id = "";
    public static String last_ad_id = "";
    public static String receiver_user_id = "";
    public static boolean guest = false;
    /**
     * The should_ flags start false and are plain statics, so a value set by one screen stays
     * until some code resets it.
     */
    public static boolean should_home_refresh = false;
    public static boolean should_my_ads_refresh = false;
    public static boolean should_selling_chats_refresh = false;
    public static boolean should_buying_chats_refresh = false;
    public static boolean isComingFromChat = false;
    public static boolean is_editing = false;
    public static String editing_ad_id = "";
    public static boolean isAdsSearch = false;
    public static boolean isAllAdsViewing = false;
    public static boolean isFiltering = false;
    public static String socialLoginResponse = "";

    /**
     * The URL fields are computed once, when the class is first initialized, from the
     * ServerAddress value at that moment, so assigning ServerAddress later does not change them.
     * For example, a host value h makes URL_LOGIN the https address of h with the path
     * /agribusiness/api/login.
     */
    public static String URL_DELETE_FILE = "https://" + ServerAddress + "/agribusiness/api/deleteadfile";
    public static String URL_REGISTER = "https://" + ServerAddress + "/agribusiness/api/register";
    public static String URL_LOGIN = "https://" + ServerAddress + "/agribusiness/api/login";
    public static String URL_LOGOUT = "https://" + ServerAddress + "/agribusiness/api/logout";
    public static String URL_FORGET_PASSWORD = "https://" + ServerAddress + "/agribusiness/api/forgotpassword";
    public static String URL_GET_CATEGORIES = "https://" + ServerAddress + "/agribusiness/api/getcategories";
    public static String URL_GET_ADS = "https://" + ServerAddress + "/agribusiness/api/getads";
    public static String URL_GET_MY_ADS = "https://" + ServerAddress + "/agribusiness/api/getmyads";
    public static String URL_GET_USER_INFO = "https://" + ServerAddress + "/agribusiness/api/getuserinfo";
    public static String URL_UPDATE_USER_INFO = "https://" + ServerAddress + "/agribusiness/api/updateuserinfo";
    public static String URL_GET_AD_DETAIL = "https://" + ServerAddress + "/agribusiness/api/getaddetail";
    public static String URL_DELETE_AD = "https://" + ServerAddress + "/agribusiness/api/deletead";
    public static String URL_SUBMIT_AD = "https://" + ServerAddress + "/agribusiness/api/submiteditad";
    public static String URL_CHANGE_PASSWORD = "https://" + ServerAddress + "/agribusiness/api/changepassword";
    public static String URL_UPDATE_DEVICE_INFO = "https://" + ServerAddress + "/agribusiness/api/updatedeviceinfo";
    public static String URL_GET_COUNTRIES = "https://" + ServerAddress + "/agribusiness/api/getcountries";
    public static String URL_GET_CITIES = "https://" + ServerAddress + "/agribusiness/api/getcities";
    public static String URL_GET_SUB_CATEGORIES = "https://" + ServerAddress + "/agribusiness/api/getsubcategories";
    public static String URL_GET_MY_CHATS = "https://" + ServerAddress + "/agribusiness/api/getmychats";
    public static String URL_GET_MY_CHATS_DETAIL = "https://" + ServerAddress + "/agribusiness/api/getchatmessages";
    public static String URL_SEND_MESSAGE = "https://" + ServerAddress + "/agribusiness/api/sendchatmessage";
    public static String URL_UNREAD_MESSAGES = "https://" + ServerAddress + "/agribusiness/api/gettotalunreadmessages";
    /**
     * Unlike the other endpoints, this path is not under the api segment.
     */
    public static String URL_Facebook_Login = "https://" + ServerAddress + "/agribusiness/facebooklogin";
    public static String URL_SOCIAL_LOGIN = "https://" + ServerAddress + "/agribusiness/api/social-login";

}
