/*
 * Holds two address strings, Addr and SubAddr, each starting as an empty string rather than null,
 * with plain accessors.
 */
package com.dorsavik.android.premiumkeyfinder.domain;

public class AddrHolder {
	String Addr = "";
	String SubAddr = "";
		
	public String getAddr() {
		return Addr;
	}
	public void setAddr(String addr) {
		Addr = addr;
	}
	public String getSubAddr() {
		return SubAddr;
	}
	public void setSubAddr(String subAddr) {
		SubAddr = subAddr;
	}
	
}
