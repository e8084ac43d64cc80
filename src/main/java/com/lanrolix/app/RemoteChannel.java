/*
 * Immutable channel record that replaces null strings with empty ones. It adds helpers for menu
 * filtering, a subtitle text and an initial letter for the channel.
 */
package com.lanrolix.app;

public class RemoteChannel {

    /**
     * Menu ids passed to inTvMenu; only TV_MENU_EVENTOS filters anything.
     */
    public static final int TV_MENU_TV = 0;
    public static final int TV_MENU_EVENTOS = 1;

    public final String id;
    public final String name;
    public final String logo;
    public final String url;
    public final String categoryRaw;
    public final long createdAt;
    public final long order;

    public RemoteChannel(String id, String name, String logo, String url,
                         String categoryRaw, long createdAt, long order) {
        // Mapping null to an empty string lets the other methods call trim and normalize without
        // null checks.
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.logo = logo == null ? "" : logo;
        this.url = url == null ? "" : url;
        this.categoryRaw = categoryRaw == null ? "" : categoryRaw;
        this.createdAt = createdAt;
        this.order = order;
    }

    /**
     * A negative order means the channel has no order; zero counts as ordered.
     */
    public boolean hasOrder() {
        return order >= 0;
    }

    /**
     * For the events menu, returns true only when the normalized category contains "evento", so
     * "Eventos Deportivos" matches. Any other menu value accepts every channel.
     */
    public boolean inTvMenu(int tvMenu) {
        String c = normalize(categoryRaw);
        if (tvMenu == TV_MENU_EVENTOS) {
            return c.contains("evento");
        }
        return true;
    }

    public String description() {
        String cat = categoryRaw.trim();
        if (cat.isEmpty()) {
            return "En vivo";
        }
        return "En vivo • " + cat;
    }

    public String letter() {
        // A blank name gives "?"; otherwise the first character, upper-cased with the default
        // locale.
        String n = name.trim();
        if (n.isEmpty()) {
            return "?";
        }
        return n.substring(0, 1).toUpperCase();
    }

    private static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String lower = raw.toLowerCase().trim();
        // Strips accents from the lowercase vowels and ñ, so "EVÉNTO" becomes "evento" and still
        // matches.
        lower = lower.replace('á', 'a').replace('é', 'e').replace('í', 'i')
                .replace('ó', 'o').replace('ú', 'u').replace('ñ', 'n');
        return lower;
    }
}
