package app.config;

import android.content.Context;

import com.ap.goleyaas.R;

public class ServerUrl {

    /**
     * The two server addresses: the API and media server, and the image server. A run against
     * another server (such as a test one on this machine) sets them before the first request.
     */
    public static String serverAddress = "https://203.0.113.10:443";
    public static String imageAddress = "https://203.0.113.100:443";
    /**
     * Computed once at class load, so a later change to serverAddress reaches it only through
     * buildUrl.
     */
    public static String baseUrl = serverAddress + "/api/MediaApi";
    /**
     * Rebuilds baseUrl from the current serverAddress and appends the path. For example LOAD_MAIN
     * gives serverAddress + "/api/MediaApi/LoadMain". A null context or an exception gives the
     * same result.
     */
    public static String buildUrl(Context context,  ApiEndpoint endpoint) {
        try {
            if (context == null)
                return baseUrl = serverAddress + "/api/MediaApi" + endpoint.path;
            // The local test flag is read but not used.
            context.getResources().getBoolean(R.bool.isLocalTest);
            ServerUrl.baseUrl = serverAddress + "/api/MediaApi";

            return ServerUrl.baseUrl + endpoint.path;
        } catch (Exception ex) {
            ex.printStackTrace();
            return baseUrl = serverAddress + "/api/MediaApi" + endpoint.path;
        }

    }

    public enum ApiEndpoint {
        USER_REGISTER("/UserRegister"),
        CONFIRM_USER("/ConfirmUserRegister"),
        LOAD_MAIN("/LoadMain"),
        LOAD_MEDIA_PART("/LoadMediaPart"),
        LOAD_MEDIA_LIST("/LoadMediaList"),
        LOAD_MEDIA_FILTER_LIST("/LoadMediaFilterList"),
        LOAD_CHANNEL("/LoadChannelList"),
        LOAD_CATEGORIES("/LoadCategoryList"),
        LOAD_YEARS("/LoadYearsList"),
        CHECK_LICENSE("/CheckLicense"),
        CHECK_LICENSE_CATEGORY("/CheckCategoryLicense"),
        CHECK_THEME("/CheckTheme"),
        LOAD_MESSAGES("/LoadMessages");
        public final String path;

        ApiEndpoint(String path) {
            this.path = path;
        }

        /**
         * Returns the path, so concatenating an endpoint into a string inserts its path.
         */
        @Override
        public String toString() {
            return path;
        }
    }
}
