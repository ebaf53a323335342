/*
 * Stand-in for Yahoo! Market's secret delivery library: receives a delivered secret.
 */
package jp.co.yahoo.android.ymarket.secretdeliver.common;

public interface IYSecretReceiver {
    void getSecret(byte[] secret, int hoseiValue);
}
