/*
 * Stand-in for Yahoo! Market's secret delivery library: the delivery states.
 */
package jp.co.yahoo.android.ymarket.secretdeliver.common;

public interface IYSecretDeliverStatus {
    enum SecretDeliverStatus {
        NOT_ACTIVATED, CHECK_VERSION_UP, ACTIVATED, SECRET_GETTED, SECRET_CANNOT_GETTED, ACTIVATE_CANCELLED, ACTIVATE_FAILED
    }
}
