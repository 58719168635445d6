/*
 * A plain holder for the drive's total and free space in bytes.
 */
package com.tellevel.skydrive;

/**
 * The drive's storage, in bytes: the whole quota and what is still free.
 */
public class SkyDriveQuotaInfo {

	public long quota;
	public long available;
}
