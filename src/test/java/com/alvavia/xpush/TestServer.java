package com.alvavia.xpush;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alvavia.xpush.server.XPushServer;

import jp.ossc.nimbus.core.ServiceManagerFactory;

/** Starts the server from the shipped definition, or from a copy with some text replaced (pairs of from, to). */
public class TestServer {

	public static final String CONFIG = System.getProperty("xpush.home") + "/conf/xpush_config.xml";

	public static void start(String... replacements) throws Exception {
		String config = CONFIG;
		if (replacements.length > 0) {
			String text = new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8);
			for (int i = 0; i < replacements.length; i += 2) {
				if (!text.contains(replacements[i])) {
					throw new IllegalArgumentException(replacements[i] + " is not in the definition");
				}
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			File file = File.createTempFile("xpush_config", ".xml");
			file.deleteOnExit();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			config = file.getPath();
		}
		new XPushServer(config);
	}

	public static void stop() {
		ServiceManagerFactory.findManager("PushServer").destroy();
	}

	public static Object service(String name) {
		return ServiceManagerFactory.findManager("PushServer").getServiceObject(name);
	}
}
