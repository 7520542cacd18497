/*
 * Checks that colorize turns & codes into § codes, <#RRGGBB> tags into hex colours, </> into a
 * reset, and gradient tags into one colour per visible character.
 */
package fr.jalravik.queue.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.Test;

class ColorUtilsTest {
    private static String hex(String color) {
        // The expected hex string is built with the same ChatColor.of call, so the test does not
        // hard-code its § sequence.
        return ChatColor.of(color).toString();
    }

    @Test
    void codesAndHexTags() {
        assertEquals("§aVert §lgras", ColorUtils.colorize("&aVert &lgras"));
        assertEquals(hex("#FF0000") + "Hi§r x", ColorUtils.colorize("<#FF0000>Hi</> x"));
        assertEquals(hex("#00ff00") + "ouvert", ColorUtils.colorize("<#00ff00>ouvert"));
        assertEquals("a§rb", ColorUtils.colorize("a</>b"));
    }

    @Test
    void gradients() {
        // With two stops over three characters, the middle one is halfway: 255 to 0 gives 0x80 for
        // both red and blue, hence #800080.
        assertEquals(hex("#FF0000") + "a" + hex("#800080") + "b" + hex("#0000FF") + "c§r",
                ColorUtils.colorize("<gradient:#FF0000:#0000FF>abc</gradient>"));
        // Stops may be separated by commas, with or without #, and with three stops over three
        // characters each character gets one stop exactly.
        assertEquals(hex("#FF0000") + "a" + hex("#00FF00") + "b" + hex("#0000FF") + "c§r",
                ColorUtils.colorize("<gradient:#FF0000,00FF00,#0000FF>abc</gradient>"));
        // Styles come back after each character's colour, and the & codes count for no position.
        assertEquals(hex("#000000") + "§la" + hex("#FFFFFF") + "§lb§r",
                ColorUtils.colorize("<gradient:#000000:#FFFFFF>&lab</gradient>"));
    }
}
