/*
 * Stand-in for the browser page that embeds the applet: a console page. It does the browser's
 * part and no more: creates JMTCardReader with a code base folder, calls init() and start(),
 * passes the page script's calls typed on standard input (Name or Name argument, one a line) to
 * the applet's public method of that name, and at end of input calls stop() and destroy().
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;

public class ConsolePage {

	public static void main(String[] args) throws Exception {
		JMTCardReader applet = open(args.length > 0 ? args[0] : "target/");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (!line.isBlank()) {
				pageCall(applet, line.trim().split(" ", 2));
			}
		}
		applet.stop();
		applet.destroy();
	}

	/* What the browser does when the page embeds the applet; its code base is the folder given. */
	static JMTCardReader open(String codeBaseFolder) throws Exception {
		return open(new File(codeBaseFolder).getAbsoluteFile().toURI().toURL());
	}

	static JMTCardReader open(final URL codeBase) throws Exception {
		System.setProperty("java.awt.headless", "false");
		JMTCardReader applet = new JMTCardReader();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		applet.init();
		applet.start();
		return applet;
	}

	private static void pageCall(JMTCardReader applet, String[] call) {
		Object[] args = Arrays.copyOfRange(call, 1, call.length);
		for (Method m : JMTCardReader.class.getMethods()) {
			if (m.getName().equals(call[0]) && m.getParameterCount() == args.length) {
				try {
					Object result = m.invoke(applet, args);
					if (m.getReturnType() != void.class) {
						System.out.println(call[0] + " -> " + result);
					}
				} catch (InvocationTargetException e) {
					System.out.println(call[0] + " failed: " + e.getCause());
				} catch (Exception e) {
					System.out.println(call[0] + " failed: " + e);
				}
				return;
			}
		}
		System.out.println("The applet has no method " + call[0] + " taking " + args.length + " argument(s)");
	}
}
