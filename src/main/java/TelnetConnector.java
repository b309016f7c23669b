import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Telnet session on port 23 with a 5 second connect timeout. A timeout or another connect failure
 * is rethrown so the caller can report it, while a refused connection exits here.
 */
public class TelnetConnector {

	private PrintWriter pw;
	private InputStream ins;

	public TelnetConnector(String ip) throws IOException {
		try {
			SocketAddress sockaddr = new InetSocketAddress(ip, 23);
			Socket socket = new Socket();
			socket.connect(sockaddr, 5000);
			pw = new PrintWriter(socket.getOutputStream(), true);
			ins = socket.getInputStream();
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (ConnectException e) {
			JFrame frame = new JFrame("Error");
			JOptionPane.showMessageDialog(frame, "Connection refused", "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Each command blocks until the '#' prompt or end of stream. The '#' itself is consumed and
	 * not printed.
	 */
	public void sendCommand(String command) {
		pw.println(command);
		int i = 0;
		try {
			byte b[] = new byte[1];
			// echo the response until the '#' prompt appears
			while ((i = ins.read()) != '#' && i != -1) {
				b[0] = (byte) i;
				System.out.print(new String(b));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
