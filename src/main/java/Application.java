/*
 * Waits until no running process mentions VLC, then loads the box address from a properties file
 * and opens a telnet session to the box to activate it. It then writes a streaming copy of the
 * user's VLC config, swaps that copy in for the real vlcrc and launches VLC. The button tells the
 * box to load an HTTP MPEG stream from this host's port 8812, which the streaming config makes VLC
 * serve. Closing the window deletes the active vlcrc and renames the saved original back. serverip
 * must be set before createVlcConfig, which embeds it, and createVlcConfig must run before
 * changeVLCconfig, which renames its output into place.
 */
import at.jta.Key;
import at.jta.Regor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Application extends JFrame {

	private static final long serialVersionUID = 1L;
	JButton b_play;
	ActionListener listener;
	TelnetConnector tc;
	String serverip = "";
	/**
	 * Base directory for every vlcrc path below.
	 */
	String homedir = System.getProperty("user.home");
	String osversion = "";
	Properties props;

	public Application() {
		// closeVLC returns only once no process line contains vlc, so the config swap below
		// happens while VLC is stopped.
		closeVLC();
		initProperties();
		try {
			// The box address comes from the boxip property. A connect timeout or any other failure
			// to reach the box shows an error dialog and ends the program.
			tc = new TelnetConnector(props.getProperty("boxip"));
			// sendCommand blocks, echoing the box's output, until a '#' prompt or end of stream.
			tc.sendCommand("toish as Activate 2");
		} catch (IOException e) {
			JFrame frame = new JFrame("Error");
			JOptionPane.showMessageDialog(frame,
					"Couldn't find MediaMall Box", "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		try {
			serverip = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
		}
		// Must precede changeVLCconfig, which renames the vlcrc_streaming file written here.
		createVlcConfig();
		changeVLCconfig();
		// With a null layout the button is placed only by its setBounds call.
		this.getContentPane().setLayout(null);
		initWindow();

		this.addWindowListener(new WindowListener() {
			public void windowClosed(WindowEvent event) {
			}

			public void windowActivated(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				// Puts the user's original vlcrc back before the process exits.
				rechangeVLCconfig();
				JFrame frame = new JFrame("Error");
				JOptionPane.showMessageDialog(frame, "Restart VLC for normal Use!");
				System.exit(0);
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}
		});
		// Started last so VLC reads the swapped-in streaming config.
		startVLC();
	}

	/**
	 * Writes to mmallProperties.txt in the working directory; write errors are ignored.
	 */
	protected void saveProperties() {
		try {
			FileOutputStream propOutFile = new FileOutputStream(
					"mmallProperties.txt");
			props.store(propOutFile, "MediaMall Properties");
			propOutFile.close();
		} catch (IOException e) {
		}

	}

	/**
	 * A missing file yields a default boxip that is also saved; any other read error leaves props
	 * without boxip.
	 */
	protected void initProperties() {
		try {
			props = new Properties();
			FileInputStream propInFile = new FileInputStream(
					"mmallProperties.txt");
			props.load(propInFile);
			propInFile.close();
			props.list(System.out);
		} catch (FileNotFoundException e) {
			props = new Properties();
			props.setProperty("boxip", "192.168.0.5");
			this.saveProperties();
		} catch (IOException e) {
		}

	}

	protected void initWindow() {

		b_play = new JButton("Press to recieve Stream");
		b_play.setBounds(10, 10, 200, 30);

		this.getContentPane().add(b_play);
		this.pack();

		b_play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				box_play();
			}
		});
	}

	/**
	 * Renames vlcrc to vlcrc_original, then vlcrc_streaming to vlcrc, under the Mac, Windows 7 or
	 * XP config directory; on other systems nothing changes, and renameTo results are not checked.
	 */
	protected void changeVLCconfig() {
		if (this.isMac()) {
			File vlcrc_streaming = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc_streaming");
			File vlcrc_original = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc_original");
			File vlcrc_actual_source = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc");
			File vlcrc_actual_destination = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc");

			// The real file is moved away first so that the name vlcrc is free for the streaming
			// copy.
			vlcrc_actual_source.renameTo(vlcrc_original);
			vlcrc_streaming.renameTo(vlcrc_actual_destination);
		} else if (this.isWindows7()) {
			File vlcrc_streaming = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc_streaming");
			File vlcrc_original = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc_original");
			File vlcrc_actual_source = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc");
			File vlcrc_actual_destination = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc");

			vlcrc_actual_source.renameTo(vlcrc_original);
			vlcrc_streaming.renameTo(vlcrc_actual_destination);
		} else if (this.isWindowsXP()) {
			File vlcrc_streaming = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc_streaming");
			File vlcrc_original = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc_original");
			File vlcrc_actual_source = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc");
			File vlcrc_actual_destination = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc");

			vlcrc_actual_source.renameTo(vlcrc_original);
			vlcrc_streaming.renameTo(vlcrc_actual_destination);
		}
	}

	/**
	 * Reverses changeVLCconfig in the same three directories.
	 */
	protected void rechangeVLCconfig() {
		if (this.isMac()) {
			File vlcrc_original = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc_original");
			File vlcrc_actual_source = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc");
			File vlcrc_actual_destination = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc");

			// Deleting the streaming vlcrc first frees the name for the original.
			vlcrc_actual_source.delete();
			vlcrc_original.renameTo(vlcrc_actual_destination);
		} else if (this.isWindows7()) {
			File vlcrc_original = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc_original");
			File vlcrc_actual_source = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc");
			File vlcrc_actual_destination = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc");

			vlcrc_actual_source.delete();
			vlcrc_original.renameTo(vlcrc_actual_destination);
		} else if (this.isWindowsXP()) {
			File vlcrc_original = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc_original");
			File vlcrc_actual_source = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc");
			File vlcrc_actual_destination = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc");

			vlcrc_actual_source.delete();
			vlcrc_original.renameTo(vlcrc_actual_destination);
		}
	}

	public void box_play() {
		tc.sendCommand("toish uri LoadUri http://" + serverip + ":8812 video/mpeg");
	}

	/**
	 * Any os.name containing win, with no version check, so this also covers versions that have no
	 * config swap.
	 */
	protected boolean isWindows() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Windows 7 and XP are the only Windows versions with config paths; others still get VLC
	 * started, just with an unchanged config.
	 */
	protected boolean isWindows7() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows 7") >= 0) {
			return true;
		}
		return false;
	}

	protected boolean isWindowsXP() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows xp") >= 0) {
			return true;
		}
		return false;
	}

	protected boolean isMac() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("mac") >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * On Mac the app is opened by path; on Windows the exe path comes from the VLC InstallDir
	 * registry value.
	 */
	protected void startVLC() {
		if (this.isMac()) {
			try {
				Runtime.getRuntime().exec("open -a /Applications/VLC.app");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (this.isWindows()) {
			String vlcpath = "";
			try {
				Regor reg = new Regor();
				// 131097 = KEY_READ access mask
				Key keyValue = reg.openKey(Regor.HKEY_LOCAL_MACHINE,
						"SOFTWARE\\VideoLAN\\VLC",
						131097);
				vlcpath = reg.readValueAsString(keyValue, "InstallDir");
				// Backslashes become forward slashes before /vlc.exe is appended.
				vlcpath = vlcpath.replace("\\","/"); 
				
			} catch (Exception e) {
			}
			try {
				// If the registry read failed, vlcpath is still empty and the command becomes
				// /vlc.exe.
				Runtime.getRuntime().exec(new String[] { "cmd", "/c", vlcpath + "/vlc.exe" });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads a process listing; after the user dismisses the dialog it calls itself again, so it
	 * repeats until VLC no longer appears. Other systems return at once.
	 */
	protected void closeVLC() {
		try {
			Process p = null;
			if (this.isMac()) {
				p = Runtime.getRuntime().exec("ps -aef");
			} else if (this.isWindows()) {
				p = Runtime.getRuntime().exec("tasklist");
			} else {
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String zeile = "";
			boolean vlcrunning = false;
			while ((zeile = reader.readLine()) != null) {
				// A case-insensitive substring test, so any listed line containing vlc counts.
				if (zeile.toLowerCase().indexOf("vlc") >= 0)
					vlcrunning = true;
			}
			if (vlcrunning) {
				JFrame frame = new JFrame("Error");
				JOptionPane.showMessageDialog(frame, "Close VLC!", "Error",
						JOptionPane.ERROR_MESSAGE);
				closeVLC();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies vlcrc line by line into vlcrc_streaming, replacing selected settings with streaming
	 * values.
	 */
	protected void createVlcConfig() {
		File vlcrc_actual = null;
		File vlcrc_streaming = null;
		if (this.isMac()) {
			vlcrc_actual = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc");
			vlcrc_streaming = new File(this.homedir
					+ "/Library/Preferences/org.videolan.vlc/vlcrc_streaming");
		} else if (this.isWindows7()) {
			vlcrc_actual = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc");
			vlcrc_streaming = new File(this.homedir
					+ "/AppData/Roaming/vlc/vlcrc_streaming");
		} else if (this.isWindowsXP()) {
			vlcrc_actual = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc");
			vlcrc_streaming = new File(this.homedir
					+ "/Anwendungsdaten/vlc/vlcrc_streaming");
		} else {
			return;
		}

		BufferedReader invlcrc = null;
		BufferedWriter outvlcrc = null;

		try {
			// The writer is opened before the reader, so vlcrc_streaming is created or truncated
			// even when vlcrc is missing.
			outvlcrc = new BufferedWriter(new FileWriter(vlcrc_streaming));
		} catch (IOException e) {
		}
		try {
			invlcrc = new BufferedReader(new InputStreamReader(
					new FileInputStream(vlcrc_actual)));
		} catch (FileNotFoundException e) {
			System.out.println("VLC config not found!!");
			return;
		}
		try {
			String zeile = "";
			while ((zeile = invlcrc.readLine()) != null) {
				// Each test matches the text anywhere in the line, so a line holding a
				// commented-out setting is replaced by the active setting.
				if (zeile.indexOf("sout-transcode-high-priority=") >= 0)
					zeile = "sout-transcode-high-priority=1";
				if (zeile.indexOf("sout-transcode-threads=") >= 0)
					zeile = "sout-transcode-threads=4";
				if (zeile.indexOf("rtsp-caching=") >= 0)
					zeile = "rtsp-caching=5000";
				if (zeile.indexOf("ttl=") >= 0)
					zeile = "ttl=12";
				// Transcodes to MPEG-2 video at 1024 kb/s and MPEG audio at 192 kb/s stereo, muxes
				// as TS, and serves over HTTP at serverip:8812.
				if (zeile.indexOf("sout=") >= 0)
					zeile = "sout=#gather:transcode{vcodec=mp2v,vb=1024,acodec=mp2a,ab=192,channels=2}:std{mux=ts,access=http,dst="
							+ serverip + ":8812}";
				if (zeile.indexOf("sout-keep=") >= 0)
					zeile = "sout-keep=1";
				if (zeile.indexOf("sout-transcode-scale=") >= 0)
					zeile = "sout-transcode-scale=1.000000";
				if (zeile.indexOf("sout-transcode-fps") >= 0)
					zeile = "sout-transcode-fps=25.000000";
				// Lines matching no test are copied unchanged.
				outvlcrc.write(zeile);
				outvlcrc.newLine();
			}
			outvlcrc.flush();
			outvlcrc.close();
			invlcrc.close();
		} catch (IOException e) {
		}
	}
}
