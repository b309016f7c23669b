/**
 * Creates the Application window, fixes its size and shows it.
 */
public class MediaMall {

	public static void main(String[] args) {
		Application theAppWindow = new Application();
		theAppWindow.setBounds(10, 10, 220, 70);
		theAppWindow.setResizable(false);
		theAppWindow.show();

	}

}
