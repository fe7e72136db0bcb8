package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

import java.io.Serializable;

/**
 * What PayView shows. It is not closable: Back does nothing and the page must close it.
 */
public class PayEnvironment implements Serializable {
	private static final long serialVersionUID = 1L;

	private String frontUrl;
	private boolean closable = false;

	public String getFrontUrl() {
		return frontUrl;
	}

	public boolean isClosable() {
		return closable;
	}

	public static class Builder {
		private String frontUrl;

		public Builder setFrontUrl(String frontUrl) {
			this.frontUrl = frontUrl;
			return this;
		}

		public PayEnvironment build(Context context) {
			PayEnvironment environment = new PayEnvironment();
			environment.frontUrl = frontUrl;
			return environment;
		}
	}
}
