/*
 * Sends the reply built by the wrapped target, optionally signed, as a form-style body. call runs
 * the target first, then run. run takes the finished root from Xml.end() and serializes it. When
 * the Etf child "CheckSign" equals "1", it signs those bytes with prkey and replaces the body with
 * xml=<Base64 of the XML>&sign=<Base64 of the signature>. Otherwise the plain XML is sent. The
 * result goes to the OutputStream peeked from Context, which run always closes when it is present.
 */
package mirevel.tempus.interceptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.util.encoders.Base64;
import org.dom4j.Element;

import mirevel.annotations.Around;
import mirevel.annotations.Init;
import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Xml;
import mirevel.interceptor.Interceptor;
import mirevel.util.ResourceLocator;

public class TdHttpXmlSignOutInterceptor implements Interceptor {
	@Inject
	ResourceLocator resL;

	/**
	 * The wrapped step, invoked by call before run so that the XML exists when run reads it.
	 */
	private Callable target;

	private String priKeyNamEtf;// 私钥文件名变量存放区域

	private String algorithm = "SHA1WithRSA";

	private String pubKeyPath = "PublicKey.tds";

	private String priKeyPath = "PrivateKey.tds";

	private String passWord = null;

	private String keyPairGeneratorAlgorithm = "RSA";

	private PrivateKey prkey;

	private PublicKey pbkey;

	private String addXMLDoc = null;

	@Init
	synchronized void init() throws Exception {
		// passWord starts as null, so init throws unless setPassWord was called first.
		if (priKeyPath == null || passWord == null) {
			throw new Exception("参数配置不正确!!!");
		}

		// A key already supplied through setPrkey is kept, and no file is read.
		if (prkey == null) {
			prkey = readPrivateKey(priKeyPath, passWord);
		}
	}

	/**
	 * Resolves the path through resL and parses it as an encrypted PEM key pair, using the given
	 * password. The object read must be a KeyPair, or the cast throws. The reader is closed in
	 * finally on both success and failure.
	 */
	private PrivateKey readPrivateKey(String pem, final String password)
			throws Exception {
		PEMReader reader;
		BufferedReader br = null;
		File pemFile = resL.getFile(pem);
		try {
			br = new BufferedReader(new FileReader(pemFile));
			reader = new PEMReader(br, new PasswordFinder() {

				public char[] getPassword() {
					return password.toCharArray();
				}
			});
			KeyPair key = (KeyPair) reader.readObject();
			return (RSAPrivateKey) key.getPrivate();
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}

	@Around
	public void run() throws Exception {
		String checkSign = Etf.getChildValue("CheckSign");

		OutputStream out = Context.peekInstance(OutputStream.class);

		Signature signature = null;

		Element root = Xml.end();
		String msg = root.asXML();

		String newMsg = msg;

		if (StringUtils.equals("1", checkSign)) {
			if (Log.isInfoEnabled()) {
				Log.info("未加签的XML报文为[%s]", msg);
			}

			// These default-charset bytes are both signed and Base64-encoded, so the receiver can
			// decode the xml part and verify exactly the signed bytes.
			byte[] data = msg.getBytes();

			Log.info("加签算法[%s]", algorithm);

			signature = Signature.getInstance(algorithm);
			signature.initSign(prkey);
			signature.update(data);
			byte[] signeddata = signature.sign();

			newMsg = "xml=" + new String(Base64.encode(data)) + "&sign="
					+ new String(Base64.encode(signeddata));
			// Base64 output may contain '+', which a form decoder would turn into a space, so each
			// '+' becomes "%2B", as in "ab+c" to "ab%2Bc". '/' and '=' are left as they are.
			newMsg = newMsg.replaceAll("\\+", "%2B");

			msg = null;
			if (Log.isInfoEnabled()) {
				Log.info("加签后的报文是[%s]", newMsg);
			}
		}

		// With no stream in Context nothing is sent, although the XML has already been taken by
		// Xml.end().
		if (out == null) {
			return;
		}

		try {
			out.write(newMsg.getBytes());
		} catch (IOException e) {
			Log.error(e, "发送XML报文出错!!");
		} finally {
			// Runs even after a failed write, and the IOException is only logged, not rethrown.
			out.close();
		}
	}

	/**
	 * The target runs first, so the XML it builds is finished before being signed and sent.
	 */
	public Object call() throws Exception {
		target.call();
		run();
		return null;
	}

	@Override
	public void setTarget(Callable target) {
		this.target = target;
	}

	public void setPriKeyNamEtf(String priKeyNamEtf) {
		this.priKeyNamEtf = priKeyNamEtf;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setPubKeyPath(String pubKeyPath) {
		this.pubKeyPath = pubKeyPath;
	}

	public void setPriKeyPath(String priKeyPath) {
		this.priKeyPath = priKeyPath;
	}

	public void setKeyPairGeneratorAlgorithm(String keyPairGeneratorAlgorithm) {
		this.keyPairGeneratorAlgorithm = keyPairGeneratorAlgorithm;
	}

	public void setPrkey(PrivateKey prkey) {
		this.prkey = prkey;
	}

	public void setPbkey(PublicKey pbkey) {
		this.pbkey = pbkey;
	}

	public void setAddXMLDoc(String addXMLDoc) {
		this.addXMLDoc = addXMLDoc;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
