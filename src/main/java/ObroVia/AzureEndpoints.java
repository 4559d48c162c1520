package ObroVia;

/**
 * The Microsoft Graph and sign-in hosts of each Azure environment (GLOBAL, CHINA, USGOVT,
 * USGOVTDOD), and the managed-identity endpoint of the machine. The JVM settings msteams.graph.url,
 * msteams.login.url and msteams.msi.url replace them, to point the driver at another host.
 */
public class AzureEndpoints {

    /**
     * The Graph host URL, ending in "/".
     */
    public static String getGraphUrl(String environment) {
        String host;
        switch (environment.toUpperCase()) {
            case "CHINA": host = "https://microsoftgraph.chinacloudapi.cn/"; break;
            case "USGOVT": host = "https://graph.microsoft.us/"; break;
            case "USGOVTDOD": host = "https://dod-graph.microsoft.us/"; break;
            default: host = "https://graph.microsoft.com/"; break;
        }
        return withSlash(ConfigUtils.getSetting("msteams.graph.url", host));
    }

    /**
     * The sign-in host URL, ending in "/".
     */
    public static String getLoginUrl(String environment) {
        String host;
        switch (environment.toUpperCase()) {
            case "CHINA": host = "https://login.chinacloudapi.cn/"; break;
            case "USGOVT":
            case "USGOVTDOD": host = "https://login.microsoftonline.us/"; break;
            default: host = "https://login.microsoftonline.com/"; break;
        }
        return withSlash(ConfigUtils.getSetting("msteams.login.url", host));
    }

    /**
     * The OAuth authorization URL of a tenant; version 1 is the v2.0 endpoint, any other the first.
     */
    public static String getAuthorizationUrl(String environment, String tenant, int version) {
        return getLoginUrl(environment) + tenant + (version == 1 ? "/oauth2/v2.0/authorize" : "/oauth2/authorize");
    }

    /**
     * The OAuth token URL of a tenant; version 1 is the v2.0 endpoint, any other the first.
     */
    public static String getTokenUrl(String environment, String tenant, int version) {
        return getLoginUrl(environment) + tenant + (version == 1 ? "/oauth2/v2.0/token" : "/oauth2/token");
    }

    /**
     * The managed-identity token URL of the machine the driver runs on.
     */
    public static String getManagedIdentityUrl() {
        return withSlash(ConfigUtils.getSetting("msteams.msi.url", "http://169.254.169.254/")) + "metadata/identity/oauth2/token";
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
