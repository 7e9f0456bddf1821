/*
 * Provides gzip helpers and a byte-stuffing codec that removes chosen forbidden byte values from a
 * buffer and restores them. encode and decode each choose the same two escape bytes, n1 and n2:
 * the two lowest values, counting up from -128, that are not in the forbidden list. Both sides
 * must therefore pass the same list in the same order. main runs compress, encode, decode and
 * decompress in turn on ever shorter text and prints the result and the sizes.
 */
package com.mitevan.communication.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressUtil {
	/**
	 * 压缩
	 * @param src
	 * @return
	 * @throws java.io.IOException
	 */
	public static byte[] compress(byte[] src) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(src);
			// The gzip stream must be closed before toByteArray so its trailer is written;
			// otherwise the output would be cut short.
			gzip.close();
	    	return out.toByteArray();
	    } finally {
	    	try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * 去压缩
	 * @param bt
	 * @return
	 * @throws java.io.IOException
	 */
    public static byte[] decompress(byte[] bt) throws IOException
    {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(bt);
		
	    try {
		    GZIPInputStream gunzip = new GZIPInputStream(in);
		    byte[] buffer = new byte[256];
		    int n;
		    while ((n = gunzip.read(buffer)) >= 0) {
		    	out.write(buffer, 0, n);
		    }
		    return out.toByteArray();
	    } finally {
	    	try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();	
			}
	    }
    }
	
	/**
	 * 数据编码，不可缺字节，用于传输数据
	 * @param bytes
	 * @param forbid_bytes
	 * @return
	 * @throws java.io.IOException
	 */
	public static byte[] encode(byte[] bytes, Byte[] forbid_bytes) throws IOException {
		Byte n1 = null;
		Byte n2 = null;
		// The first two values absent from forbid_bytes become n1 and n2; with forbid_bytes {0x00,
		// 0x01} they are 0x80 and 0x81. At least two byte values must lie outside the list.
		for(int i=-128;i<128;i++) {
			byte tmp = (byte)i;
			
			boolean exist = false;
			for(byte tmp2 : forbid_bytes) {
				if(tmp2 == tmp) {
					exist = true;
					break;
				}
			}
			
			if(!exist) {
				if(n1 == null) {
					n1 = tmp;
				} else if(n2 == null) {
					n2 = tmp;
					break;
				}
			}
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			for(byte tmp : bytes) {
				// A literal n1 becomes n1 n2, and a forbidden byte at index j becomes j+2 copies
				// of n1 followed by n2, so the run length tells them apart. With n1 0x80, n2 0x81
				// and forbid {0x00, 0x01}: 0x80 becomes 80 81, 0x00 becomes 80 80 81, and 0x01
				// becomes 80 80 80 81. One input byte can grow to the list length plus two.
				if(tmp == n1.byteValue()) {
					out.write(n1.byteValue());
					out.write(n2.byteValue());
				} else {
					int index = -1;
					for(int j=0;j<forbid_bytes.length;j++) {
						Byte tmp_j = forbid_bytes[j];
						if(tmp_j.byteValue() == tmp) {
							index = j;
							break;
						}
					}
					
					if(index == -1) {
						out.write(tmp);
					} else {
						for(int j=0;j<index+2;j++) {
							out.write(n1.byteValue());
						}
						out.write(n2.byteValue());
					}
				}
			}
			
			return out.toByteArray();
	    } finally {
	    	try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * 数据解码
	 * @param bytes
	 * @param forbid_bytes
	 * @return
	 * @throws Exception 
	 */
	public static byte[] decode(byte[] bytes, Byte[] forbid_bytes) throws Exception {
		Byte n1 = null;
		Byte n2 = null;
		for(int i=-128;i<128;i++) {
			byte tmp = (byte)i;
			
			boolean exist = false;
			for(byte tmp2 : forbid_bytes) {
				if(tmp2 == tmp) {
					exist = true;
					break;
				}
			}
			
			if(!exist) {
				if(n1 == null) {
					n1 = tmp;
				} else if(n2 == null) {
					n2 = tmp;
					break;
				}
			}
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
			int index = 0;
			
			while(index < bytes.length) {
				byte tmp = bytes[index];
				
				// An n1 opens an escape that ends at the next n2. The distance k from the n1 to
				// that n2 gives the meaning: k equal to 1 is a literal n1, and k of 2 or more is
				// forbid_bytes[k-2]. An n1 with no n2 after it throws.
				if(tmp == n1.byteValue()) {
					int index_n2 = -1;
					for(int i=index+1;i<bytes.length;i++) {
						if(bytes[i] == n2.byteValue()) {
							index_n2 = i;
							break;
						}
					}
					
					if(index_n2 == -1) {
						throw new Exception();
					}
					
					int n1_count = index_n2-index;
					if(n1_count == 1) {
						out.write(n1.byteValue());
					} else {
						out.write(forbid_bytes[n1_count-2].byteValue());
					}
					
					index = index_n2+1;
				} else {
					out.write(tmp);
					index++;
				}
			}
			
			return out.toByteArray();
	    } finally {
	    	try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	public static void main(String[] args) throws Exception {
		Byte[] forbid_bytes = new Byte[]{
				(byte)0x00,
				(byte)0x01,
				};
		
		String text = "1101070037;1;report;20160101000000;123456;1000;1;101;33.440&1101070037;1;report;20160101000001;123456;1001;1;101;33.441"
						+ "&1101070037;1;report;20160101000002;123456;1002;1;101;33.442&1101070037;1;report;20160101000003;123456;1003;1;101;33.443"
						+ "&1101070037;1;report;20160101000004;123456;1004;1;101;33.444&1101070037;1;report;20160101000005;123456;1005;1;101;33.445"
						+ "&1101070037;1;report;20160101000006;123456;1006;1;101;33.446&1101070037;1;report;20160101000007;123456;1007;1;101;33.447"
						+ "&1101070037;1;report;20160101000008;123456;1008;1;101;33.448&1101070037;1;report;20160101000009;123456;1009;1;101;33.449"
						+ "&1101070037;1;report;20160101000010;123456;1000;1;101;33.4400&1101070037;1;report;20160101000011;123456;1001;1;101;33.4411"
						+ "&1101070037;1;report;20160101000012;123456;1002;1;101;33.4422&1101070037;1;report;20160101000013;123456;1003;1;101;33.4433"
						+ "&1101070037;1;report;20160101000014;123456;1004;1;101;33.4444&1101070037;1;report;20160101000015;123456;1005;1;101;33.4455"
						+ "&1101070037;1;report;20160101000016;123456;1006;1;101;33.4466&1101070037;1;report;20160101000017;123456;1007;1;101;33.4477"
						+ "&1101070037;1;report;20160101000018;123456;1008;1;101;33.4488&1101070037;1;report;20160101000019;123456;1009;1;101;33.4499"
						;
		
		// Each of the 11 passes drops the first character, so the round trip is checked on lengths
		// that differ by one. Each pass prints the raw length next to the compressed-and-encoded
		// length.
		for(int i=0;i<11;i++) {
			byte[] bytes = text.getBytes();
			bytes = CompressUtil.compress(bytes);
			
			byte[] encode = CompressUtil.encode(bytes, forbid_bytes);
			bytes = CompressUtil.decode(encode, forbid_bytes);
			
			byte[] decompress = CompressUtil.decompress(bytes);
			System.out.println(new String(decompress));
			
			System.out.println(text.getBytes().length + "\t" + encode.length);
			
			text = text.substring(1);
		}
	}
}
