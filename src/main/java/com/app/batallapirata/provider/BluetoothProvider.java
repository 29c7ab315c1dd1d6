/*
 * Holds one Bluetooth service, adapter and device in static fields, so any code in the process can
 * share them through plain getters and setters. Nothing is checked on set, and each getter returns
 * null until its setter has been called.
 */
package com.app.batallapirata.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.app.batallapirata.bluetooth.BluetoothService;

public class BluetoothProvider {
	
	private static BluetoothService btService;
	private static BluetoothAdapter btAdapter;
	private static BluetoothDevice btDevice;
	
	public static BluetoothService getBtService() {
		return btService;
	}
	
	public static void setBtService(BluetoothService btService) {
		BluetoothProvider.btService = btService;
	}
	
	public static BluetoothAdapter getBtAdapter() {
		return btAdapter;
	}
	
	public static void setBtAdapter(BluetoothAdapter btAdapter) {
		BluetoothProvider.btAdapter = btAdapter;
	}
	
	public static BluetoothDevice getBtDevice() {
		return btDevice;
	}
	
	public static void setBtDevice(BluetoothDevice btDevice) {
		BluetoothProvider.btDevice = btDevice;
	}
	
	
}
