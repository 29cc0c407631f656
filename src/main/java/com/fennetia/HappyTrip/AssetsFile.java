/*
 * Plain record of a URL, a relative path, a size and a CRC-32 value.
 */
package com.fennetia.HappyTrip;

class AssetsFile
{
	public String url;
	public String relativePath;
	public long size;
	public long crc32;
}
