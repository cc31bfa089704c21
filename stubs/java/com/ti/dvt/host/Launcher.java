/*
 * Stand-in for the CCS launcher: starts Equinox with the Eclipse bundles that the build took from Maven
 * Central (the folder <workbench>/jars), the host stand-in and the Trace Viewer plug-in (<workbench>/bundles),
 * and runs the host application. Two Eclipse jars get a new manifest: batik-css with the jars it needs
 * becomes the bundle org.apache.batik.css, and commons-jxpath's imports of servlet, beanutils and jdom
 * become optional.
 */
package com.ti.dvt.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {

	private static final String[] BATIK = { "batik-", "xmlgraphics-commons-", "xml-apis-ext-", "commons-logging-" };
	private static final Map<String, String> START = Map.of("org.eclipse.equinox.common", "@2:start", "org.apache.felix.scr", "@2:start",
			"org.eclipse.equinox.event", "@2:start", "org.eclipse.core.runtime", "@4:start");

	public static void main(String[] args) throws Exception {
		File workbench = new File(args[0]).getAbsoluteFile();
		File plugins = new File(workbench, "plugins");
		plugins.mkdirs();
		List<String> bundles = new ArrayList<String>();
		List<File> batik = new ArrayList<File>();
		File framework = null;
		File[] jars = new File(workbench, "jars").listFiles();
		Arrays.sort(jars);
		for (File jar : jars) {
			String name = jar.getName();
			if (name.startsWith("org.eclipse.osgi-"))
				framework = jar;
			else if (Arrays.stream(BATIK).anyMatch(name::startsWith))
				batik.add(jar);
			else if (name.startsWith("commons-jxpath-"))
				bundles.add(entry(optionalImports(jar, plugins)));
			else if (isBundle(jar))
				bundles.add(entry(jar));
		}
		bundles.add(entry(wrap(batik, plugins)));
		bundles.add(entry(new File(workbench, "bundles/com.ti.dvt.host")));
		bundles.add(entry(new File(workbench, "bundles/com.ti.dvt.analysis.traceviewer")));

		File configuration = new File(workbench, "configuration");
		configuration.mkdirs();
		Properties config = new Properties();
		config.setProperty("osgi.bundles", String.join(",", bundles));
		config.setProperty("osgi.bundles.defaultStartLevel", "4");
		config.setProperty("osgi.framework", framework.toURI().toString());
		config.setProperty("osgi.install.area", workbench.toURI().toString());
		config.setProperty("eclipse.application", "com.ti.dvt.host.application");
		config.setProperty("osgi.clean", "true");
		config.setProperty("eclipse.consoleLog", "true");
		try (OutputStream out = new FileOutputStream(new File(configuration, "config.ini"))) {
			config.store(out, "written by com.ti.dvt.host.Launcher");
		}
		Object result = EclipseStarter.run(new String[] { "-configuration", configuration.toURI().toString(),
				"-data", new File(workbench, "workspace").getPath(), "-consoleLog", "-clearPersistedState" }, null);
		System.exit(result instanceof Integer ? (Integer) result : 1);
	}

	private static boolean isBundle(File jar) throws IOException {
		try (JarFile in = new JarFile(jar)) {
			return in.getManifest() != null && in.getManifest().getMainAttributes().getValue("Bundle-SymbolicName") != null;
		}
	}

	private static String entry(File bundle) {
		String start = "";
		for (Map.Entry<String, String> e : START.entrySet())
			if (bundle.getName().startsWith(e.getKey() + "-"))
				start = e.getValue();
		return "reference:file:" + bundle.getPath() + start;
	}

	private static void copyEntries(JarFile from, JarOutputStream to) throws IOException {
		for (Enumeration<JarEntry> entries = from.entries(); entries.hasMoreElements();) {
			JarEntry entry = entries.nextElement();
			if (entry.getName().equals(JarFile.MANIFEST_NAME))
				continue;
			to.putNextEntry(new JarEntry(entry.getName()));
			from.getInputStream(entry).transferTo(to);
		}
	}

	private static File optionalImports(File jar, File plugins) throws IOException {
		File wrapped = new File(plugins, "org.apache.commons.jxpath_1.3.0.jar");
		try (JarFile in = new JarFile(jar)) {
			Manifest manifest = in.getManifest();
			Attributes main = manifest.getMainAttributes();
			List<String> imports = new ArrayList<String>();
			for (String imported : main.getValue("Import-Package").split(","))
				imports.add(imported.startsWith("javax.servlet") || imported.startsWith("org.apache.commons.beanutils") || imported.startsWith("org.jdom")
						? imported + ";resolution:=optional" : imported);
			main.putValue("Import-Package", String.join(",", imports));
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(wrapped), manifest)) {
				copyEntries(in, out);
			}
		}
		return wrapped;
	}

	private static File wrap(List<File> jars, File plugins) throws IOException {
		File wrapped = new File(plugins, "org.apache.batik.css_1.17.0.jar");
		TreeSet<String> exports = new TreeSet<String>();
		List<String> classPath = new ArrayList<String>(Arrays.asList("."));
		for (File jar : jars) {
			classPath.add("lib/" + jar.getName());
			try (JarFile in = new JarFile(jar)) {
				for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements();) {
					String name = entries.nextElement().getName();
					if (!name.endsWith(".class") || !name.contains("/"))
						continue;
					String p = name.substring(0, name.lastIndexOf('/')).replace('/', '.');
					exports.add(p + ";version=\"" + (p.startsWith("org.w3c.css.sac") ? "1.3.0" : p.startsWith("org.w3c.dom.") ? "1.0.0" : "1.17.0") + "\"");
				}
			}
		}
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		main.putValue("Bundle-Version", "1.17.0");
		main.putValue("Bundle-ClassPath", String.join(",", classPath));
		main.putValue("Export-Package", String.join(",", exports));
		main.putValue("Import-Package", "org.apache.commons.io;resolution:=optional,org.apache.commons.io.*;resolution:=optional");
		main.putValue("DynamicImport-Package", "*");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(wrapped), manifest)) {
			for (File jar : jars) {
				out.putNextEntry(new JarEntry("lib/" + jar.getName()));
				out.write(Files.readAllBytes(jar.toPath()));
			}
		}
		return wrapped;
	}
}
