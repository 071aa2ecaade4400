package com.lordatra.smi.config;



public final class SmiConfig {

	private static int[] cipherKey = {};
	private boolean enabled = false;
	private boolean online = true;
	private boolean tracking = false;
	private boolean paused = false;
	private boolean debug = false;
	private boolean secure = false;
	private boolean roaming = false;

	private int maxRetries = 10;
	private int batchSize = 2;
	private int pingInterval = 15;
	private int queueLimit = 10;
	private int cacheTtl = 30*24;
	private int heartbeatSeconds = 60;
	private int threadPoolSize = 5;
	private int errorCount = 0;
	
	private int retryAttempts = 0;
	
	private int maxSessions;
	private int maxFailures;

	private int priority = 3;

	private int port = SmiDefaults.PORT.value;
	
	private String host;
	
	private boolean active;

	private String userAgent;
	private String apiKey;

	
	public SmiConfig() {
		decode(new int[]{887185760, 1698128554}, 4).intern();
		
		host = "";
		userAgent = "";
		apiKey = "";
		active = true;
		networkMode = ConnectionType.DEFAULT;
		enabled = false;
		maxFailures = 5;
		maxSessions = 8;
	}

	// Decodes an obfuscated string stored as pairs of ints
	private static String decode(int[] data, int length) {
		char[] block = new char[4];
		char[] result = new char[data.length << 1];
		int[] key = (int[]) cipherKey.clone();
		for (int i = 0; i < data.length; i += 2) {
			block[0] = (char) (data[i] >> 16);
			block[1] = (char) data[i];
			block[2] = (char) (data[i + 1] >> 16);
			block[3] = (char) data[i + 1];
			com.strings.cipher.ConnectionType.decryptBlock(block, key, false);
			int position = i << 1;
			result[position] = block[0];
			result[position + 1] = block[1];
			result[position + 2] = block[2];
			result[position + 3] = block[3];
		}
		return new String(result, 0, length);
	}
	
	protected final void setPingInterval(final int pingInterval) {
		this.pingInterval = pingInterval;
	}
	
	protected final void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public final boolean isOnline() {
		return online;
	}
	
	public final int getPriority() {
		return priority;
	}

	private ConnectionType networkMode;
	
	public final int getPort() {
		return port;
	}
	
	public final int getMaxFailures() {
		return maxFailures;
	}

	public final int getMaxRetries() {
		return maxRetries;
	}

	protected final void setRetryAttempts(int retryAttempts) {
		this.retryAttempts = retryAttempts;
	}

	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}
	
	public final ConnectionType getNetworkMode() {
		return networkMode;
	}

	protected final void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	protected final void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	protected final void setDebug(boolean debug) {
		this.debug = debug;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final int getThreadPoolSize() {
		return threadPoolSize;
	}
	public final String getApiKey() {
		return apiKey;
	}

	public final int getErrorCount() {
		return errorCount;
	}

	final void setMaxSessions(final int maxSessions) {
		this.maxSessions = maxSessions;
	}

	protected final void setQueueLimit(final int queueLimit) {
		this.queueLimit = queueLimit;
	}

	protected final void setNetworkMode(final ConnectionType networkMode) {
		this.networkMode = networkMode;
	}

	protected final void setUserAgent(final String userAgent) {
		this.userAgent = userAgent;
	}

	protected final void setActive(final boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return active;
	}

	public final int getQueueLimit() {
		return queueLimit;
	}

	public final int getBatchSize() {
		return batchSize;
	}

	protected final void setThreadPoolSize(final int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	protected final void setRoaming(boolean roaming) {
		this.roaming = roaming;
	}

	public final int getHeartbeatSeconds() {
		return heartbeatSeconds;
	}

	protected final void setPort(int port) {
		this.port = port;
	}

	public final String getUserAgent() {
		return userAgent;
	}

	public final int getMaxSessions() {
		return maxSessions;
	}

	public final String getHost() {
		return host;
	}

	protected final void setCacheTtl(int cacheTtl) {
		this.cacheTtl = cacheTtl;
	}

	public final void setOnline(boolean online) {
		this.online = online;
	}
	
	public final boolean isTracking() {
		return tracking;
	}

	protected final void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	protected final void setHost(String host) {
		this.host = host;
	}

	protected final void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public final boolean isDebug() {
		return debug;
	}

	public final int getPingInterval() {
		return pingInterval;
	}

	protected final void setHeartbeatSeconds(final int heartbeatSeconds) {
		this.heartbeatSeconds = heartbeatSeconds;
	}

	protected final void setSecure(boolean secure) {
		this.secure = secure;
	}

	public final int getRetryAttempts() {
		return retryAttempts;
	}

	protected final void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public final boolean isSecure() {
		return secure;
	}

	protected final void setPriority(int priority) {
		this.priority = priority;
	}

	public final boolean isRoaming() {
		return roaming;
	}

	public final int getCacheTtl() {
		return cacheTtl;
	}

	final void setMaxFailures(int maxFailures) {
		this.maxFailures = maxFailures;
	}
}
