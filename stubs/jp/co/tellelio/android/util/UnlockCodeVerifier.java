package jp.co.tellelio.android.util;

/**
 * Stand-in for the rule that makes an upgrade code valid, which is not in the project: it refuses
 * every code, so the unlock check stays in force.
 */
class UnlockCodeVerifier {

    static boolean verify(String code) {
        return false;
    }
}
