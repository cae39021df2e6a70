/*
 * Static helpers for the screens. They map a road's class and speed, or an overall index value, to
 * one of five colours and descriptions. They also report the device's network connectivity and
 * reformat a timestamp to hours and minutes.
 */
package com.evvedex.hzrealtimetraffic;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Util {
	// Speed thresholds per road class, from severe jam up to smooth traffic
	static double jamGrid[][]={	
			{ 0,   0,  0,  0 },	//0 UNKNOWN
			{ 20, 30, 40, 50 },  //1 高速
			{ 13, 18, 25, 35 },  //2 城市快速和主要道路
			{ 0,   0,  0,  0},  //3 郊区公路(京塘,机场,北沿山等)	
			{ 0,   0,  0,  0},  //4 次要道路
			{ 10, 15, 20, 25}	//5 一般道路
	};
	
	/**
	 * Only classes 1, 2 and 5 have thresholds; every other class returns black for no data, and
	 * the array is never indexed for them. The bounds are inclusive upper limits. For class 2,
	 * speed 18 is orange, 18.1 is yellow and anything above 35 is dark green.
	 */
	public static int getJamIndexColor(int road_class, double speed){
		int color = Color.BLACK; //黑色表示没数据
		if(road_class==1 || road_class==2||road_class==5){
			double ds[] = jamGrid[road_class];
			if(speed <= ds[0]){
				color = Color.RED;//红色严重拥堵 0 
			}else if(speed <= ds[1]){
				color = Color.rgb(238, 150, 50);//橙色中度拥堵
			}else if(speed <= ds[2]){
				color = Color.rgb(255, 255, 86);  // 黄色 轻度拥堵
			}else if(speed <= ds[3]){
				color = Color.rgb(111, 213, 68) ;  //绿色 基本畅通
			}else{
				color = Color.rgb(69,139,42) ; //深绿色 畅通
			}						
		}
		return color;
		
	}
	
	/**
	 * The index rises with congestion, so the colours run opposite to speed. The bounds are
	 * exclusive: 4.0 is yellow and 7.9 is orange.
	 */
	public static int getJamIndexColor(double jamIndex){
		int color;
		if(jamIndex < 2.0){
			color = Color.rgb(69,139,42) ; //深绿色 畅通
		}else if(jamIndex < 4.0){
			color = Color.rgb(111, 213, 68) ;  //绿色 基本畅通
		}else if(jamIndex < 6.0){
			color = Color.rgb(255, 255, 86);  // 黄色 轻度拥堵
		}else if(jamIndex < 8.0){
			color = Color.rgb(238, 150, 50);//橙色中度拥堵
		}else{
			color = Color.RED;//红色严重拥堵 0 
		}		
		return color;
	}
	
	/**
	 * Uses the same bands as getJamIndexColor(double), so the text and the colour always agree.
	 */
	public static String getJamIndexDesc(double jamIndex){
		String str;
		if(jamIndex < 2.0){
			str = "畅通";
		}else if(jamIndex < 4.0){
			str = "基本畅通";
		}else if(jamIndex < 6.0){
			str = "轻度拥堵";
		}else if(jamIndex < 8.0){
			str = "中度拥堵";
		}else{
			str = "严重拥堵";
		}		
		return str;		
	}
	
	public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
        	context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null result means there is no active network, which counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }
	
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;
	
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (null != networkInfo) { 
        	if (networkInfo.isConnected()) {
	            // A connected network of any other type falls through and is reported as not
	            // connected.
	            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) 
	                return TYPE_WIFI;
	            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) 
	                return TYPE_MOBILE;
        	}
        } 
        return TYPE_NOT_CONNECTED;
    }
 
    public static String getConnectivityStatusString(Context context) {
        // null is returned only if conn matches none of the three types, and getConnectivityStatus
        // never returns such a value.
        String status = null;
        int conn = getConnectivityStatus(context);
        if (conn==TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn==TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn==TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    public static String addFewMinutes(String date, int increment) throws ParseException {
        // Parsing expects a numeric offset such as +0800 and throws ParseException otherwise. The
        // output is formatted in the device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date _date = sdf.parse(date);

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(_date);
        sdf = new SimpleDateFormat("HH:mm");
        // A negative increment moves the time back, for example 10:05 with -10 gives 09:55.
        gc.add(Calendar.MINUTE, increment);

        return sdf.format(gc.getTime());
    }
    
    
}
