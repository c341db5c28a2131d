/*
 * Runs one encrypt-then-decrypt round trip with the XPush PBE string encryptor on a fixed sample
 * string, printing the cipher text and then the decrypted text.
 */
import com.alvavia.xpush.crypto.XPushPBEStringEncryptor;

public class EncryptorSample {
	/**
	 * 문자열 암호,복호화를 테스트
	 *
	 */
	public static void main(String[] args) {

		XPushPBEStringEncryptor encrypt = new XPushPBEStringEncryptor();

		String password = "your-password";
		String data = "1234567";
		String ciphText = null;
		ciphText = encrypt.encrypt(password, data);
		System.out.println("encrypt : " + ciphText);

		String plainText = encrypt.decrypt(ciphText, data);

		System.out.println("decrypt : "	+ plainText);
	}
}
