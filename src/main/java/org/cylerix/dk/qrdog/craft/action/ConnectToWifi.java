/*
 * Adds and joins a Wi-Fi network described by a scanned code through the WifiManager configuration
 * API. The list given to perform carries the SSID at index 1, the authentication type at index 2
 * and, when present, the password at index 3. The password and the auth type pick one of three
 * setups: WPA/WPA2, WEP, or an open network without a key. A toast reports whether the network
 * could be added.
 */
package org.cylerix.dk.qrdog.craft.action;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.util.List;

import org.cylerix.dk.barkcode.R;

public class ConnectToWifi implements IAction {

    Context context;

    public ConnectToWifi(Context context) {
        this.context = context;
    }

    /**
     * True when the string is a WEP key in hex: 10, 26 or 58 hex digits. Text keys have 5, 13 or
     * 29 characters, so they are never taken for hex.
     */
    private static boolean isHexString(String s) {
        return (s.length() == 10 || s.length() == 26 || s.length() == 58) && s.matches("[0-9a-fA-F]+");
    }

    @Override
    public void perform(Object object) {

        if(object != null) {
            List<String> list = (List<String>)object;
            // The list must hold at least three entries here. Only a fourth entry supplies a
            // password.
            String wifi_ssid=list.get(1);
            String auth=list.get(2);
            String pass="";

            boolean has_pass=false;
            if(list.size() > 3) {
                pass = list.get(3);
                has_pass = true;
            }

            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects a text SSID wrapped in double quotes, and the same quoting
            // is applied to text keys below.
            conf.SSID = "\"" + wifi_ssid + "\"";

            if (has_pass == true) {
                // Only the exact text WPA/WPA2 selects WPA. Any other auth value that comes with a
                // password is set up as WEP.
                if(auth.equals("WPA/WPA2")) {
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    // The passphrase is quoted, which marks it as text for the system.
                    conf.preSharedKey = "\"" + pass + "\"";
                } else {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                    // Hex WEP keys are stored unquoted and text keys quoted. For example,
                    // 0123456789 goes in as it is, while abcde goes in as "abcde".
                    if(isHexString(pass) == true)
                        conf.wepKeys[0] = pass;
                    else
                        conf.wepKeys[0] = "\"" + pass + "\"";

                    // Key slot 0 holds the key just set, so it is also the slot used for sending.
                    conf.wepTxKeyIndex = 0;
                }
            } else {
                // Without a password the network is configured as open, with no key management.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

                conf.allowedAuthAlgorithms.clear();

                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int netId = wifiMgr.addNetwork(conf);
            // addNetwork returns -1 on failure; the connect steps are skipped then and the toast
            // tells of the error.
            if(netId != -1) {
                // The device disconnects first. enableNetwork with true then disables the other
                // saved networks, so reconnect joins the new one.
                wifiMgr.disconnect();
                wifiMgr.enableNetwork(netId, true);
                wifiMgr.reconnect();
            }
            Toast.makeText(this.context, netId != -1 ? R.string.done : R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String toString() {
        return this.context.getResources().getString(R.string.connect);
    }

}
