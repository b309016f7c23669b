/*
 * Drives the program's window, settings, vlcrc handling, VLC launch and telnet link against a
 * local box service on port 23, whose received command lines land in the captured standard output.
 * startBox must run first: it redirects output, points the settings file at loopback and starts
 * that service. Each test then calls host or start, which sets os.name, makes a fresh temporary
 * home and optional vlcrc, and builds the program. The tests share out, home and the
 * working-directory files mmallProperties.txt and registry.reg.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program's jobs as MediaMall.main joins them, against the box stand-in on 127.0.0.1:23,
 * on the Mac or Windows host stand-in, with a home folder and settings file that each test makes.
 */
public class ApplicationTest {

	static final String MAC = "Library/Preferences/org.videolan.vlc";
	static final Path HOST_LOG = Paths.get(System.getenv("HOST_LOG"));
	/**
	 * Never cleared, so assertions search all output so far with contains rather than matching
	 * exact text.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Replaced by each host call; read and the file checks resolve against the latest home.
	 */
	static File home;

	@BeforeClass
	public static void startBox() throws Exception {
		// Redirected before the box starts so its "box received:" lines are captured; autoflush
		// makes them visible at once.
		System.setOut(new PrintStream(out, true));
		Files.writeString(Paths.get("mmallProperties.txt"), "boxip=127.0.0.1\n");
		// A BindException means port 23 is already bound, and the tests go on against whatever
		// holds it.
		try {
			Box.main(null);
		} catch (BindException e) {
		}
	}

	/** Takes on the host and makes a home whose vlcrc folder holds vlcrc, unless it is null. */
	static void host(String osname, String folder, String vlcrc) throws Exception {
		// Must come before building Application, since the program picks its Mac or Windows branch
		// from os.name.
		Host.become(osname);
		home = Files.createTempDirectory("home").toFile();
		// Redirects the program's home-relative vlcrc paths into the temporary folder.
		System.setProperty("user.home", home.getPath());
		new File(home, folder).mkdirs();
		if (vlcrc != null)
			Files.writeString(new File(home, folder + "/vlcrc").toPath(), vlcrc);
	}

	static Application start(String osname, String folder, String vlcrc) throws Exception {
		host(osname, folder, vlcrc);
		Application app = new Application();
		// the started open or cmd names VLC, so it must be gone before the next VLC check
		ProcessHandle.current().children().forEach(p -> p.onExit().join());
		return app;
	}

	static String read(String folder, String name) throws Exception {
		return Files.readString(new File(home, folder + "/" + name).toPath());
	}

	/** Waits until the VLC check shows its dialog and blocks on it. */
	static JDialog dialog(Thread check) throws Exception {
		// Polls every 200 ms with no limit of its own, relying on the calling test's timeout; a
		// visible dialog counts only once the check thread is WAITING, that is, blocked in it.
		while (true) {
			Thread.sleep(200);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && check.getState() == Thread.State.WAITING) {
					JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					assertEquals("Close VLC!", pane.getMessage());
					return (JDialog) w;
				}
		}
	}

	@Test
	public void startOpensTheWindowAndActivatesTheBox() throws Exception {
		host("Mac OS X", MAC, "");
		MediaMall.main(null);
		Application app = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof Application && f.isShowing())
				app = (Application) f;
		assertEquals(220, app.getWidth());
		assertEquals(70, app.getHeight());
		assertEquals("Press to recieve Stream", app.b_play.getText());
		assertTrue(out.toString().contains("boxip=127.0.0.1"));
		assertTrue(out.toString().contains("box received: toish as Activate 2"));
		app.dispose();
	}

	@Test
	public void missingSettingsFileGetsTheDefaultBox() throws Exception {
		Application app = start("Mac OS X", MAC, "");
		Path settings = Paths.get("mmallProperties.txt");
		// Deleting the file makes initProperties fall back to its default box; finally restores
		// loopback so later tests still reach the local box.
		Files.delete(settings);
		try {
			app.initProperties();
			assertEquals("192.168.0.5", app.props.getProperty("boxip"));
			assertTrue(Files.readString(settings).contains("boxip=192.168.0.5"));
		} finally {
			Files.writeString(settings, "boxip=127.0.0.1\n");
		}
	}

	@Test(timeout = 60000)
	public void vlcCheckAsksAgainUntilVlcIsClosed() throws Exception {
		Application app = start("Mac OS X", MAC, "");
		// A link named VLC to /bin/sleep gives a process whose command names VLC for 60 seconds.
		Path vlc = Files.createSymbolicLink(new File(home, "VLC").toPath(), Paths.get("/bin/sleep"));
		Process running = new ProcessBuilder(vlc.toString(), "60").start();
		Thread check = new Thread(app::closeVLC);
		check.start();
		// Dismissing while that process still runs must bring a second dialog; only after it is
		// killed and reaped does dismissing let closeVLC return.
		SwingUtilities.invokeAndWait(dialog(check)::dispose);
		JDialog again = dialog(check);
		running.destroy();
		running.waitFor();
		SwingUtilities.invokeAndWait(again::dispose);
		check.join(10000);
		assertFalse(check.isAlive());
	}

	@Test
	public void streamingConfigReplacesTheEightSettings() throws Exception {
		// Set and commented forms of the eight keys are all replaced by their streaming values,
		// while the comment and width lines stay as they were.
		String vlcrc = "# comment\nsout-transcode-high-priority=0\nsout-transcode-threads=0\n#rtsp-caching=1200\n"
				+ "#ttl=1\n#sout=\nsout-keep=0\nsout-transcode-scale=0.5\n#sout-transcode-fps=0\nwidth=640\n";
		Application app = start("Mac OS X", MAC, vlcrc);
		assertEquals("# comment\nsout-transcode-high-priority=1\nsout-transcode-threads=4\nrtsp-caching=5000\n"
				+ "ttl=12\nsout=#gather:transcode{vcodec=mp2v,vb=1024,acodec=mp2a,ab=192,channels=2}"
				+ ":std{mux=ts,access=http,dst=" + app.serverip + ":8812}\nsout-keep=1\n"
				+ "sout-transcode-scale=1.000000\nsout-transcode-fps=25.000000\nwidth=640\n", read(MAC, "vlcrc"));
	}

	@Test
	public void vlcrcIsSwappedAndRestoredOnEachHost() throws Exception {
		String[][] hosts = { { "Mac OS X", MAC }, { "Windows 7", "AppData/Roaming/vlc" },
				{ "Windows XP", "Anwendungsdaten/vlc" } };
		for (String[] host : hosts) {
			Application app = start(host[0], host[1], "ttl=1\n");
			// Starting keeps the user's file as vlcrc_original and leaves no vlcrc_streaming;
			// rechangeVLCconfig moves the original back.
			assertEquals("ttl=12\n", read(host[1], "vlcrc"));
			assertEquals("ttl=1\n", read(host[1], "vlcrc_original"));
			assertFalse(new File(home, host[1] + "/vlcrc_streaming").exists());
			app.rechangeVLCconfig();
			assertEquals("ttl=1\n", read(host[1], "vlcrc"));
			assertFalse(new File(home, host[1] + "/vlcrc_original").exists());
		}
		// another Windows has no vlcrc path, and a missing vlcrc stays missing
		start("Windows 10", "AppData/Roaming/vlc", "ttl=1\n");
		assertEquals("ttl=1\n", read("AppData/Roaming/vlc", "vlcrc"));
		start("Mac OS X", MAC, null).rechangeVLCconfig();
		assertFalse(new File(home, MAC + "/vlcrc").exists());
	}

	@Test
	public void vlcStartsOnMacAndFromTheRegistryOnWindows() throws Exception {
		// Emptied so the log holds only the two launches below, Mac first.
		Files.deleteIfExists(HOST_LOG);
		start("Mac OS X", MAC, "");
		// The export form doubles backslashes; the expected command uses forward slashes with an
		// escaped space.
		Files.writeString(Paths.get("registry.reg"), "[HKEY_LOCAL_MACHINE\\SOFTWARE\\VideoLAN\\VLC]\n"
				+ "\"InstallDir\"=\"C:\\\\Program Files\\\\VideoLAN\\\\VLC\"\n");
		start("Windows 7", "AppData/Roaming/vlc", "");
		assertEquals("open -a /Applications/VLC.app\ncmd /c C:/Program\\ Files/VideoLAN/VLC/vlc.exe\n",
				Files.readString(HOST_LOG));
	}

	@Test
	public void buttonLoadsTheStreamOnTheBox() throws Exception {
		Application app = start("Mac OS X", MAC, "");
		app.b_play.doClick();
		assertTrue(out.toString().contains(
				"box received: toish uri LoadUri http://" + app.serverip + ":8812 video/mpeg"));
	}

	@Test(expected = SocketTimeoutException.class)
	public void silentBoxTimesOut() throws Exception {
		InetAddress silent = InetAddress.getByName("127.0.0.2");
		// Backlog of one on a second loopback address, so connects soon stop completing.
		try (ServerSocket server = new ServerSocket(23, 1, silent)) {
			// fill the backlog until a connect goes unanswered
			try {
				// Each 500 ms connect fills the queue until one times out, leaving
				// TelnetConnector's connection unanswered.
				while (true)
					new Socket().connect(new InetSocketAddress(silent, 23), 500);
			} catch (SocketTimeoutException full) {
			}
			new TelnetConnector("127.0.0.2");
		}
	}

	@Test(expected = UnknownHostException.class)
	public void mistypedBoxIsRethrown() throws Exception {
		// The unbalanced bracket makes the host lookup fail, and TelnetConnector must throw that
		// UnknownHostException on to its caller.
		new TelnetConnector("[127.0.0.1");
	}
}
