/*
 * Plain holder for one warning entry, with public fields and no logic.
 */
package com.fw.gps.model;

/** One warning of a device, from GetWarnList. */
public class ExceptionMessage {
	public int id;
	public String createDate;
	public String deviceDate;
	public String name;
	public String warn;
	public boolean read;
}
