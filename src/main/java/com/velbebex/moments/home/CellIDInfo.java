/*
 * Plain holder of one cell's country, network and area codes, id and radio type.
 */
package com.velbebex.moments.home;

public class CellIDInfo {
	public String mobileCountryCode; // mcc
	public String mobileNetworkCode; // mnc
	public int locationAreaCode;// lac
	public int cellId;
	public String radioType;
}
