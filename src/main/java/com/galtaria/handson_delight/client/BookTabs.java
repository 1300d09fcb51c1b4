/*
 * Keeps a lazily loaded Properties map of book tabs and float settings, backed by one UTF-8 file
 * in the platform's config directory. Every public method is synchronized on the class, reads
 * through values(), and every change rewrites the whole file at once. Read and write failures are
 * logged and never thrown, so callers always get a value or a default.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.platform.Platform;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Remembers the tab each station's book was left on, and the book's size and place,
    in a properties file in the config directory. */
final class BookTabs {

	private BookTabs() {}

	private static final String FILE = "handson_delight-book.properties";
	/**
	 * Stays null until the first values() call and then is the single copy every method reads and
	 * changes.
	 */
	private static Properties chosen;

	/** The tab a station's book last used, or null when none is remembered. */
	static synchronized String get(String book) {
		return values().getProperty(book);
	}

	/** Remember the tab a station's book was left on; null forgets it. */
	static synchronized void put(String book, String tab) {
		Properties values = values();
		if (tab == null) values.remove(book); else values.setProperty(book, tab);
		// Each put rewrites the entire file, not just the changed key.
		write(values);
	}

	/** A remembered float, or the given default when the file holds none (or a corrupt one). */
	static synchronized float number(String key, float fallback) {
		String value = values().getProperty(key);
		if (value == null) return fallback;
		try {
			float parsed = Float.parseFloat(value);
			// Values that parse to NaN or an infinity also fall back to the default.
			return Float.isFinite(parsed) ? parsed : fallback;
		} catch (NumberFormatException corrupt) {
			return fallback;
		}
	}

	/** Remember floats in one write; null erases one. */
	static synchronized void putNumbers(String[] keys, Float[] numbers) {
		Properties values = values();
		// keys and numbers are paired by index, so numbers must be at least as long as keys.
		for (int i = 0; i < keys.length; i++) {
			if (numbers[i] == null) values.remove(keys[i]);
			else values.setProperty(keys[i], Float.toString(numbers[i]));
		}
		write(values);
	}

	private static void write(Properties values) {
		Path path = path();
		try {
			// The config directory may not exist yet, so it is created before opening the writer.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				values.store(writer, "The recipe book: the tab each station's book opens on, its size and place; written by the game.");
			}
		} catch (IOException failed) {
			// a failed write only loses the remembered values; log and go on
			HandsOnDelight.LOGGER.warn("Could not write {}", path, failed);
		}
	}

	private static Properties values() {
		// Read once, on first use.
		if (chosen == null) {
			chosen = new Properties();
			Path path = path();
			// A missing file leaves the map empty, so get returns null and number returns its
			// fallback until something is stored.
			if (Files.exists(path))
				try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					chosen.load(reader);
				} catch (IOException | IllegalArgumentException corrupt) {
					// an unreadable file keeps whatever loaded; the defaults cover the rest
					HandsOnDelight.LOGGER.warn("Could not read {}", path, corrupt);
				}
		}
		return chosen;
	}

	private static Path path() { return Platform.INSTANCE.configDir().resolve(FILE); }

}
