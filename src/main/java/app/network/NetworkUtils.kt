/*
 * Reports the device's network status and runs small network helpers on top of Android's
 * ConnectivityManager, WifiManager and the java.net interface list. getNetworkState is the central
 * entry point: it refreshes the cached connectivity flag, then combines the VPN check, IPv4
 * addresses, transport type and Wi-Fi signal into one JSON string, which it logs and returns.
 * NetworkStateCallback calls it again on every network gain or loss once registerNetworkCallback
 * has run, which keeps isNetConnected current. AppContextHolder.context must be set before the
 * first call that touches connectivityManager.
 */
package app.network

import logging.Logger
import android.app.content.net.log.ReportLogManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import core.AppContextHolder
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI
import java.net.URISyntaxException
import java.util.Collections
import org.json.JSONObject

object NetworkUtils {

    private const val TAG = "NetworkUtils"

    /**
     * Cached result of the last refreshNetConnected call; it stays false until that runs at least
     * once.
     */
    private var netConnected = false
    private fun createConnectivityManager(): ConnectivityManager {
        return AppContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Created on first use, so AppContextHolder.context must already hold a context by then.
     */
    private val connectivityManager by lazy { createConnectivityManager() }

    /**
     * 获取当前网络是否连接
     * 注意: 【每次】操作网络时，都要在其他地方调用{@link #refreshNetConnected()}来刷新网络状态
     */
    @JvmStatic
    fun isNetConnected() = netConnected

    /**
     * Builds JSON such as
     * {"isNetConnected":true,"isOpenVpn":false,"ip":{"wlan0":...},"networkType":"WIFI","wifiRssi":...};
     * wifiRssi appears only for Wi-Fi, and networkType is "NONE" when not connected.
     */
    @JvmStatic
    fun getNetworkState(): String {
        // Runs before any lazy connectivityManager access so that the context it needs exists.
        AppContextHolder.ensureInitialized()
        val json = JSONObject()
        try {
            // Also updates netConnected as a side effect, so every state report refreshes
            // isNetConnected.
            val isNetConnected: Boolean = refreshNetConnected()
            json.put("isNetConnected", isNetConnected)
            json.put("isOpenVpn", isOpenVpn())
            json.put("ip", getIpAddresses())

            if (isNetConnected) {
                val type = getNetworkType()
                json.put("networkType", type)
                if ("WIFI" == type) {
                    json.put("wifiRssi", getWifiRssi(AppContextHolder.context))
                }
            } else
                json.put("networkType", "NONE")
        } catch (e: Exception) {
            Logger.e(TAG, "getNetworkState: ", e)
        }
        val feedback = json.toString()
        Logger.i(TAG, "getNetworkState: $feedback")
        return feedback
    }

    /**
     * Host addresses can be null, so the text "N/A" stands in for them in the DNS list.
     */
    private fun InetAddress.toHostAddress(): CharSequence {
        return hostAddress ?: "N/A"
    }

    private fun getWifiRssi(context: Context): Int {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo.rssi
    }

    /**
     * Connected only when the active network has both [NetworkCapabilities.NET_CAPABILITY_INTERNET]
     * and [NetworkCapabilities.NET_CAPABILITY_VALIDATED]; the result is cached for [isNetConnected].
     */
    @JvmStatic
    fun refreshNetConnected(): Boolean {
        var isNetConnected = false

        // 检查网络活动是否已连接
        val activeNetwork = connectivityManager.activeNetwork
        if (activeNetwork != null) {
            // 获取网络能力
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (networkCapabilities != null) {
                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val hasValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Logger.i(TAG, "isNetConnected: hasCapability(NET_CAPABILITY_INTERNET)=${hasInternet}")
                Logger.i(TAG, "isNetConnected: hasCapability(NET_CAPABILITY_VALIDATED)=${hasValidated}")

                // Both flags are required, so a network that is up but has not passed validation
                // counts as disconnected.
                isNetConnected = hasInternet && hasValidated
            }
        }
        netConnected = isNetConnected
        return isNetConnected
    }

    fun getDomainName(url: String): String? {
        try {
            // Attempt to parse as a full URL
            val host = URI(url).host
            if (host == null) {
                if (url.contains("://")) {
                    return null
                }
                // No scheme: treat the string as [user@]host[:port][/path]
                val hostPart = if (url.contains("/")) url.substringBefore("/") else url
                // Strips "user@" and ":port" from the host part, in that order.
                return (if (hostPart.contains("@")) hostPart.substringAfter("@") else hostPart).substringBefore(":")
            }
            return host
        } catch (e: URISyntaxException) {
            Logger.e(TAG, "URISyntaxException for URL: $url - ${e.message}")
            // If the original string is already a domain-like string but malformed for URI
            if (!url.contains("://") && url.contains(".")) {
                var effectiveUrl = url
                if (effectiveUrl.contains("/")) {
                    effectiveUrl = effectiveUrl.substringBefore("/") // Take only the domain part
                }
                // Drop user info and port, then a leading "www."
                val host = (if (effectiveUrl.contains("@")) effectiveUrl.substringAfter("@") else effectiveUrl).substringBefore(":")
                return host.removePrefix("www.")
            }
        } catch (e: Exception) {
            // Catch other potential exceptions from URI or string ops
            Logger.e(TAG, "getDomainName: Error parsing domain for URL: $url - ${e.message}")
        }
        return null
    }

    /**
     * Maps each interface name to its IPv4 address, skipping interfaces that are down and loopback
     * ones. If an interface has several IPv4 addresses, the last one overwrites the earlier ones
     * under the same key. On error, the entries gathered so far are returned.
     */
    fun getIpAddresses(): JSONObject {
        val obj = JSONObject()
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                val addresses = Collections.list(networkInterface.inetAddresses)
                for (address in addresses) {
                    if (address.isLoopbackAddress) continue
                    if (address is Inet4Address) {
                        obj.put(networkInterface.name, address.hostAddress)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return obj
    }

    /** The WebView's user agent, else the system's HTTP agent. */
    fun getUserAgent(): String = try {
        WebSettings.getDefaultUserAgent(AppContextHolder.context)
    } catch (e: Exception) {
        System.getProperty("http.agent").orEmpty()
    }

    /**
     * Joins the active network's DNS servers with ", ", or returns null when the network has no
     * link properties.
     */
    fun getDnsServers(): String? {
        val activeNetwork = connectivityManager.activeNetwork
        val linkProperties = connectivityManager.getLinkProperties(activeNetwork)
        return linkProperties?.dnsServers?.joinToString { it.toHostAddress() }
    }

    /**
     * Each call registers a new callback instance, so repeated calls add duplicate listeners.
     */
    fun registerNetworkCallback() {
        val connectivityManager = AppContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Request networks with Internet capability over Wi-Fi or cellular
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, NetworkStateCallback())
    }

    /**
     * Checks transports in a fixed order, so VPN wins over the underlying carrier: a VPN over
     * Wi-Fi reports "VPN". A missing active network gives "NONE", and missing capabilities give
     * "UNKNOWN".
     */
    fun getNetworkType(): String {
        val activeNetwork = connectivityManager.activeNetwork ?: return "NONE"
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "UNKNOWN"

        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)       -> "VPN"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)      -> "WIFI"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)  -> getMobileNetworkType()
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)  -> "ETHERNET"
            else                                                                      -> "UNKNOWN"
        }
    }

    /**
     * Maps the active network's subtype to a generation label; for example, NETWORK_TYPE_LTE gives
     * "4G". With no active network info it gives "MOBILE", and any subtype not listed gives
     * "UNKNOWN".
     */
    fun getMobileNetworkType(): String {
        val activeNetworkInfo = connectivityManager.activeNetworkInfo ?: return "MOBILE"

        return when (activeNetworkInfo.subtype) {
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_IDEN -> "2G"

            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS -> "3G"

            TelephonyManager.NETWORK_TYPE_LTE -> "4G"

            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "UNKNOWN"
        }
    }

    /**
     * A VPN is also inferred when an up interface named "tun0" holds an IPv4 address, even if the
     * transport check does not report VPN.
     */
    fun isOpenVpn(): Boolean {
        val ip: JSONObject = getIpAddresses()
        val type = getNetworkType()
        return type == "VPN" || ip.has("tun0")
    }

    /**
     * Re-runs getNetworkState on each availability change to refresh the cached flag and log a
     * snapshot. onCapabilitiesChanged only logs and does not touch netConnected.
     */
    class NetworkStateCallback: ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Logger.i(TAG, "registerNetworkCallback onAvailable: ")
            getNetworkState()
            // Error reports are scheduled only when a network becomes available, not when one is
            // lost.
            ReportLogManager.getInstance().scheduleErrorReports()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Logger.i(TAG, "registerNetworkCallback onLost: ")
            getNetworkState()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, capabilities)
            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            Logger.i(TAG, "registerNetworkCallback onCapabilitiesChanged: ${hasInternet && hasValidated}")
        }
    }
}
