/*
 * Plain mutable holder for the server URL and the hotspot name and key.
 */
package com.soldanex.hps.netshare.util;

public class ConnectionInfo {
    public String url;
    public String ssid;
    public String pwd;
}
