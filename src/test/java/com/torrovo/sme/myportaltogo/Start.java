package com.torrovo.sme.myportaltogo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import com.android.plugins.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the app on its host, Robolectric (not a test; surefire runs it only by name).
 * The host's part: a locked phone on Wi-Fi with a DHCP lease, the launcher starting myPortalMobile,
 * the web view finishing the launch page, and the page starting the foreground service through
 * its plugin, for the LAS stand-in on 127.0.0.1:8802 (user 100, password secret). The app's log
 * is printed for 30 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Phone.useWifi();
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x1701A8C0; // 192.168.1.23
        lease.dns1 = 0x0101A8C0;
        lease.gateway = 0x0101A8C0;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
        Phone.installRingtone();

        myPortalMobile activity = Phone.launch();
        WebView webView = (WebView) Phone.appView(activity).getEngine().getView();
        String page = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, page, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        System.out.println("[start] myPortalMobile launched, launch page loaded: " + page);

        new Phone.Page(activity).exec("ForegroundService", "start", "[{\"cnum\":\"100\",\"user\":\"100\",\"password\":\"secret\","
                + "\"language\":\"en\",\"bluetooth\":\"auto\",\"hfapluginDevState\":0,\"isHfaAtHomeSupported\":true,"
                + "\"isHfaAtHomeCellAllowed\":true,\"voiphfa\":{\"device\":\"100\",\"enabled\":true},"
                + "\"lansvr\":{\"schema\":\"http\",\"address\":\"127.0.0.1\",\"port\":\"8802\",\"active\":true}}]");
        Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("[start] ForegroundService started through its plugin");

        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("[start] done");
    }
}
