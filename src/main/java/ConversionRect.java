/**
 * Converts between an int and four big-endian bytes. IntToByte puts the highest byte first, so 43
 * becomes {0,0,0,43}. ByteToInt reads a one- to four-byte array the same way, keeping only each
 * byte's own 8 bits when combining. Any other length returns 0, and four bytes starting with 0x80
 * or more give a negative int.
 */
class ConversionRect {
	public static byte[] IntToByte(int nDigit) {
		byte[] nByte = new byte[4];
		
		nByte[0] = (byte)((nDigit >>> 24 ) & 0xFF);
		nByte[1] = (byte)((nDigit >>> 16 ) & 0xFF);
		nByte[2] = (byte)((nDigit >>>  8 ) & 0xFF);
		nByte[3] = (byte)((nDigit >>>  0 ) & 0xFF);
		
		return nByte;	
	}
	
	
	public static int ByteToInt(byte[] Buf) {
		int Return = 0;
		
		switch (Buf.length) {
		case 1:
			Return |= (Buf[0] & 0xFF);
			break;
		case 2:
			Return |= (Buf[0] << 8 ) & 0xFF00;
			Return |= (Buf[1] & 0xFF);
			break;
		case 3:
			Return |= (Buf[0] << 16) & 0xFF0000;
			Return |= (Buf[1] <<  8) & 0xFF00;
			Return |= (Buf[2] & 0xFF);
			break;
		case 4:
			Return |= (Buf[0] << 24) & 0xFF000000;	
			Return |= (Buf[1] << 16) & 0xFF0000;
			Return |= (Buf[2] <<  8) & 0xFF00;
			Return |= (Buf[3] & 0xFF);
			break;
		default:
			break;	
		}
		
		return Return;
	}
}
