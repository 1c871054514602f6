/*
 * Loads the classpath file /config.properties once, at class initialization, and serves its keys.
 */
package cn.js.icode.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
	private static Properties properties = new Properties();
	static {
		try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
			// Without the file, every key reads as null.
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getProperty(String argKey) {
		return properties.getProperty(argKey);
	}
}
