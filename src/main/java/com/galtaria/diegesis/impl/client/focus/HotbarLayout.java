/*
 * Computes where each inventory slot appears while focused, and draws them. update() adds
 * main-inventory slots to the static tray list UPPER for one station. center(), slotAt(),
 * contains() and render() all read that list, so tray slots exist for them only after update() has
 * added them. Positions are worked out from the GUI-scaled window size on every call, with slot
 * indices as in Inventory: 0–8 hotbar, 9 upward main, SLOT_OFFHAND offhand.
 */
package com.galtaria.diegesis.impl.client.focus;

/**
 * The hotbar as drawn during focus: the vanilla bar at its vanilla position,
 * rows above it holding the main-inventory slots the station accepts (at
 * hotbar stride), and the offhand slot for menu stations.
 */
final class HotbarLayout {

    private static final net.minecraft.resources.ResourceLocation HOTBAR =
        net.minecraft.resources.ResourceLocation.withDefaultNamespace("hud/hotbar");
    private static final net.minecraft.resources.ResourceLocation HOTBAR_SELECTION =
        net.minecraft.resources.ResourceLocation.withDefaultNamespace("hud/hotbar_selection");
    private static final net.minecraft.resources.ResourceLocation OFFHAND_LEFT =
        net.minecraft.resources.ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final net.minecraft.resources.ResourceLocation OFFHAND_RIGHT =
        net.minecraft.resources.ResourceLocation.withDefaultNamespace("hud/hotbar_offhand_right");
    /**
     * Nine slots at a 20 px pitch plus a 1 px border on each side make the 182 px bar.
     */
    private static final int BAR_WIDTH = 182, BAR_HEIGHT = 22, SLOT_PITCH = 20;
    private static final int COLUMNS = 9, ROW_GAP = 2; // gap between the bar and the rows above it

    /**
     * ARGB color laid over hovered slots and spread targets.
     */
    private static final int HIGHLIGHT = 0x80FFFFFF;

    // Tray slots are plain fills mimicking hotbar slots: a translucent dark fill with a
    // faint light rim.
    private static final int SLOT_FILL = 0x9C14161A;
    private static final int SLOT_RIM = 0x55FFFFFF;
    private static final int SLOT_HALF = 9; // half the width of a mocked slot

    /** First main-inventory slot; the slots below it are the hotbar. */
    private static final int FIRST_MAIN = 9;
    /** Inventory slots shown in rows above the bar, in the order they joined; the first
     *  row sits right above the bar. Filled by update(). */
    private static final java.util.List<Integer> UPPER = new java.util.ArrayList<>();
    /**
     * The station the tray was built for, compared by identity.
     */
    private static com.galtaria.diegesis.impl.client.ClientStation upperFor;

    /**
     * Static only; never instantiated.
     */
    private HotbarLayout() {}

    /** Add the station's accepted, non-empty main slots to the tray, plus one empty slot
     *  when the tray has none; a new station starts a new tray. */
    static void update(
            com.galtaria.diegesis.impl.client.ClientStation station,
            net.minecraft.world.entity.player.Inventory inv) {
        var accept = station.inventoryFilter();
        // Any other station object starts an empty tray.
        if (upperFor != station) {
            upperFor = station;
            UPPER.clear();
        }
        // Slots are only appended while the station stays the same, so a slot that empties keeps
        // its tray place. Afterward, if no tray slot is empty, the first empty main slot not yet
        // in the tray is added; with no empty main slot, none is.
        for (int i = FIRST_MAIN; i < net.minecraft.world.entity.player.Inventory.INVENTORY_SIZE; i++)
            if (!inv.getItem(i).isEmpty() && accept.test(inv.getItem(i)) && !UPPER.contains(i)) UPPER.add(i);
        // Keep one empty slot in the tray so items can be placed there.
        if (UPPER.stream().noneMatch(i -> inv.getItem(i).isEmpty()))
            for (int i = FIRST_MAIN; i < net.minecraft.world.entity.player.Inventory.INVENTORY_SIZE; i++)
                if (inv.getItem(i).isEmpty() && !UPPER.contains(i)) { UPPER.add(i); return; }
    }

    /** Empty the tray. */
    static void reset() { UPPER.clear(); upperFor = null; }

    /**
     * GUI-scaled, matching the units of every position here.
     */
    private static int width() { return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledWidth(); }
    private static int height() { return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    /** The offhand slot shows only for menu-authority stations, when it holds a stack the
     *  station accepts. */
    private static boolean showsOffhand(com.galtaria.diegesis.impl.client.ClientStation station,
                                        net.minecraft.world.entity.player.Inventory inv) {
        // Reads the offhand slot by its index.
        var st = inv.getItem(40);
        return station.type().authority() == com.galtaria.diegesis.api.station.Authority.MENU
            && !st.isEmpty() && station.inventoryFilter().test(st);
    }

    /** Offhand on the left unless the player is left-handed. */
    private static boolean offhandLeft() {
        var p = net.minecraft.client.Minecraft.getInstance().player;
        // With no player, the offhand goes on the left.
        return p == null || p.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
    }

    /** Screen center of inventory slot {@code g}, or null when the slot isn't shown. */
    static int[] center(com.galtaria.diegesis.impl.client.ClientStation station,
                        net.minecraft.world.entity.player.Inventory inv, int g) {
        // The +11 steps from the bar's left edge to the first slot center: 1 px border plus half
        // the pitch. At width 320 that is x = 80, and slot 8 sits at 240; by is the slots' center
        // line, 11 px above the bottom.
        int left = width() / 2 - BAR_WIDTH / 2 + 11, by = height() - BAR_HEIGHT + 11;
        if (g >= 0 && g < COLUMNS) return new int[] {left + g * SLOT_PITCH, by};
        // The offhand sits beside the bar, on the offhand side.
        if (g == net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND)
            return showsOffhand(station, inv) ? new int[] {width() / 2 + (offhandLeft() ? -109 : 109), by} : null;
        // Tray position comes from join order.
        int k = UPPER.indexOf(g);
        if (k < 0) return null;
        // Example: tray index 10 gives row 1, column 1, centered 2 × 22 + 2 = 46 px above the
        // bar's centers; row 0 sits 24 px above.
        int row = k / COLUMNS, col = k % COLUMNS, ry = by - (row + 1) * BAR_HEIGHT - ROW_GAP;
        return new int[] {left + col * SLOT_PITCH, ry};
    }

    /** Shown slot under the point; -2 inside the bar area but on no slot; -1 outside it. */
    static int slotAt(com.galtaria.diegesis.impl.client.ClientStation station,
                      net.minecraft.world.entity.player.Inventory inv, double mx, double my) {
        for (int g : shown(station, inv)) {
            // A 20 px hit square per slot, half-open so neighboring slots never both match.
            int[] c = center(station, inv, g);
            if (c != null && mx >= c[0] - 10 && mx < c[0] + 10 && my >= c[1] - 10 && my < c[1] + 10) return g;
        }
        // -2 lets callers tell a click on the bar's frame from a click outside it.
        return contains(station, inv, mx, my) ? -2 : -1;
    }

    /** Inside the bar, the rows above it, or the offhand frame. */
    static boolean contains(com.galtaria.diegesis.impl.client.ClientStation station,
                            net.minecraft.world.entity.player.Inventory inv, double mx, double my) {
        // Uses the bar's edges rather than slot centers.
        int left = width() / 2 - BAR_WIDTH / 2, by = height() - BAR_HEIGHT;
        // No lower limit on y, so anything below the bar's top and within its columns counts.
        if (mx >= left && mx < left + BAR_WIDTH && my >= by) return true;
        for (int row = 0; row < rows(); row++) {
            int ry = by - (row + 1) * BAR_HEIGHT - ROW_GAP;
            // The last row may be partial; its box ends after n slots plus the 2 px border.
            int n = Math.min(COLUMNS, UPPER.size() - row * COLUMNS);
            // Here ry is a row's top edge, 11 px above the center line center() gives for that
            // row.
            if (mx >= left && mx < left + 2 + n * SLOT_PITCH && my >= ry && my < ry + BAR_HEIGHT) return true;
        }
        // The offhand frame is a bit wider than its slot.
        int[] c = center(station, inv, net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND);
        // A 24 px square around the offhand center.
        return c != null && mx >= c[0] - 12 && mx < c[0] + 12 && my >= c[1] - 12 && my < c[1] + 12;
    }

    /**
     * Rounds up: 10 tray slots make 2 rows.
     */
    private static int rows() { return (UPPER.size() + COLUMNS - 1) / COLUMNS; }

    /** Every shown slot: the hotbar, the tray, then the offhand when shown. */
    private static java.util.List<Integer> shown(com.galtaria.diegesis.impl.client.ClientStation station,
                                                 net.minecraft.world.entity.player.Inventory inv) {
        var out = new java.util.ArrayList<Integer>(COLUMNS + UPPER.size() + 1);
        for (int g = 0; g < COLUMNS; g++) out.add(g);
        out.addAll(UPPER);
        if (showsOffhand(station, inv))
            out.add(net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND);
        // Hit testing and drawing follow this order, so the hotbar wins where shown slots overlap.
        return out;
    }

    /** Draw the bar, the tray's mocked slots, the offhand frame, the items (with landing pulse
     *  and spread preview) and the hover/spread highlight. */
    static void render(
            net.minecraft.client.gui.GuiGraphics g,
            net.minecraft.client.gui.Font font,
            com.galtaria.diegesis.impl.client.ClientStation station,
            net.minecraft.world.entity.player.Inventory inv,
            int hoveredSlot) {
        int left = width() / 2 - BAR_WIDTH / 2, by = height() - BAR_HEIGHT;
        g.blitSprite(HOTBAR, left, by, BAR_WIDTH, BAR_HEIGHT);
        // The 24×23 selection frame sits 1 px up and left of the selected slot's 20 px cell.
        g.blitSprite(HOTBAR_SELECTION, left - 1 + inv.selected * SLOT_PITCH, by - 1, 24, 23);
        // Tray slots mock hotbar slots with plain fills (see the constants).
        for (int traySlot : UPPER) {
            // Tray slots always have a tray position, so this is never null here.
            int[] c = center(station, inv, traySlot);
            // An 18 px square centered on the slot.
            int x0 = c[0] - SLOT_HALF, y0 = c[1] - SLOT_HALF;
            int x1 = c[0] + SLOT_HALF, y1 = c[1] + SLOT_HALF;
            g.fill(x0, y0, x1, y1, SLOT_FILL);
            // Four 1 px rims: top and bottom full width, left and right between them so the
            // corners are not painted twice.
            g.fill(x0, y0, x1, y0 + 1, SLOT_RIM);
            g.fill(x0, y1 - 1, x1, y1, SLOT_RIM);
            g.fill(x0, y0 + 1, x0 + 1, y1 - 1, SLOT_RIM);
            g.fill(x1 - 1, y0 + 1, x1, y1 - 1, SLOT_RIM);
        }
        if (showsOffhand(station, inv)) {
            int[] c = center(station, inv, net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND);
            // The sprite's offsets differ by side so its slot part lines up with the offhand
            // center.
            g.blitSprite(offhandLeft() ? OFFHAND_LEFT : OFFHAND_RIGHT,
                offhandLeft() ? c[0] - 11 : c[0] - 18, by - 1, 29, 24);
        }
        for (int s : shown(station, inv)) {
            int[] c = center(station, inv, s);
            var stack = inv.getItem(s);
            // A pending spread shows in place of the slot's stack.
            var spread = FocusInput.get().spreadPreview(
                new com.galtaria.diegesis.impl.action.StationAction.Target.Inventory(s));
            // A non-empty preview replaces the real stack for this frame only.
            if (!spread.isEmpty()) stack = spread;
            if (!stack.isEmpty()) {
                // Landing pulse from the gains.
                float scale = FocusInput.get().gains().slotScale(s);
                g.pose().pushPose();
                // Translate to the center first, so the pulse scales the item about its own
                // middle.
                g.pose().translate(c[0], c[1], 0);
                g.pose().scale(scale, scale, 1f);
                g.renderItem(stack, -8, -8);
                // Draws the count and durability overlays at the same scale.
                g.renderItemDecorations(font, stack, -8, -8);
                g.pose().popPose();
            }
            // Highlight the hovered slot and spread targets, drawn above the item.
            if (s == hoveredSlot
                || FocusInput.get().isSpreadTarget(
                    new com.galtaria.diegesis.impl.action.StationAction.Target.Inventory(s))) {
                // Drawn after the item on the overlay layer, so the tint covers it.
                g.fillGradient(
                    net.minecraft.client.renderer.RenderType.guiOverlay(),
                    c[0] - 8, c[1] - 8, c[0] + 8, c[1] + 8, HIGHLIGHT, HIGHLIGHT, 0);
            }
        }
    }
}
