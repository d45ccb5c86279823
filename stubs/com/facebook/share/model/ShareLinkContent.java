/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps the builder's title, description and URL; unlike the SDK class, toString joins them as
 * "title|description|url".
 */
public final class ShareLinkContent {

	private final String m_title;
	private final String m_description;
	private final Uri m_url;

	private ShareLinkContent(Builder p_builder) {
		m_title = p_builder.m_title;
		m_description = p_builder.m_description;
		m_url = p_builder.m_url;
	}

	@Override
	public String toString() {
		return m_title + "|" + m_description + "|" + m_url;
	}

	public static class Builder {
		private String m_title;
		private String m_description;
		private Uri m_url;

		public Builder setContentTitle(String p_title) {
			m_title = p_title;
			return this;
		}

		public Builder setContentDescription(String p_description) {
			m_description = p_description;
			return this;
		}

		public Builder setContentUrl(Uri p_url) {
			m_url = p_url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
