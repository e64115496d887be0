/*
 * Reports whether the device has a connected mobile or Wi‑Fi network by asking the system
 * ConnectivityManager through the context given at construction. The two per-type checks each
 * fetch the manager afresh and return false when the manager or the network info is missing.
 * checkConnect combines them, and checkConnectType turns them into one of three fixed labels.
 */
package com.taldavio.internetspeedtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetworkConnection{
	private Context _context;
	public CheckNetworkConnection(Context context){
        this._context= context;
	}
	/**
	 * 
	 * @return connection status
	 */
	public boolean checkConnect()
	{
		return checkMobileInternetConn() || checkWIFIInternetConn();
	}
	
	public String checkConnectType()
	{
		// This default is returned when neither check passes. Wi‑Fi is tested first, so a device
		// with both networks connected gets the WIFI label.
		String conn="2131099677";
		if(checkWIFIInternetConn())
		{
			conn="2131099674(WIFI)";
		}else if(checkMobileInternetConn())
		{
			conn="2131099674(Mobile)";
		}
		return conn;
	}
	
	public boolean checkMobileInternetConn() {
		boolean connect=false;
		 ConnectivityManager connectivityManager 
         = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (connectivityManager != null) {
	        	//Get Mobile information
	        	NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        	// A null info and an info that is not connected both leave connect false.
	        	if(networkInfo!=null){
	        		if (networkInfo.isConnected())
	        			connect=true;
	        	}
		 }  
		return connect;
		}
	
	public boolean checkWIFIInternetConn(){
		boolean connect=false;
		ConnectivityManager connectivityManager 
        = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
        	//Get WIFI information
        	NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(networkInfo!=null){
            if (networkInfo.isConnected())
            	connect=true;
			}
		}	
		return connect;
	}
	
}
