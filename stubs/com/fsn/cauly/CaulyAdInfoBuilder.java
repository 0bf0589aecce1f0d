// Stand-in for the Cauly ad SDK's settings builder. The placeholder ads have no settings to apply, so
// all but the app code are accepted and not used. No network.
package com.fsn.cauly;

public class CaulyAdInfoBuilder {
	private final String appCode;

	public CaulyAdInfoBuilder(String appCode) {
		this.appCode = appCode;
	}

	public CaulyAdInfoBuilder effect(String effect) {
		return this;
	}

	public CaulyAdInfoBuilder reloadInterval(int seconds) {
		return this;
	}

	public CaulyAdInfoBuilder gps(String gps) {
		return this;
	}

	public CaulyAdInfoBuilder gender(String gender) {
		return this;
	}

	public CaulyAdInfoBuilder allowcall(boolean allow) {
		return this;
	}

	public CaulyAdInfoBuilder enableDefaultBannerAd(boolean enable) {
		return this;
	}

	public CaulyAdInfo build() {
		return new CaulyAdInfo(appCode);
	}
}
