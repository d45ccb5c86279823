/*
 * Stand-in for the Facebook SDK, a sign-in service that is not part of this build.
 */
package com.facebook.share.model;

public final class GameRequestContent {

	private final String m_message;

	private GameRequestContent(String p_message) {
		m_message = p_message;
	}

	@Override
	public String toString() {
		return m_message;
	}

	public static class Builder {
		private String m_message;

		public Builder setMessage(String p_message) {
			m_message = p_message;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(m_message);
		}
	}
}
