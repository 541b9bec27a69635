// Stand-in for the server API (served by no reachable registry).
package org.bukkit;

public final class ChatColor {

    /**
     * The alternate char before a colour or format code char becomes "§", and the code char lower case.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder text = new StringBuilder(textToTranslate);
        for(int i = 0; i + 1 < text.length(); i++) {
            char code = Character.toLowerCase(text.charAt(i + 1));
            if(text.charAt(i) == altColorChar && "0123456789abcdefklmnor".indexOf(code) >= 0) {
                text.setCharAt(i, '§');
                text.setCharAt(i + 1, code);
            }
        }
        return text.toString();
    }
}
