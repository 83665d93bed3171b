// Stand-in for the app's licence server (app-server.example, GET /cgi-bin/nph-validate.cgi),
// which can't be had. It listens on this machine (127.0.0.1) and refuses every validation
// request, as the real server does for a key it doesn't know: it answers with its own status line
// "HTTP/1.0 499" (the nph- CGI's refusal). It never answers 299 (valid). The app reaches it when
// the setting LicenceCheckTask.PREF_SERVER holds its base URL (baseUrl()).
package net.example.appserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceServerStandIn implements Runnable {

	private final ServerSocket socket;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts listening on a free port of 127.0.0.1. */
	public LicenceServerStandIn() throws IOException {
		socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "LicenceServerStandIn");
		t.setDaemon(true);
		t.start();
	}

	/** What the app's setting should hold: "http://127.0.0.1:PORT". */
	public String baseUrl() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/** The request targets (path and query) received so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
				String line = in.readLine();
				if (line != null) {
					String[] parts = line.split(" ");
					if (parts.length > 1)
						requests.add(parts[1]);
				}
				while (line != null && line.length() > 0)
					line = in.readLine();
				OutputStream out = s.getOutputStream();
				out.write("HTTP/1.0 499 Refused\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException e) {
				// closed by stop(), or a broken connection: go on until closed
			}
		}
	}
}
