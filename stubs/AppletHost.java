import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A plain stand-in for the applet host (a browser's applet runtime), written for Minus4j: Java 17
 * has no applet runtime. It does the host's part and no more: the parameters come from name=value
 * arguments, the document and code base are the current directory, showStatus prints its text,
 * and a Frame holds the applet at 720x480.
 *
 *   java -cp target/classes stubs/AppletHost.java rom=stubs/plus4.rom [prg=... cmd=... ...]
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext
{
	private final Applet applet;
	private final Map<String, String> parameters = new HashMap<>();
	private final URL base;

	public static void main(String[] args) throws Exception
	{
		open(new Minus4j(), args);
	}

	/**
	 * Shows the applet in a window. init() runs before the frame is shown and start() after it,
	 * since the applet paints through getGraphics(), which is null until then. Closing the window
	 * stops the applet and ends the program.
	 */
	public static Frame open(Applet applet, String... args) throws MalformedURLException
	{
		Frame frame = new Frame(applet.getClass().getName());
		applet.setStub(new AppletHost(applet, args));
		applet.setPreferredSize(new Dimension(720, 480));
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				applet.stop();
				frame.dispose();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		applet.requestFocus();
		return frame;
	}

	AppletHost(Applet applet, String[] args) throws MalformedURLException
	{
		this.applet = applet;
		for (String arg : args)
		{
			int equals = arg.indexOf('=');
			if (equals > 0) parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		base = new File(".").getAbsoluteFile().toURI().toURL();
	}

	// AppletStub

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext: only the status line is shown; there are no other applets, media or documents

	public void showStatus(String status) { System.out.println(status); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { }
	public void showDocument(URL url, String target) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
