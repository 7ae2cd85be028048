package uni.dcloud.io.uniplugin_richalert;

public class Info {

    /**
     * The signed-in user as the page knows it.
     */
    public static class UserInfo {
    }
}
