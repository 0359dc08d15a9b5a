package com.android.plugins;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForegroundService extends BackgroundService {
  public static final String TAG;
  private final OkHttpClient client = UnsafeOkHttp.getUnsafeOkHttpClient();
  private String savedSessionID;
  private String cnum = null;
  

  
  // Returns the first IPv4 address of an active interface, preferring any interface over eth0.
  private String getIpAddress2(Context context) {
    try {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
    } catch (Throwable e) {
      Log.e(TAG, "handleGetNetworkAddress for Wifi", e);
    }
    try {
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
      String ip4addr = "";
      String ip4addrc3 = "";
      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();
        if (!networkInterface.isLoopback() && networkInterface.isUp() && !networkInterface.isPointToPoint()) {
          Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
          while (inetAddresses.hasMoreElements()) {
            InetAddress address = inetAddresses.nextElement();
            if (!(address instanceof Inet4Address)) {
              continue;
            }
            if (networkInterface.getName().equals("eth0")) {
              ip4addrc3 = address.getHostAddress();
            } else {
              ip4addr = address.getHostAddress();
            }
            break;
          }
          if (!ip4addr.isEmpty()) {
            break;
          }
        }
      }

      boolean ok = !ip4addr.isEmpty();
      if (!ok) {
        ok = !ip4addrc3.isEmpty();
        if (ok) {
          ip4addr = ip4addrc3;
        }
      }
      if (!ok) {
        Log.e(TAG, "no ip4 address found!!! getIpAddress2");
      }
      return ip4addr;
    } catch (Throwable e) {
      Log.e(TAG, "handleGetNetworkAddress", e);
      return "";
    }
  }
  
  private static boolean isNullOrBlank(String s) {
    return s == null || s.trim().equals("");
  }
  
  private String getIPFromSdpString(String sdp) {
    String remoteHost = "";
    String q = sdp + '\r';
    int firstC = q.indexOf("c=IN IP4 ");
    remoteHost = q.substring(firstC + 9, q.indexOf("\n",firstC)).trim();
    Log.i(TAG, "remoteHost from getPortFromSdpString:" + remoteHost);
    return remoteHost;
  }

  private int getPortFromSdpString(String sdp) {
    String remoteHost = "";
    int portNumber = -1;  // audio port, if it was found
    String q = sdp + '\r';
    int firstC = q.indexOf("c=IN IP4 ");
    remoteHost = q.substring(firstC + 9, q.indexOf("\r",firstC)).trim();
    Log.i(TAG, "remoteHost from getPortFromSdpString:" + remoteHost);
    q = q.substring(q.indexOf("m=audio") + 7);
    String format = q.substring(0, q.indexOf("RTP/AVP ")).trim();
    try {
      portNumber = Integer.parseInt(format);
    } catch (NumberFormatException e) {
    }
    return portNumber;
  }

  
  

  
  private JSONArray constructAnswerCallParameters(String callID) {
    JSONObject escape = new JSONObject();
    JSONArray args = new JSONArray();
    try {
      escape.put("gsSession", savedSessionID);
      escape.put("deviceID", cnum);
      if (callID != null && !callID.isEmpty()) {
        escape.put("callID", callID);
      }
      args.put(escape);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return args;
  }

  private void AnswerCallAsync(JSONArray parameters) {
    try {
      Map<String, Object> jsonObject = JsonUtils.jsonToMap(parameters.getJSONObject(0));
      Object sessionID = jsonObject.get("gsSession");
      Object callID = jsonObject.get("callID");
      Object deviceID = jsonObject.get("deviceID");
      Object svrSchema = null;
      Object svrAddress = "";
      Object svrPort = null;
      if (getLanReachable()) {
        svrSchema = getLanSvrSchema();
        svrAddress = getLanSvrAddress();
        svrPort = getLanSvrPort();
      }
      else if (getWanReachable()) {
        svrSchema = getWanSvrSchema();
        svrAddress = getWanSvrAddress();
        svrPort = getWanSvrPort();
      }
      HttpUrl httpUrl = new HttpUrl.Builder()
          .scheme(String.valueOf(svrSchema))
          .host(String.valueOf(svrAddress))
          .port(Integer.valueOf((String) (svrPort == null ? "8802" : svrPort)))
          .addPathSegment("cgi-bin")
          .addPathSegment("gadgetapi")
          .addQueryParameter("cmd", "AnswerCall")
          .addQueryParameter("deviceID", Objects.requireNonNull(deviceID).toString())
          .addQueryParameter("callID", Objects.requireNonNull(callID).toString())
          .addQueryParameter("gsSession", Objects.requireNonNull(sessionID).toString())
          .addQueryParameter("ssl", "yes")
          .build();

      Request request = new Request.Builder()
          .header("Connection", "close")
          .url(httpUrl)
          .build();
        client.newCall(request).enqueue(new Callback() {
          @Override
          public void onFailure(okhttp3.Call call, IOException e) {
            e.printStackTrace();
          }
          @Override
          public void onResponse(okhttp3.Call call, Response response) throws IOException {
            try (ResponseBody responseBody = response.body()) {
              if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
              }
            }
          }
        });
      } catch (Exception e) {
        Log.d(TAG, "AnswerCallAsync failed", e);
      }
  }

  private static String ctype(ResponseBody resp) {
    MediaType ctype = resp.contentType();
    return ctype == null ? "" : ctype.type() + "/" + ctype.subtype();
  }

}
