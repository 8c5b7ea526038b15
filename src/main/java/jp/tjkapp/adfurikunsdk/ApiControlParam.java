package jp.tjkapp.adfurikunsdk;

/**
 * The device facts an ad network request carries.
 */
class ApiControlParam {

    /** The device's address as ad networks see it. */
    static class IpUa {
        String ip = "";
    }

    String userAgent;
    String idfa;
    IpUa ipua = new IpUa();
}
