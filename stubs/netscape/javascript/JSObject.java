/*
 * Stand-in for the browser Java plug-in's LiveConnect class, which no JDK here has in the form
 * the applet calls. Not the plug-in's code: only the members JMTCardReader calls. Its window is
 * the console page: each call the applet makes on it is printed as one line, Name(arg, ...).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private final String name;

	private JSObject(String name) {
		this.name = name;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject("window");
	}

	public Object call(String methodName, Object... args) {
		StringBuilder line = new StringBuilder(methodName).append('(');
		for (int i = 0; i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		return null;
	}

	public Object eval(String script) {
		return script.equals("window.navigator.appName.toLowerCase()") ? "console page" : null;
	}

	public Object getMember(String member) {
		return name.equals("window") && member.equals("document") ? new JSObject(member) : null;
	}
}
