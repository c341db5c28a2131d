/*
 * Reads framed messages from the shared stream about.bis on its own thread. Each frame is a
 * six-byte header whose bytes 2 to 5 hold the body length, followed by that many body bytes. The
 * thread prints every frame and stops when the stream ends inside a header or body, or when a body
 * starts with BYEC.
 */
import java.io.IOException;

class ReadMessageREQD extends Thread {

	AboutSocket about = null;

	public ReadMessageREQD(AboutSocket about) {
		this.about = about;
	}

	@Override
	public void run() {

		System.out.println("ReadMessageREQD start");
		while (true) {

			byte[] header = new byte[6];
			byte[] value = null;
			int length = 0x0000;

			try {
				synchronized (about.bis) {
					if (readFull(header, 6) < 6) {
						break;
					}
				}

				byte[] lt = new byte[4];
				lt[0] = header[2];
				lt[1] = header[3];
				lt[2] = header[4];
				lt[3] = header[5];

				// 요청순번에 대해 읽은 버퍼 길이 만큼 int로 반환한다.
				int resultInt = 0;
				// lt always has four elements, so only case 4 runs and reads a big-endian int;
				// bytes 00 00 01 2C give 300.
				switch (lt.length) {
				case 0:
					break;
				case 1:
					resultInt |= lt[0] & 0xFF;
					break;
				case 2:
					resultInt = resultInt | (lt[0] << 8) & 0xFF00 | lt[1] & 0xFF;
					break;
				case 3:
					resultInt = resultInt | (lt[0] << 16) & 0xFF0000 | (lt[1] << 8) & 0xFF00 | (lt[2]) & 0xFF;
					break;
				case 4:
					resultInt = resultInt | (lt[0] << 24) & 0xFF000000 | (lt[1] << 16) & 0xFF0000 | (lt[2] << 8)
							& 0xFF00 | (lt[3]) & 0xFF;
					break;
				}

				int ilength = resultInt;

				value = null;
				value = new byte[ilength];
				synchronized (about.bis) {
					if (readFull(value, ilength) < ilength) {
						break;
					}
				}
				// The body must be at least four bytes long here, or the String constructor throws
				// IndexOutOfBoundsException.
				String action = new String(value, 0, 4);
				if (action.equals("BYEC")) {
					System.out.println("read data action: [" + action + "]");
					break;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("[REQD] read Head:[" + new String(header) + "] Body:[" + new String(value) + "]");

		}
	}

	/**
	 * Returns fewer than len bytes only when read reports end of stream.
	 */
	private int readFull(byte[] buf, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = about.bis.read(buf, off, len - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		return off;
	}

}
