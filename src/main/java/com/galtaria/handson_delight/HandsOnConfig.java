/*
 * Holds every switch and cooking-time multiple of the mod in static fields, filled by load from a
 * properties file in the platform's config directory. load reads the file, normalises each known
 * key through read or readTime, then rewrites the file with the header and every option as now in
 * force, so missing keys appear with their values. The getters combine values: a time multiple or
 * a dependent option reports the neutral value while its station is off. Setters let other code
 * replace a few values after loading without touching the file.
 */
package com.galtaria.handson_delight;

import com.galtaria.handson_delight.platform.Platform;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.util.Mth;

/**
 * Which stations take the hands, and how long they take.
 * <p>
 * Read from a properties file in the config directory, and written back with every option in it.
 */
public final class HandsOnConfig {
    private static final String FILE = "handson_delight.properties";

    // The range a cooking time is clamped into.
    private static final float SHORTEST_TIME = 0.1F;
    /**
     * Together with SHORTEST_TIME, this bounds every time taken from the file: a multiple can make
     * a station at most ten times slower or ten times faster.
     */
    private static final float LONGEST_TIME = 10.0F;

    /**
     * Passed to Properties.store, which writes each line as a comment at the top of the file, so
     * the option notes reappear every time load rewrites it.
     */
    private static final String HEADER = String.join("\n",
            "Hands-On Delight. Restart the game or the server after a change.",
            "cooking_pot, cutting_board, skillet, stove: the station of that block. Off, the block works as in Farmer's Delight.",
            "keg: Brewin' and Chewin's keg as a station, when that mod is there. Off, the keg keeps its own menu.",
            "oven, vat: Cultural Delights' oven and vat as stations, when that mod is there. Off, they keep their own menus.",
            "kettle: the kettles of Farmer's Respite and Youkai's Feasts as stations, when those mods are there. Off, each",
            "  kettle is used as before.",
            "grill, basin: Barbeque's Delight's grill and ingredients basin as stations, when that mod is there. Off, they are",
            "  used as before.",
            "cuisine_board: Youkai's Feasts' cuisine board as a station, when that mod is there. Off, it is used as before.",
            "youkai_pots: Youkai's Feasts' small iron pot, short iron pot and stockpot as stations, when that mod is there.",
            "  Off, they are used as before. They keep their own cooking times.",
            "youkai_steamer: Youkai's Feasts' steamer (its pot, racks and lid) as a station, when that mod is there. Off, it is",
            "  used as before. It keeps its own steaming times.",
            "youkai_tank: Youkai's Feasts' fermentation tank as a station, when that mod is there. Off, it is used as before.",
            "  It keeps its own fermenting times.",
            "youkai_hints: Youkai's Feasts' squares on the right of the screen while one of its blocks is looked at (what it",
            "  takes next, what lies in it and its progress). Off by default.",
            "remove_crafting_recipes: Farmer's Delight's food crafts (sandwiches, salads, rolls, pies, feasts) are made on the",
            "  cutting board only, not in a crafting grid.",
            "  Machines (Create, AE2, Refined Storage) craft them either way.",
            "stirring_required: food a cook puts into the pot waits for the spoon while the cook is at it. Off, it also cooks",
            "  unstirred, Farmer's Delight's way; stirring still cooks the whole pot at once and earns stars.",
            "recipe_book: the recipe book beside the stations. Each player's own: read on their client.",
            "Those are true or false. The cooking times are numbers from 0.1 to 10:",
            "cooking_pot_time: how long food takes in the pot, as a multiple of the usual time: 1.0 as it is, 2.0 twice as",
            "  long, 0.5 half. Every way the pot cooks follows it: stirred, left alone, fed by a hopper or Farmer's Delight's",
            "  menu (Miner's Delight's copper pot too).",
            "skillet_time, stove_time: the same for food fried in the skillet and grilled on the stove at the station.",
            "  Food put in with Farmer's Delight's own right click (sneaking, a player without this mod) keeps its time.",
            "kettle_time: the same for drinks brewed in Farmer's Respite's kettle, however they got into it.",
            "  Youkai's Feasts' kettle keeps its own times.",
            "The recipe book shows the times as they are on the server."
    );

    /**
     * These are the defaults when the file is absent or a key is missing. load passes the current
     * value as the fallback, so a second load keeps earlier values for keys the file lacks.
     */
    private static boolean cookingPot = true;
    private static boolean cuttingBoard = true;
    private static boolean skillet = true;
    private static boolean stove = true;
    private static boolean keg = true;
    private static boolean oven = true;
    private static boolean vat = true;
    private static boolean grill = true;
    private static boolean basin = true;
    private static boolean kettle = true;
    private static boolean cuisineBoard = true;
    private static boolean youkaiPots = true;
    private static boolean youkaiSteamer = true;
    private static boolean youkaiTank = true;
    private static boolean youkaiHints = false;
    private static boolean removeCraftingRecipes = true;
    private static boolean stirringRequired = true;
    private static boolean recipeBook = true;

    private static float cookingPotTime = 1;
    private static float skilletTime = 1;
    private static float stoveTime = 1;
    private static float kettleTime = 1;

    private HandsOnConfig() {
    }

    /**
     * Must run before anything reads the getters; HandsOnDelight.init calls it first.
     */
    static void load() {
        Path path = Platform.INSTANCE.configDir().resolve(FILE);
        Properties values = new Properties();
        // Set when an existing file failed to read or parse.
        boolean unread = false;
        if (Files.exists(path)) {
            try {
                values.load(new StringReader(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)));
            } catch (IOException | IllegalArgumentException exception) {
                HandsOnDelight.LOGGER.warn("Could not read {}, using the defaults", path, exception);
                values.clear();
                unread = true;
            }
        }
        // Each read also writes the normalised value back into values, which is what store later
        // saves.
        cookingPot = read(values, "cooking_pot", cookingPot);
        cuttingBoard = read(values, "cutting_board", cuttingBoard);
        skillet = read(values, "skillet", skillet);
        stove = read(values, "stove", stove);
        keg = read(values, "keg", keg);
        oven = read(values, "oven", oven);
        vat = read(values, "vat", vat);
        grill = read(values, "grill", grill);
        basin = read(values, "basin", basin);
        kettle = read(values, "kettle", kettle);
        cuisineBoard = read(values, "cuisine_board", cuisineBoard);
        youkaiPots = read(values, "youkai_pots", youkaiPots);
        youkaiSteamer = read(values, "youkai_steamer", youkaiSteamer);
        youkaiTank = read(values, "youkai_tank", youkaiTank);
        youkaiHints = read(values, "youkai_hints", youkaiHints);
        removeCraftingRecipes = read(values, "remove_crafting_recipes", removeCraftingRecipes);
        stirringRequired = read(values, "stirring_required", stirringRequired);
        recipeBook = read(values, "recipe_book", recipeBook);
        cookingPotTime = readTime(values, "cooking_pot_time", cookingPotTime);
        skilletTime = readTime(values, "skillet_time", skilletTime);
        stoveTime = readTime(values, "stove_time", stoveTime);
        kettleTime = readTime(values, "kettle_time", kettleTime);

        // A file that could not be read is not overwritten.
        if (unread) {
            return;
        }
        // Write the file back with every option and its value in force.
        try {
            // The config directory may not exist yet on a first run, so it is created before
            // writing.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Properties is a hash table, so the options may come out in any order in the
                // rewritten file.
                values.store(writer, HEADER);
            }
        } catch (IOException exception) {
            HandsOnDelight.LOGGER.warn("Could not write {}", path, exception);
        }
    }

    /**
     * A flag, read from any of several words for on and off, and written back into the values.
     * An unknown word keeps the fallback.
     */
    private static boolean read(Properties values, String key, boolean fallback) {
        // A missing key reads as the fallback's own text, so it resolves to the fallback. Case and
        // surrounding spaces are ignored: " YES " becomes true.
        String value = values.getProperty(key, String.valueOf(fallback)).trim().toLowerCase(Locale.ROOT);
        boolean read = switch (value) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> fallback;
        };
        // Normalises the file: "yes", "on" or "1" are saved back as "true", and an unknown word is
        // saved as the fallback.
        values.setProperty(key, String.valueOf(read));
        return read;
    }

    /**
     * How long a station takes, as a multiple of the usual time.
     * <p>
     * Clamped into range and written back as it is in force; a value that is no finite number
     * keeps the fallback.
     */
    private static float readTime(Properties values, String key, float fallback) {
        float read = fallback;
        try {
            // A comma is accepted as the decimal separator, so "0,5" becomes 0.5. Values outside
            // the range are clamped: "20" gives 10.0 and "0" gives 0.1.
            float value = Float.parseFloat(values.getProperty(key, String.valueOf(fallback)).trim().replace(',', '.'));
            // "NaN" or "Infinity" parse without an exception but fail this test, so the fallback
            // stays and no warning is logged.
            if (Float.isFinite(value)) {
                read = Mth.clamp(value, SHORTEST_TIME, LONGEST_TIME);
            }
        } catch (NumberFormatException exception) {
            HandsOnDelight.LOGGER.warn("{} in {} is no number, using {}", key, FILE, fallback);
        }
        // The value in force is saved, so a clamped or rejected entry is corrected in the file on
        // the next write.
        values.setProperty(key, String.valueOf(read));
        return read;
    }

    public static boolean cookingPot() {
        return cookingPot;
    }

    public static boolean cuttingBoard() {
        return cuttingBoard;
    }

    public static boolean skillet() {
        return skillet;
    }

    /**
     * Only the flag changes; skilletTime then reports 1 while it is off.
     */
    public static void setSkillet(boolean on) {
        skillet = on;
    }

    public static boolean stove() {
        return stove;
    }

    public static boolean keg() {
        return keg;
    }

    public static boolean oven() {
        return oven;
    }

    public static boolean vat() {
        return vat;
    }

    public static boolean grill() {
        return grill;
    }

    public static boolean basin() {
        return basin;
    }

    public static boolean kettle() {
        return kettle;
    }

    public static boolean cuisineBoard() {
        return cuisineBoard;
    }

    public static boolean youkaiPots() {
        return youkaiPots;
    }

    public static boolean youkaiSteamer() {
        return youkaiSteamer;
    }

    public static boolean youkaiTank() {
        return youkaiTank;
    }

    public static boolean youkaiHints() {
        return youkaiHints;
    }

    /** The kettle's time multiple; the usual time when the kettle station is off. */
    public static float kettleTime() {
        return kettle ? kettleTime : 1;
    }

    public static boolean removeCraftingRecipes() {
        // True only when both this option and the cutting board station are on; with the board
        // off, this option has no effect.
        return removeCraftingRecipes && cuttingBoard;
    }

    public static boolean stirringRequired() {
        // This likewise needs the pot station; while it is off, stirring is never reported as
        // required.
        return stirringRequired && cookingPot;
    }

    /** The pot's time multiple; the usual time when the pot station is off. */
    public static float cookingPotTime() {
        return cookingPot ? cookingPotTime : 1;
    }

    public static float skilletTime() {
        // Like cookingPotTime, a switched-off skillet reports the neutral multiple 1.
        return skillet ? skilletTime : 1;
    }

    public static float stoveTime() {
        return stove ? stoveTime : 1;
    }

    /** Replaces the pot, skillet and stove time multiples. */
    public static void setCookingTimes(float pot, float skillet, float stove) {
        // Unlike readTime, these setters do not clamp, and they change neither the file nor any
        // times already received by CookingTimes.
        cookingPotTime = pot;
        skilletTime = skillet;
        stoveTime = stove;
    }

    /** Replaces the kettle time multiple. */
    public static void setKettleTime(float times) {
        kettleTime = times;
    }

    /**
     * A time in ticks scaled by a multiple, floored at one tick.
     */
    public static int scaled(int ticks, float times) {
        // Rounds to the nearest tick. 200 ticks at 0.5 gives 100. 3 ticks at 0.1 gives 0.3, which
        // rounds to 0 and is lifted to 1, so nothing becomes instant.
        return Math.max(1, Math.round(ticks * times));
    }

    public static boolean recipeBook() {
        return recipeBook;
    }
}
