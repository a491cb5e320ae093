/*
 * Plain holder for a fetched file's hash, size, name, bytes and local File.
 */
package pax.service;

import java.io.File;

public class MongoFile {
	public String sha2;
	public long size;
	public String filename;
	public byte []data;	
	public File f;	
}
