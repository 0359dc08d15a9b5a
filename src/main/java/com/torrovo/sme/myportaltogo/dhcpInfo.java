/*
 * Takes one snapshot of the Wi-Fi DHCP data when constructed and exposes each address both as a
 * labelled raw integer string and as dotted text. The constructor copies the DNS, gateway,
 * address, netmask and server values into paired s_ and i_ fields. The getters only read and log
 * those fields, so a new instance is needed to see changed values. intToIp and intToNetmask do the
 * dotted conversion for the Formatted getters and the summary method.
 */
package com.torrovo.sme.myportaltogo;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class dhcpInfo {
	DhcpInfo d;
	private static String TAG = "dhcpInfo";
	public String s_dns1;
	public int i_dns1;
	public String s_dns2;
	public int i_dns2;
	public String s_gateway;
	public int i_gateway;
	public String s_ipAddress;
	public int i_ipAddress;
	public String s_leaseDuration;
	public String s_netmask;
	public String s_netmask2;
	public int i_netmask;
	public String s_serverAddress;
	public int i_serverAddress;
	
	WifiManager wifi;
	
	public dhcpInfo() {
		wifi = (WifiManager)MyApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if(wifi != null) {
			d = wifi.getDhcpInfo();
		} else {
			Log.e(TAG, "wifi is null unable to call getDhcpInfo");
			d = new DhcpInfo();
		}
		
		s_dns1 = "DNS 1: " + d.dns1;
		i_dns1 = d.dns1;
		
		s_dns2 = "DNS 2: " + d.dns2;
		i_dns2 = d.dns2;
		
		s_gateway = "Default Gateway: " + d.gateway;
		i_gateway = d.gateway;
		
		s_ipAddress = "IP Address: " + d.ipAddress;
		i_ipAddress = d.ipAddress;
		
		s_netmask = "Subnet Mask: " + d.netmask;
		i_netmask = d.netmask;
		
		s_serverAddress = "Server IP: " + d.serverAddress;
		i_serverAddress = d.serverAddress;
	}
	
	private static boolean isPrivateIPAddress(String ipAddress) {
        boolean isPrivate;
        try {
            isPrivate = InetAddress.getByName(ipAddress).isSiteLocalAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            isPrivate = false;
        }
        return isPrivate;
    }
	
	//Custom methods to call out each attribute for usage.
	
	public String GetDns1() {
		Log.d(TAG, "DNS1: " + s_dns1);
		return String.valueOf(s_dns1);
	}
	
	public String GetFormattedDns1() {
		Log.d(TAG, "DNS1: " + intToIp(i_dns1));
		return intToIp(i_dns1);
	}
	
	public String GetDns2() {
		Log.d(TAG, "DNS1: " + s_dns2);
		return String.valueOf(s_dns2);
	}
	
	public String GetFormattedDns2() {
		Log.d(TAG, "DNS1: " + intToIp(i_dns2));
		return intToIp(i_dns2);
	}
	
	public String GetDefaultGateway() {
		Log.d(TAG, "Default Gateway: " + s_gateway);
		return String.valueOf(s_gateway);
	}
	
	public String GetFormattedDefaultGateway() {
		Log.d(TAG, "Default Gateway: " + intToIp(i_gateway));
		return intToIp(i_gateway);
	}
	
	public String GetFormattedIpAddress() {
		Log.d(TAG, "Ip address: " + intToIp(i_ipAddress));
		return intToIp(i_ipAddress);
	}
	
	public String GetIpAddress() {
		Log.d(TAG, "Ip address: " + s_ipAddress);
		return String.valueOf(s_ipAddress);
	}
	
	public String GetLeaseDuration() {
		return String.valueOf(s_leaseDuration);
	}
	
	public String GetNetmask() {
		Log.d(TAG, "Netmask: " + s_netmask);
		return String.valueOf(s_netmask);
	}
	
	/**
	 * Logs through intToIp but returns intToNetmask; both produce the same text.
	 */
	public String GetFormatedNetmask() {
		Log.d(TAG, "Netmask: " + intToIp(i_netmask));
		return intToNetmask(i_netmask);
	}
	
	public String GetServerIP() {
		Log.d(TAG, "Server IP: " + s_serverAddress);
		return String.valueOf(s_serverAddress);
	}
	
	public String GetFormattedServerAddress() {
		Log.d(TAG, "Server IP: " + intToIp(i_serverAddress));
		return intToIp(i_serverAddress);
	}
	
	/**
	 * Mixes the raw labelled strings with one dotted IP line; GetFormattedIpAddress runs twice,
	 * once for the log and once for the result.
	 */
	public String GetAllDchpInfo() {
		Log.d(TAG, "All Dchp Info: " + "Network Info\n" + s_dns1 + "\n" + 
				s_dns2 + "\n" + 
				s_gateway + "\n" + 
				s_ipAddress + "\n" +
				GetFormattedIpAddress() + "\n" + 
				s_netmask + "\n" + 
				s_serverAddress);
		
		return "Network Info\n" + s_dns1 + "\n" + 
				s_dns2 + "\n" + 
				s_gateway + "\n" + 
				s_ipAddress + "\n" +
				GetFormattedIpAddress() + "\n" + 
				s_netmask + "\n" + 
				s_serverAddress;
	}
	
	/**
	 * Every line here is dotted; each Formatted getter also logs its own value while the summary
	 * is assembled, twice over because the log and the return build the text separately.
	 */
	public String GetAllFormattedDchpInfo() {
		 Log.d(TAG, "All Dchp Info: " + "Network Info\n" +  "Dns: " + GetFormattedDns1() + 
				 "\nDns 2: " + GetFormattedDns2() + 
				 "\nDefault Gateway: " + GetFormattedDefaultGateway() + 
				 "\nIp Address: " + GetFormattedIpAddress() + 
				 "\nNetmask : " + GetFormatedNetmask() + 
				 "\nRouter address: " + GetFormattedServerAddress());
		 
		return "Network Info\n" +  "Dns: " + GetFormattedDns1() + 
				 "\nDns 2: " + GetFormattedDns2() + 
				 "\nDefault Gateway: " + GetFormattedDefaultGateway() + 
				 "\nIp Address: " + GetFormattedIpAddress() + 
				 "\nNetmask : " + GetFormatedNetmask() + 
				 "\nRouter address: " + GetFormattedServerAddress();
	}
	
	 /**
	  * Reads the lowest byte first, matching how DhcpInfo packs addresses: 0x0101A8C0 gives
	  * 192.168.1.1. Masking each shifted value with 0xFF drops the sign bits that >> carries in
	  * when the last octet is 128 or more.
	  */
	 public String intToIp(int i) {

	       return   ( i & 0xFF)       + "." +
	               ((i >> 8 ) & 0xFF) + "." +
	               ((i >> 16 ) & 0xFF)+ "." +
	               ((i >> 24 ) & 0xFF);
	}
	 
	 /**
	  * Same byte order as intToIp: a /24 mask packed as 0x00FFFFFF gives 255.255.255.0.
	  */
	 public String intToNetmask(int i) {
		 return  ( i & 0xFF)       + "." +
	             ((i >> 8 ) & 0xFF) + "." +
	             ((i >> 16 ) & 0xFF)+ "." +
	             ((i >> 24 ) & 0xFF);
	 }
	 
}
