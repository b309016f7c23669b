import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;

/**
 * Stand-in for the Mac or Windows host: lets the JDK set up its sockets, processes and fonts for
 * this Linux machine, then takes on the os.name given ("Mac OS X", "Windows 7" or "Windows XP")
 * and starts the program, so that its own Mac or Windows branches run.
 */
public class Host {

	public static void main(String[] args) throws Exception {
		become(args[0]);
		MediaMall.main(args);
	}

	static void become(String osname) throws Exception {
		new ServerSocket(0).close();
		Runtime.getRuntime().exec("true").waitFor();
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		System.setProperty("os.name", osname);
	}
}
