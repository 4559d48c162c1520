/*
 * Holds TLS settings for a socket, builds an SslPortFilter from them on start, and relays the
 * filter's callbacks to an optional SslListener. start() creates the filter once and copies every
 * setting onto it on each call, so changes take effect at the next start(). Client mode and
 * security flags are read only when the filter is first created. The send methods require a prior
 * start(). Extra boolean, numeric and string options are read and written by name through
 * handleProperty.
 */
package ObroVia;

import java.util.Hashtable;

public class SslConfiguration extends BaseSocket implements SslEventHandler, ProtocolCallbacks {
	
	/**
	 * Null until the first start(); checkStarted and the property queries test it before use.
	 */
	private SslPortFilter portFilter;
	private boolean clientMode;
	private boolean verifyPeer;
	private String allowedHosts;
	private String signatureAlgorithms;
	private String namedCurves;
	private String supportedGroups;
	private String signatureSchemes;
	private String keyShareGroups;
	private int receiveBufferSize;
	private SslListener listener = null;
	private CertificateData clientCertificate;
	private CertificateData pinnedCertificate;
	/**
	 * Set true on socket open and false on shutdown; resetDefaults also clears it.
	 */
	private boolean connected;
	private boolean allowPlatformAes = true;
	private boolean allowWeakDhKeys = false;
	private boolean reuseSslSession = false;
	private boolean includeCertChain = false;
	private boolean logPackets = false;
	private boolean debugEnabled = false;
	private boolean enableRenegotiation = true;
	private int preferredDhGroupBits = 2048;
	/**
	 * Passed only to the filter constructor, so a change after the first start() does not reach
	 * the filter.
	 */
	private int securityFlags = 0;
	private String alpnExtension = "";
	/**
	 * Semicolon-separated CA bundle file paths, handed to the filter unchanged.
	 */
	private String caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
	private String serverCaCerts = "";
	private TlsParameters tlsParameters = new TlsParameters();
	private String caCerts = "";
	private String hostName = "";
	
	public SslConfiguration(Object eventHandler, Object eventLog) {
		super(eventLog);
		// A handler that is not an SslListener is ignored, and every callback forwarder then does
		// nothing.
		if(eventHandler instanceof SslListener){
			this.listener = (SslListener) eventHandler;
		}
		resetDefaults();
	}
	
	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}
	
	public void setVerifyPeer(boolean verifyPeer) {
		this.verifyPeer = verifyPeer;
	}
	
	public void setAllowedHosts(String allowedHosts) {
		this.allowedHosts = allowedHosts;
	}
	
	public void setSignatureAlgorithms(String signatureAlgorithms) {
		this.signatureAlgorithms = signatureAlgorithms;
	}
	
	public void setNamedCurves(String namedCurves) {
		this.namedCurves = namedCurves;
	}
	
	public void setSupportedGroups(String supportedGroups) {
		this.supportedGroups = supportedGroups;
	}
	
	public void setSignatureSchemes(String signatureSchemes) {
		this.signatureSchemes = signatureSchemes;
	}
	
	public void setKeyShareGroups(String keyShareGroups) {
		this.keyShareGroups = keyShareGroups;
	}
	
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public void setClientCertificate(CertificateData clientCertificate) {
		this.clientCertificate = clientCertificate;
	}
	
	/**
	 * Restores only the fields assigned here. Options set through handleProperty, such as
	 * AllowWeakDHKeys, and an existing filter keep their values.
	 */
	public void resetDefaults() {
		this.clientMode = true;
		this.verifyPeer = true;
		this.allowedHosts = "*";
		// Comma-separated preference lists, passed to the filter as strings at the next start().
		this.signatureAlgorithms = 
		    "sha512-ecdsa,sha512-rsa,sha512-dsa,"
		  + "sha384-ecdsa,sha384-rsa,sha384-dsa,"
		  + "sha256-ecdsa,sha256-rsa,sha256-dsa,"
		  + "sha224-ecdsa,sha224-rsa,sha224-dsa,"
		  + "sha1-ecdsa,sha1-rsa,sha1-dsa";
		this.namedCurves = 
		    "ecdhe_secp256r1,"
		  + "ecdhe_secp384r1,"
		  + "ecdhe_secp521r1";
		this.supportedGroups =
		    "ecdhe_x25519,"
		  + "ecdhe_secp256r1,"
		  + "ecdhe_secp384r1,"
		  + "ffdhe_2048,ffdhe_3072";
		this.signatureSchemes =
		    "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,"
		  + "rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,"
		  + "ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,"
		  + "ecdsa_secp521r1_sha512,"
		  + "ed25519,ed448";
		this.keyShareGroups =
		    "ecdhe_x25519,"
		  + "ecdhe_x448,"
		  + "ecdhe_secp256r1,"
		  + "ecdhe_secp384r1,"
		  + "ecdhe_secp521r1,"
		  + "ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192,"
		  + "x25519_mlkem_768,secp256r1_mlkem_768,"
		  + "secp384r1_mlkem_1024,"
		  + "mlkem_512,mlkem_768,mlkem_1024";
		this.receiveBufferSize = 65535;
		this.connected = false;
		this.clientCertificate = null;
		this.pinnedCertificate = null;
	}
	
	public void start() {
		// The filter is configured before it starts, so it begins with the current settings.
		// Calling start again reapplies them to the same filter.
		createFilter();
		portFilter.start(this);
	}
	
	public void sendApplicationData(byte[] data, int start, int length, int id) {
		// Throws if start() has not built the filter yet.
		checkStarted();
		portFilter.write(data, start, length, id);
	}
	
	public void sendData(byte[] data, int start, int length) {
		checkStarted();
		portFilter.write(data, start, length);
	}

	@Override
	protected String handleProperty(AttributeParser parser) throws CompressionException {
		// Each branch answers a query with the current value as text, or parses and stores the new
		// value and returns an empty string. Names that match no branch go to the base class.
		if(parser.matches("AllowPlatformAES")) {
			if (parser.isQuery()) {
				return "" + allowPlatformAes;
			}
			allowPlatformAes = parser.readBoolean();
			return "";
		}
		else if(parser.matches("AllowWeakDHKeys")) {
			if (parser.isQuery()) {
				return "" + allowWeakDhKeys;
			}
			allowWeakDhKeys = parser.readBoolean();
			return "";
		}
		else if(parser.matches("ReuseSSLSession")) {
			if (parser.isQuery()) {
				return "" + reuseSslSession;
			}
			reuseSslSession = parser.readBoolean();
			return "";
		}
		else if(parser.matches("SSLIncludeCertChain")) {
			if (parser.isQuery()) {
				return "" + includeCertChain;
			}
			includeCertChain = parser.readBoolean();
			return "";
		}
		else if(parser.matches("LogSSLPackets")) {
			if (parser.isQuery()) {
				return "" + logPackets;
			}
			logPackets = parser.readBoolean();
			return "";
		}
		else if(parser.matches("DebugEnabled")) {
			if (parser.isQuery()) {
				return "" + debugEnabled;
			}
			debugEnabled = parser.readBoolean();
			return "";
		}
		else if(parser.matches("EnableRenegotiation")) {
			if (parser.isQuery()) {
				return "" + enableRenegotiation;
			}
			enableRenegotiation = parser.readBoolean();
			return "";
		}
		else if(parser.matches("PreferredDHGroupBits")) {
			if (parser.isQuery()) {
				return "" + preferredDhGroupBits;
			}
			preferredDhGroupBits = parser.readInt();
			return "";
		}
		else if(parser.matches("SSLSecurityFlags")) {
			if (parser.isQuery()) {
				return "" + securityFlags;
			}
			securityFlags = parser.readInt();
			return "";
		}
		else if(parser.matches("ALPNExtension")) {
			if (parser.isQuery()) {
				return alpnExtension;
			}
			alpnExtension = parser.readString();
			return "";
		}
		else if(parser.matches("RecvALPNExtension")) {
			if (parser.isQuery()) {
				if (portFilter != null) {
					return portFilter.getReceivedAlpn();
				}
				return "";
			}
		}
		else if(parser.matches("CACertFilePaths")) {
			if (parser.isQuery()) {
				return caCertFilePaths;
			}
			caCertFilePaths = parser.readString();
			return "";
		}
		else if(parser.matches("SSLServerCACerts")) {
			if (parser.isQuery()) {
				return serverCaCerts;
			}
			serverCaCerts = parser.readString();
			return "";
		}
		else if(parser.matches("SSLCACerts")) {
			if (parser.isQuery()) {
				return caCerts;
			}
			caCerts = parser.readString();
			return "";
		}
		else if(parser.matches("HostName")) {
			if (parser.isQuery()) {
				return hostName;
			}
			hostName = parser.readString();
			return "";
		}
		else if(parser.matches("CheckTrustedAuthType")) {
			// Query-only: returns the negotiated key exchange from the filter's parameters. It
			// returns an empty string when there is no filter or no such entry.
			if (parser.isQuery()) {
				if (portFilter != null) {
					Hashtable probe = portFilter.getNegotiatedParams();
					if (probe.containsKey("SSLNegotiatedKeyExchange")) {
						return (String) UriUtil.getValue(
								probe, "SSLNegotiatedKeyExchange");
					}
				}
				return "";
			}
		}
		return super.handleProperty(parser);
	}
	
	private void checkStarted() {
		if (portFilter == null) {
			throw new CompressionException(
				"SSLPortFilter is not Initialized. Please call StartSSL first."
			);
		}
	}
	
	private void createFilter() {
		// The filter is created once; later calls only push the setting values onto the existing
		// filter.
		if (portFilter == null) {
			portFilter = new SslPortFilter(clientMode, securityFlags);
			// Registers this object so filter events reach the callback methods below.
			portFilter.setCallback(this);
		}
		portFilter.setVerifyPeer(verifyPeer);
		portFilter.setAllowedHosts(allowedHosts);
		portFilter.setSignatureAlgorithms(signatureAlgorithms);
		portFilter.setNamedCurves(namedCurves);
		portFilter.setSupportedGroups(supportedGroups);
		portFilter.setSignatureSchemes(signatureSchemes);
		portFilter.setKeyShareGroups(keyShareGroups);
		portFilter.setReceiveBufferSize(receiveBufferSize);
		portFilter.setClientCertificate(clientCertificate);
		portFilter.setAllowPlatformAes(allowPlatformAes);
		portFilter.setAllowWeakDhKeys(allowWeakDhKeys);
		portFilter.setReuseSslSession(reuseSslSession);
		portFilter.setIncludeCertChain(includeCertChain);
		portFilter.setLogPackets(logPackets);
		portFilter.setDebugEnabled(debugEnabled);
		portFilter.setEnableRenegotiation(enableRenegotiation);
		portFilter.setPreferredDhGroupBits(preferredDhGroupBits);
		portFilter.setAlpnExtension(alpnExtension);
		portFilter.setCaCertFilePaths(caCertFilePaths);
		portFilter.setServerCaCerts(serverCaCerts);
		portFilter.setTlsParameters(tlsParameters);
		portFilter.setCaCerts(caCerts);
		portFilter.setHostName(hostName);
	}

	@Override
	public void onError(int error, String message) {
		if (listener != null) {
			listener.onError(error, message);
		}
	}

	public void onData(byte[] data, int start, int length) {
		if (listener != null) {
			listener.onData(data, start, length);
		}
	}

	/**
	 * Data from receiveData goes to the listener's onReceived, while data from processInput goes
	 * to onData.
	 */
	public void deliverReceivedData(byte[] data, int start, int length) {
		if (listener != null) {
			listener.onReceived(data, start, length);
		}
	}

	public void onConnected() {
		this.connected = true;
		if (listener != null) {
			listener.onConnected();
		}
	}

	public void onDisconnected() {
		this.connected = false;
		if (listener != null) {
			listener.onDisconnected();
		}
	}

	@Override
	public void verifyCertificate(byte[] cert, String tag1, String tag2, String oid16, boolean[] messageVerify) {
		if (listener != null) {
			if(pinnedCertificate != null && !messageVerify[0]) {
				byte[] pinned = pinnedCertificate.getEncoded();
				if(pinned.length > 0 && ByteArrays.areEqual(pinned, cert)) {
					messageVerify[0] = true;
				}
			}
			// Client mode checks the server's certificate; server mode checks the client's.
			if(clientMode) {
				listener.verifyServerCertificate(
						cert,tag1,tag2,oid16,messageVerify);
			}
			else {
				listener.verifyClientCertificate(
						cert, tag1, tag2, oid16, messageVerify);
			}
			
		}
	}

	@Override
	public void onAlert(String message) {
		if (listener != null) {
			listener.onAlert(message);
		}
	}
	
	@Override
	public int processInput(byte[] data, int start, int length) throws CompressionException {
		// Hands the bytes to the listener and reports all length bytes as consumed.
		onData(data,start,length);
		return length;
	}
	
	@Override
	public void onException(CompressionException xcp) {
		// Filter exceptions are surfaced as listener errors, carrying their code and message.
		onError(xcp.getCode(),xcp.getMessage());
	}
	@Override
	public void receiveData(byte[] data, int start, int length, int position, int command) throws CompressionException {
		// Position and command are not used; only the byte range is relayed.
		deliverReceivedData(data, start, length);
	}
	@Override
	public void onWriteComplete(byte[] params) {
	}

	@Override
	public void onSocketOpen() {
		onConnected();
	}

	@Override
	public void onShutdown(boolean ok) {
		// The shutdown result is ignored, and any shutdown marks the connection as down.
		onDisconnected();
	}

	@Override
	public void onClosed() {
		// Closing is handled by the base socket, not the listener.
		notifyClosed();
	}
	
}
