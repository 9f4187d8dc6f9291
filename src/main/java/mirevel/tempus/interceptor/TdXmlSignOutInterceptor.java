/*
 * After the wrapped target runs, takes the finished XML from Xml.end() and sends it to the
 * OutputStream in Context. When the Etf child "CheckSign" is "1", it first signs the serialized
 * XML with prkey. It then adds a <data name="Signmessage" value="<Base64 signature>"/> element
 * under the root's "group" child and sends the re-serialized document. init loads the private key
 * once and logs its path, with the password masked.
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
import org.dom4j.DocumentException;
import org.dom4j.Element;

import mirevel.annotations.Around;
import mirevel.annotations.Init;
import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Xml;
import mirevel.expr.ElementUtil;
import mirevel.interceptor.Interceptor;
import mirevel.log.ILog;
import mirevel.util.ResourceLocator;

public class TdXmlSignOutInterceptor implements Interceptor {
	@Inject
	ResourceLocator resL;

	@Inject
	ILog logger;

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
		// passWord defaults to null, so setPassWord must be called before init or init throws.
		if (priKeyPath == null || passWord == null) {
			throw new Exception("参数配置不正确!!!");
		}

		if (prkey == null) {
			logger.info("私钥路径:[%s]", priKeyPath);
		}

		logger.info("私钥密码:[%s]", "******");

		// A key given via setPrkey skips file loading, and its path is not logged.
		if (prkey == null) {
			prkey = readPrivateKey(priKeyPath, passWord);
		}
	}

	/**
	 * Resolves the path via resL, logs the absolute file path, then decrypts the PEM with the
	 * password. Its content must parse to a KeyPair, or the cast throws. The reader is closed in
	 * finally.
	 */
	private PrivateKey readPrivateKey(String pem, final String password)
			throws Exception {
		PEMReader reader;
		BufferedReader br = null;
		File pemFile = resL.getFile(pem);
		try {
			logger.info("file:%s", pemFile.getAbsolutePath());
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

			// The signature covers the XML as it was before the Signmessage element is added, so a
			// verifier must remove that element and re-serialize before checking.
			byte[] data = msg.getBytes();
			msg = null;

			Log.info("加签算法[%s]", algorithm);

			signature = Signature.getInstance(algorithm);
			signature.initSign(prkey);
			signature.update(data);
			byte[] signeddata = signature.sign();

			// 拼签名节点
			Element signMsg;
			try {
				signMsg = ElementUtil.create("<data name=\"Signmessage\" />");
			} catch (DocumentException e) {
				Log.error(e, "生成签名节点<data name=\"Signmessage\" />失败!");
				// On this path nothing is written and the stream is left open.
				return;
			}
			signMsg.addAttribute("value", new String(Base64.encode(signeddata)));
			// element("group") returns the root's first child named "group". If there is none,
			// this call throws NullPointerException.
			root.element("group").add(signMsg);

			StringUtils.isNotEmpty(addXMLDoc);

			// Serializes again so that the sent text includes the new signature element.
			newMsg = root.asXML();

			if (Log.isInfoEnabled()) {
				Log.info("加签后的报文是[%s]", newMsg);
			}
		}

		// Without a stream in Context the message is built but not sent.
		if (out == null) {
			return;
		}

		try {
			out.write(newMsg.getBytes());
		} catch (IOException e) {
			Log.error(e, "发送XML报文出错!!");
		} finally {
			// Closes the stream whether or not the write succeeded. A write error is logged and
			// not rethrown.
			out.close();
		}
	}

	/**
	 * The target runs first so that its XML is complete before run signs and sends it.
	 */
	@Override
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
