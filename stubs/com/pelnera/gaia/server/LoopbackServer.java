/*
 * Part of the server stand-ins (see GaiaServer, PushServer): a server on 127.0.0.1 at a free port
 * that serves each connection on a thread of its own.
 */
package com.pelnera.gaia.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer implements AutoCloseable {

	private final ServerSocket m_socket;

	protected LoopbackServer() throws IOException {
		m_socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!m_socket.isClosed()) {
					try {
						final Socket client = m_socket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						});
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, getClass().getSimpleName());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	protected abstract void serve(Socket p_client);

	public int getPort() {
		return m_socket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		m_socket.close();
	}
}
