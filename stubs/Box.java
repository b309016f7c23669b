import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the set-top box's telnet service on 127.0.0.1 port 23: it prints each command line
 * it receives, echoes it as the answer and ends the answer with the '#' prompt. It plays nothing.
 */
public class Box {

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(23, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	static void answer(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			String zeile;
			while ((zeile = in.readLine()) != null) {
				System.out.println("box received: " + zeile);
				out.write((zeile + "\r\n#").getBytes());
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
