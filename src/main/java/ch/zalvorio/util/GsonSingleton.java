package ch.zalvorio.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Provides a shared Gson instance with HTML escaping disabled
 */
public interface GsonSingleton {
	/**
	 * Interface fields are implicitly static and final, so every user shares this one instance.
	 */
	Gson gsonInstance = new GsonBuilder()
			.disableHtmlEscaping()
			.create();

}
