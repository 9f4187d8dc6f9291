/*
 * Tests three interceptors that sign or read request XML. Each is loaded through Engine.load with
 * settings that name an encrypted PEM key file and its password. The request helper then sets
 * CheckSign, pushes a fresh output stream onto the Context, gives the interceptor a target and
 * calls it, returning what the interceptor wrote. Signatures are checked with the public half of
 * the key pair that writeKey creates once, so writeKey must run before any test that uses
 * settings.
 */
package mirevel.tempus.interceptor;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.junit.BeforeClass;
import org.junit.Test;

import mirevel.context.Context;
import mirevel.engine.Engine;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.interceptor.Interceptor;

public class InterceptorsTest {
	private static final String XML = "<msg><head>h</head><group><data name=\"amt\" value=\"1.00\"/></group></msg>";

	private static KeyPair keyPair;

	private static Map<String, String> settings;

	@BeforeClass
	public static void writeKey() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		File keyFile = File.createTempFile("PrivateKey", ".tds");
		keyFile.deleteOnExit();
		try (PEMWriter writer = new PEMWriter(new FileWriter(keyFile))) {
			// The whole key pair is written encrypted with triple DES, so the interceptor can only
			// read it back with the passWord value given in settings.
			writer.writeObject(keyPair, "DES-EDE3-CBC", "secret".toCharArray(), new SecureRandom());
		}
		// Engine.load turns each key into a setter name, so "priKeyPath" calls setPriKeyPath.
		settings = Map.of("priKeyPath", keyFile.getPath(), "passWord", "secret");
	}

	/** Runs one request through the loaded interceptor and returns what it wrote. */
	private static String request(Interceptor interceptor, String checkSign, Callable<Object> target) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Etf.setChildValue("CheckSign", checkSign);
		// The Context lists instances newest first, so this request's stream is found ahead of
		// streams pushed by earlier tests on the same thread.
		Context.pushInstance(out);
		interceptor.setTarget(target);
		interceptor.call();
		return out.toString();
	}

	private static boolean verifies(byte[] data, String sign) throws Exception {
		// Verifying with the generated public key passes only if the interceptor signed with the
		// private key it read from the PEM file.
		Signature signature = Signature.getInstance("SHA1WithRSA");
		signature.initVerify(keyPair.getPublic());
		signature.update(data);
		return signature.verify(Base64.getDecoder().decode(sign));
	}

	@Test
	public void httpSignOutSendsBase64XmlAndSignatureAfterTheTargetBuildsTheXml() throws Exception {
		String body = request(Engine.load(TdHttpXmlSignOutInterceptor.class.getName(), settings), "1", () -> {
			Xml.begin(XML);
			return null;
		});
		// Base64 output can contain '+'. The body must carry it only as %2B, which is turned back
		// into '+' before decoding.
		assertFalse(body, body.contains("+"));
		body = body.replace("%2B", "+");
		assertTrue(body, body.matches("xml=[^&]+&sign=[^&]+"));
		// substring(4) skips the "xml=" prefix.
		byte[] xml = Base64.getDecoder().decode(body.substring(4, body.indexOf("&sign=")));
		assertEquals(XML, new String(xml));
		// Adding 6 skips "&sign=".
		assertTrue(verifies(xml, body.substring(body.indexOf("&sign=") + 6)));
	}

	@Test
	public void httpSignOutSendsTheXmlUnsignedWhenCheckSignIsNotOne() throws Exception {
		// The XML is begun before the call, and the target does nothing. With CheckSign "0" the
		// interceptor must write that XML unchanged.
		Xml.begin(XML);
		assertEquals(XML, request(Engine.load(TdHttpXmlSignOutInterceptor.class.getName(), settings), "0", () -> null));
	}

	@Test
	public void xmlSignOutAddsSignmessageToGroupAfterTheTargetBuildsTheXml() throws Exception {
		Interceptor interceptor = Engine.load(TdXmlSignOutInterceptor.class.getName(), settings);
		String signed = request(interceptor, "1", () -> {
			Xml.begin(XML);
			return null;
		});
		// If no Signmessage node closes the group, replaceAll returns the string unchanged, and
		// assertNotEquals fails.
		String node = signed.replaceAll(".*(<data name=\"Signmessage\" value=\"[^\"]+\"/>)</group>.*", "$1");
		assertNotEquals(signed, node);
		// Removing the node must give back exactly the input, so the interceptor added nothing
		// else.
		assertEquals(XML, signed.replace(node, ""));
		// The signature covers the original XML, without the Signmessage node.
		assertTrue(verifies(XML.getBytes(), node.replaceAll(".*value=\"([^\"]+)\".*", "$1")));
	}

	@Test
	public void signInPutsTheSampleIntoMsgBeforeTheTargetRuns() throws Exception {
		Interceptor interceptor = Engine.load(TdXmlSignInInterceptor.class.getName(), Map.of());
		Object[] seen = new Object[1];
		// A one-element array lets the lambda record the value, since a captured local variable
		// must be effectively final.
		request(interceptor, "1", () -> seen[0] = Msg.get("#msg"));
		assertEquals("aaaa=t1232345234&fasfsaf=98328ifsjf&", seen[0]);
	}

	@Test
	public void signOutWithoutPassWordStopsAtInit() {
		for (Class<?> type : new Class<?>[] { TdHttpXmlSignOutInterceptor.class, TdXmlSignOutInterceptor.class }) {
			Exception e = assertThrows(Exception.class,
					() -> Engine.load(type.getName(), Map.of("priKeyPath", settings.get("priKeyPath"))));
			assertEquals("参数配置不正确!!!", e.getMessage());
		}
	}
}
