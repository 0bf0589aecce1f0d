// Stand-in for the Cauly ad SDK's ad settings (built by CaulyAdInfoBuilder). No network.
package com.fsn.cauly;

public class CaulyAdInfo {
	final String appCode;

	CaulyAdInfo(String appCode) {
		this.appCode = appCode;
	}
}
