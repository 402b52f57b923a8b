// Stand-in for the embedded-browser library (com.teamdev.jxbrowser), built on JavaFX WebView.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/**
 * Engine settings. The licence key is kept as given and not checked: this stand-in is not the
 * licensed engine. The Chromium directory and remote debugging port have no WebView counterpart and
 * are only kept; the user data directory is used by the WebView of each browser.
 */
public final class EngineOptions
{
	final RenderingMode renderingMode;
	final String licenseKey;
	final Path chromiumDir;
	final Path userDataDir;
	/**
	 * This flag, the file-access flag and the language are only stored: Engine passes just the
	 * user data directory to the WebView, so these settings change nothing here, unlike in
	 * JxBrowser.
	 */
	final boolean webSecurityDisabled;
	final boolean fileAccessFromFilesAllowed;
	final Language language;
	final int remoteDebuggingPort;

	private EngineOptions(Builder b)
	{
		renderingMode = b.renderingMode;
		licenseKey = b.licenseKey;
		chromiumDir = b.chromiumDir;
		userDataDir = b.userDataDir;
		webSecurityDisabled = b.webSecurityDisabled;
		fileAccessFromFilesAllowed = b.fileAccessFromFilesAllowed;
		language = b.language;
		remoteDebuggingPort = b.remoteDebuggingPort;
	}

	public static Builder newBuilder(RenderingMode renderingMode)
	{
		return new Builder(renderingMode);
	}

	public static final class Builder
	{
		private final RenderingMode renderingMode;
		private String licenseKey = "";
		private Path chromiumDir;
		private Path userDataDir;
		private boolean webSecurityDisabled;
		private boolean fileAccessFromFilesAllowed;
		private Language language = Language.ENGLISH_US;
		private int remoteDebuggingPort;

		private Builder(RenderingMode renderingMode)
		{
			this.renderingMode = renderingMode;
		}

		public Builder licenseKey(String licenseKey)
		{
			this.licenseKey = licenseKey;
			return this;
		}

		public Builder chromiumDir(Path chromiumDir)
		{
			this.chromiumDir = chromiumDir;
			return this;
		}

		public Builder userDataDir(Path userDataDir)
		{
			this.userDataDir = userDataDir;
			return this;
		}

		public Builder disableWebSecurity()
		{
			this.webSecurityDisabled = true;
			return this;
		}

		public Builder allowFileAccessFromFiles()
		{
			this.fileAccessFromFilesAllowed = true;
			return this;
		}

		public Builder language(Language language)
		{
			this.language = language;
			return this;
		}

		public Builder remoteDebuggingPort(int port)
		{
			this.remoteDebuggingPort = port;
			return this;
		}

		public EngineOptions build()
		{
			return new EngineOptions(this);
		}
	}
}
