/*
 * Draws the Focus interface over the running world and routes mouse and keyboard input to
 * FocusInput, the station and any overlay. Each frame, render picks one of three layouts: the
 * hotbar layout, a sliding drawer, or a centered inventory panel. It writes the panel geometry
 * into static fields, tells FocusInput which slot is hovered, then draws edge hints, the
 * inventory, gains, the pour meter, the caption, the carried item and a tooltip. Other code reads
 * the same static geometry through slotCenter, isOverWorld and isSlotShown, so those answers are
 * only as fresh as the last layout pass. removed() resets the geometry to NO_PANEL.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.mojang.blaze3d.platform.InputConstants;
import com.galtaria.diegesis.api.client.ScreenOverlay;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.CameraGlance;
import com.galtaria.diegesis.api.scene.CaptionOptions;
import com.galtaria.diegesis.api.scene.InventoryDrawer;
import com.galtaria.diegesis.api.scene.NodeDefinition;
import com.galtaria.diegesis.impl.action.StationAction;
import com.galtaria.diegesis.impl.client.ClientStation;
import com.galtaria.diegesis.impl.client.render.SmoothPass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.ApiStatus;

/**
 * The Focus screen: a fullscreen overlay over the live world, with the
 * inventory shown as a panel, a drawer or a hotbar layout. It does not pause
 * the game and draws no backdrop; the inventory key exits Focus.
 */
@SuppressWarnings("deprecation")
public final class FocusScreen extends Screen {

    /** Wrap width for text tooltips. */
    private static final int TOOLTIP_WIDTH = 200;

    /** Caption offset from the top or bottom edge. */
    private static final int CAPTION_MARGIN = 10;

    // Vanilla generic container texture: 176 wide; the inventory block is taken from v=125.
    private static final ResourceLocation PANEL =
        ResourceLocation.parse("textures/gui/container/generic_54.png");
    /**
     * Matches the width of the panel texture; it is the blit width and the width used to center
     * the plain panel.
     */
    private static final int PANEL_WIDTH = 176;
    /** Compact grid inset, slot pitch and columns. */
    private static final int COMPACT_PAD = 3;
    /**
     * Distance between neighbouring slot centers; slotAt's ±9 hit boxes are exactly one pitch
     * wide, so adjacent slots tile without gaps.
     */
    private static final int PITCH = 18;
    /**
     * Compact grids wrap after this many slots: 12 shown slots make a row of 9 and a row of 3.
     */
    private static final int COMPACT_COLUMNS = 9;
    /**
     * Padding on each side of the compact grid, and the height of the top border strip blitted
     * from v=0 for the full panel.
     */
    private static final int BORDER = 3;
    /**
     * Texture row where the inventory block starts; renderPanel blits INVENTORY_HEIGHT rows from
     * here, just below the BORDER strip.
     */
    private static final int INVENTORY_V = 125;
    /**
     * BORDER (3) plus this (97) gives PANEL_HEIGHT (100).
     */
    private static final int INVENTORY_HEIGHT = 97;
    // The full panel's plate: border, then inventory + hotbar (3px padding).
    private static final int PANEL_HEIGHT = 100;
    // Slot rows inside the panel: main grid and hotbar at these per-slot tops.
    private static final int MAIN_Y = 18;
    /**
     * Main rows sit at 18, 36 and 54, so the third row ends at 72 and the hotbar row at 76 leaves
     * a 4 px gap, as in the vanilla plate.
     */
    private static final int HOTBAR_Y = 76;
    /**
     * Gap between the bottom of the centered panel and the bottom of the screen.
     */
    private static final int BOTTOM_MARGIN = 4;
    /**
     * ARGB half-transparent white, laid over hovered slots and spread targets.
     */
    private static final int SLOT_HIGHLIGHT = 0x80FFFFFF;
    private static final int LABEL_COLOR = 0x404040;            // dark label tone on vanilla's light plate
    private static final int TAB_LENGTH = 26;                   // along the anchored edge
    private static final int TAB_DEPTH = 22;                    // out from it
    /** Height of the title band a minimal drawer hides. */
    private static final int MINIMAL_TOP = 13;
    /** Pour hold meter: bar width and height. */
    private static final int METER_WIDTH = 3;
    /**
     * Full bar height; the meter's fill fraction is scaled by this value.
     */
    private static final int METER_HEIGHT = 26;

    /** Edge hints: half length, inset from the edge, faintness of glance hints. */
    private static final int HINT_HALF = 7;
    /**
     * Chevron arms move from 5 px off the edge at their tip to 8 px at their ends.
     */
    private static final int HINT_INSET = 5;
    /**
     * Minimum strength for a glance hint while the cursor is far away; neighbour hints use 0 and
     * vanish completely.
     */
    private static final float HINT_FAR = 0.35F;
    /**
     * Sentinel coordinate for slots that are not shown. It is compared by exact equality, and it
     * also replaces the cursor while an overlay is open so no hover test inside the screen can
     * succeed.
     */
    private static final int OFF_SCREEN = -10_000;
    /** Render Z for the overlay. */
    private static final float OVERLAY_Z = 400.0F;
    /**
     * Using MIN_VALUE as a sentinel keeps it apart from any real coordinate; a drawer that has
     * slid off-screen still has real negative values.
     */
    private static final int NO_PANEL = Integer.MIN_VALUE;      // panel hidden / not yet laid out

    /**
     * The panel geometry is static and shared with the static helpers. It outlives the screen
     * instance until removed() resets it.
     */
    private static int panelLeft = NO_PANEL;
    private static int panelTop = NO_PANEL;
    private static int panelWidth = PANEL_WIDTH;                // — both shrink for the compact drawer
    private static int panelHeight = PANEL_HEIGHT;
    /**
     * Pixels at the top of the panel that are treated as hidden. panelY() adds this to panelTop
     * for drawing and hit tests.
     */
    private static int panelSkip;                               // hidden top part of the panel, in px
    /**
     * Inventory slot indices in compact order. A slot's position in this list, not its own number,
     * decides its cell in the compact grid.
     */
    private static final List<Integer> compactSlots = new ArrayList<>(); // stable compact layout
    /**
     * The station compactSlots was built for; pickCompact clears the list when the station
     * changes.
     */
    private static ClientStation compactFor;

    /**
     * Timestamp of the previous drawer update, used for its frame delta. It starts at
     * construction, so the first delta can be large and is capped.
     */
    private long lastFrame = Util.getNanos();
    /** Directional keys currently held, seeded on open, so a held key acts only once. */
    private final Set<Integer> heldKeys = new HashSet<>();

    /** Overrides for the modifier keys and the cursor position. */
    @ApiStatus.Internal public static boolean forceShift;
    /**
     * When non-null, render uses [x, y] instead of the real cursor. Within this class only render
     * reads it; mouse events keep their own positions.
     */
    @ApiStatus.Internal public static double[] forcedMouse;
    @ApiStatus.Internal public static boolean forceControl;

    /** An overlay UI drawn over the screen, or null. */
    private static ScreenOverlay overlay;

    /** Show a screen-cursor UI atop Focus (null dismisses). The previous overlay is closed. */
    public static void showOverlay(ScreenOverlay value) {
        // Replacing an overlay closes the old one first. Passing the same instance again does not
        // close it, and null simply closes and clears.
        if (overlay != null && overlay != value) overlay.onClosed();
        overlay = value;
    }

    /** True while an overlay holds input. */
    public static boolean isCovered() {
        // Input handlers check this before anything else, so an open overlay takes the gesture.
        return overlay != null;
    }

    /**
     * The title comes from the translation key only; this screen never draws it.
     */
    public FocusScreen() {
        super(Component.translatable("diegesis.focus"));
    }

    /** Whether the cursor is outside the inventory panel or hotbar layout. */
    static boolean isOverWorld(double mouseX, double mouseY) {
        // With the hotbar layout, the hit test belongs to HotbarLayout and the panel fields are
        // ignored.
        if (keepsHotbar()) {
            return !HotbarLayout.contains(
                FocusController.get().station(),
                Minecraft.getInstance().player.getInventory(),
                mouseX,
                mouseY
            );
        }
        // The top bound uses panelY(), so the band hidden by a minimal drawer counts as world.
        // With skip 13, a cursor at panelTop + 5 is over the world.
        return panelTop == NO_PANEL
            || mouseY < panelY() || mouseY >= panelTop + panelHeight
            || mouseX < panelLeft || mouseX >= panelLeft + panelWidth;
    }

    /** Screen-space center of an inventory slot on whichever drawer/hotbar/panel Focus shows. */
    @ApiStatus.Internal
    public static int[] slotCenter(int slot) {
        // HotbarLayout.center gives null for a slot it does not show; that becomes the OFF_SCREEN
        // pair.
        if (keepsHotbar()) {
            var at = HotbarLayout.center(
                FocusController.get().station(), Minecraft.getInstance().player.getInventory(), slot
            );
            return at != null ? at : new int[]{OFF_SCREEN, OFF_SCREEN};
        }
        var drawer = drawer();
        if (drawer != null && drawer.compact()) {
            // A slot that has left compactSlots is not shown. Otherwise its list index picks the
            // cell: index 10 is column 1, row 1, with its center at panelLeft + 3 + 18 + 9 =
            // panelLeft + 30 and likewise on y.
            int index = compactSlots.indexOf(slot);
            if (index < 0) return new int[]{OFF_SCREEN, OFF_SCREEN};
            return new int[]{
                panelLeft + COMPACT_PAD + (index % COMPACT_COLUMNS) * PITCH + PITCH / 2,
                panelTop + COMPACT_PAD + (index / COMPACT_COLUMNS) * PITCH + PITCH / 2
            };
        }
        // Full panel: slots 0–8 form the hotbar row and slots 9–35 form main rows 0–2. Slot 20 is
        // column 2, row 1, so x = panelLeft + 8 + 36 + 8 and y = panelTop + 18 + 18 + 8. The first
        // 8 is the left inset and the last 8 is half a 16 px slot.
        int x = panelLeft + 8 + slot % 9 * PITCH + 8;
        int y = panelTop + (slot < 9 ? HOTBAR_Y : MAIN_Y + (slot / 9 - 1) * PITCH) + 8;
        return new int[]{x, y};
    }

    /** Whether Focus currently shows this inventory slot anywhere. */
    public static boolean isSlotShown(int slot) {
        // The hotbar layout decides visibility by itself and skips the drawer-reveal check below.
        if (keepsHotbar()) return slotCenter(slot)[0] != OFF_SCREEN;
        if (!showsInventory() || panelTop == NO_PANEL) return false;
        if (slotCenter(slot)[0] == OFF_SCREEN) return false;
        // A drawer counts only once it is fully out.
        return drawer() == null || drawerOut() >= 1F;
    }

    /** Gains float beside the hotbar or a visible panel, else at the bottom center. */
    private void renderGains(GuiGraphics graphics, FocusInput input) {
        // The default is the bottom center. The hotbar case moves gains 106 px right of center and
        // 10 px higher.
        float asideX = width / 2F;
        float asideY = height - 24F;
        if (keepsHotbar()) {
            asideX = width / 2F + 106F;
            asideY = height - 34F;
        } else if (panelTop != NO_PANEL && panelWidth > 0 && showsInventory()) {
            // With a visible panel, gains sit 14 px past its right edge, halfway down it.
            asideX = panelLeft + panelWidth + 14F;
            asideY = panelTop + panelHeight / 2F;
        }
        input.gains().render(graphics, font, asideX, asideY);
    }

    /** Whether a panel shows at all: the scene has a drawer, or the options ask for one. */
    private static boolean showsInventory() {
        // A scene with a drawer always shows inventory. Without one, the panel also needs item
        // slots in the station, the option turned on, and no custom inventory layout from the
        // scene.
        var station = FocusController.get().station();
        if (drawer() != null) return true;
        return station != null
            && station.type().schema().hasItems()
            && FocusController.get().options().inventoryPanel()
            && (station.scene() == null || station.scene().inventoryLayout() == null);
    }

    /** The item under the cursor in Focus, or empty. */
    public static ItemStack hoveredStack() {
        // Returns empty outside FocusScreen, so callers can use it without checking the current
        // screen.
        var player = Minecraft.getInstance().player;
        var station = FocusController.get().station();
        if (player == null || station == null || !(Minecraft.getInstance().screen instanceof FocusScreen)) {
            return ItemStack.EMPTY;
        }
        var input = FocusInput.get();
        int slot = input.hoveredInventorySlot();
        // An inventory slot under the cursor wins over a hovered scene node.
        if (slot >= 0) return player.getInventory().getItem(slot);
        var node = input.hovered();
        return node == null ? ItemStack.EMPTY : itemOf(station, node.definition());
    }

    /** Whether the drawer keeps the hotbar layout instead of a panel. */
    private static boolean keepsHotbar() {
        var drawer = drawer();
        // The player check guards the later getInventory() calls in the hotbar branches.
        return drawer != null && drawer.keepsHotbar() && Minecraft.getInstance().player != null;
    }

    private static InventoryDrawer drawer() {
        // Null when there is no station, no scene or no drawer defined, which sends callers to the
        // plain-panel or no-panel path.
        var station = FocusController.get().station();
        return station != null && station.scene() != null
            ? station.scene().definition().inventoryDrawer().orElse(null)
            : null;
    }

    /** Panel top plus the drawer's hidden skip: every draw and tab feeds here. */
    private static int panelY() {
        // Minimal drawers add MINIMAL_TOP here, and the compact and plain layouts add 0.
        return panelTop + panelSkip;
    }

    @Override
    protected void init() {
        // Lays out the panel before the first frame, so static queries that arrive before render
        // see current geometry.
        layout();
        heldKeys.clear();
        // Records which directional keys are already down when Focus opens. keyPressed then
        // ignores their repeats until keyReleased, so a key held while entering does not also move
        // to a neighbour.
        var options = Minecraft.getInstance().options;
        long window = Minecraft.getInstance().getWindow().getWindow();
        var keys = new ArrayList<Integer>(List.of(
            InputConstants.KEY_LEFT, InputConstants.KEY_RIGHT, InputConstants.KEY_UP, InputConstants.KEY_DOWN
        ));
        // Movement bindings count too, but only keyboard bindings; isKeyDown queries keyboard
        // state and cannot test a mouse-button binding.
        for (KeyMapping mapping : List.of(options.keyLeft, options.keyRight, options.keyUp, options.keyDown)) {
            var bound = InputConstants.getKey(mapping.saveString());
            if (bound.getType() == InputConstants.Type.KEYSYM
                    && bound.getValue() != InputConstants.UNKNOWN.getValue()) keys.add(bound.getValue());
        }
        for (int key : keys) {
            if (InputConstants.isKeyDown(window, key)) heldKeys.add(key);
        }
    }

    /**
     * Width, height and skip are reset on every call because an earlier compact layout may have
     * shrunk them.
     */
    private void layout() {
        var drawer = drawer();
        panelWidth = PANEL_WIDTH;
        panelHeight = PANEL_HEIGHT;
        // A minimal drawer hides the panel's title band.
        panelSkip = drawer != null && drawer.style() == InventoryDrawer.Style.MINIMAL ? MINIMAL_TOP : 0;
        if (drawer != null && drawer.compact()) {
            // Ceiling division: 10 slots give rows = (10 + 8) / 9 = 2, width = 9 * 18 + 6 = 168
            // and height = 2 * 18 + 6 = 42.
            int rows = (compactSlots.size() + COMPACT_COLUMNS - 1) / COMPACT_COLUMNS;
            // With no slots to show, the compact panel has zero size, and later checks on
            // panelWidth > 0 hide it.
            panelWidth = compactSlots.isEmpty() ? 0 : Math.min(compactSlots.size(), COMPACT_COLUMNS) * PITCH + BORDER * 2;
            panelHeight = compactSlots.isEmpty() ? 0 : rows * PITCH + BORDER * 2;
            // Compact drawers never hide a title band, even when their style is MINIMAL.
            panelSkip = 0;
        }
        if (drawer != null) {
            layoutDrawer(drawer, drawerOut());
        } else if (showsInventory()) {
            // The plain panel is centered at the bottom: on a 400×300 screen, left = 112 and top =
            // 300 − 4 − 100 = 196.
            panelLeft = (width - PANEL_WIDTH) / 2;
            panelTop = height - BOTTOM_MARGIN - PANEL_HEIGHT;
        } else {
            panelLeft = NO_PANEL;
            panelTop = NO_PANEL;
        }
    }

    /** How far the drawer is out: its reveal, capped by the Focus arrival. */
    private static float drawerOut() {
        // The reveal cannot get ahead of Focus's arrival, so the drawer slides in no faster than
        // Focus itself appears.
        return Math.min(FocusInput.get().drawer().shown(), FocusController.get().arrival());
    }

    /** Places the panel along its side by how far the drawer is out. */
    private void layoutDrawer(InventoryDrawer drawer, float out) {
        // Positions are worked out from the visible part; the hidden band is then pushed past the
        // screen edge or above the aligned position.
        int visibleHeight = panelHeight - panelSkip;
        int hidden = panelSkip;
        int margin = Math.round(drawer.margin());
        // align places the panel along the free space: 0.5 centers it, so a 176-wide panel on a
        // 400-wide screen gets x = 112.
        int acrossX = Math.round((width - panelWidth) * drawer.align());
        int acrossY = Math.round((height - visibleHeight) * drawer.align()) - hidden;
        switch (drawer.side()) {
            case LEFT -> {
                // At out = 0 the panel sits just past the left edge (−panelWidth); at out = 1 its
                // left edge is margin px inside the screen.
                panelLeft = Math.round(-panelWidth + (panelWidth + margin) * out);
                panelTop = acrossY;
            }
            case RIGHT -> {
                // At out = 1 the right edge sits margin px inside the screen: panelLeft = width −
                // panelWidth − margin.
                panelLeft = Math.round(width - (panelWidth + margin) * out);
                panelTop = acrossY;
            }
            case TOP -> {
                panelLeft = acrossX;
                // At out = 1 this is −panelSkip + margin, so the hidden band stays above the
                // screen and the visible part starts margin px down.
                panelTop = Math.round(-panelHeight + (visibleHeight + margin) * out);
            }
            case BOTTOM -> {
                panelLeft = acrossX;
                // At out = 1 the whole panel sits margin px above the bottom: height − panelHeight
                // − margin.
                panelTop = Math.round(height - hidden - (visibleHeight + margin) * out);
            }
        }
    }

    /** The drawer's grab tab against its anchored edge: x, y, width, height. */
    private static int[] tab(InventoryDrawer drawer) {
        // Tabs are centered on the visible part and placed outside the edge that faces the screen
        // interior, so they stay reachable while the panel is hidden.
        int top = panelY();
        int visibleHeight = panelTop + panelHeight - top;
        return switch (drawer.side()) {
            case LEFT -> new int[]{panelLeft + panelWidth, top + (visibleHeight - TAB_LENGTH) / 2, TAB_DEPTH, TAB_LENGTH};
            case RIGHT -> new int[]{panelLeft - TAB_DEPTH, top + (visibleHeight - TAB_LENGTH) / 2, TAB_DEPTH, TAB_LENGTH};
            case TOP -> new int[]{panelLeft + (panelWidth - TAB_LENGTH) / 2, panelTop + panelHeight, TAB_LENGTH, TAB_DEPTH};
            case BOTTOM -> new int[]{panelLeft + (panelWidth - TAB_LENGTH) / 2, top - TAB_DEPTH, TAB_LENGTH, TAB_DEPTH};
        };
    }

    private static boolean onTab(InventoryDrawer drawer, double mouseX, double mouseY) {
        // Always-open drawers have no tab, so this is also what hides the tab in renderTab.
        if (drawer.alwaysOpen()) return false;
        var tab = tab(drawer);
        return mouseX >= tab[0] && mouseX < tab[0] + tab[2]
            && mouseY >= tab[1] && mouseY < tab[1] + tab[3];
    }

    /** Whether the cursor calls the drawer out: its edge strip, its tab or the panel itself. */
    private boolean atDrawer(InventoryDrawer drawer, double mouseX, double mouseY) {
        // Any one of three zones calls the drawer out: a strip of hoverZone px along its edge
        // (none when the zone is 0), the tab, or the panel area.
        float zone = drawer.hoverZone();
        boolean strip = zone > 0 && switch (drawer.side()) {
            case LEFT -> mouseX < zone;
            case RIGHT -> mouseX >= width - zone;
            case TOP -> mouseY < zone;
            case BOTTOM -> mouseY >= height - zone;
        };
        return strip || onTab(drawer, mouseX, mouseY) || !isOverWorld(mouseX, mouseY);
    }

    /** Advances the drawer's motion, tells the station when it opens or closes, then lays it out. */
    private void updateDrawer(InventoryDrawer drawer, double mouseX, double mouseY) {
        long now = Util.getNanos();
        // Seconds since the last update, capped at 0.1 so a stall or the first frame cannot jump
        // the drawer.
        float dt = Math.min((now - lastFrame) / 1_000_000_000F, 0.1F);
        lastFrame = now;
        var input = FocusInput.get();
        boolean wasOpen = input.drawer().isOpen();
        input.drawer().update(drawer, dt, atDrawer(drawer, mouseX, mouseY), input.isHoldingObject());
        // The station gets an event only when the open state changes, not on every frame.
        if (input.drawer().isOpen() != wasOpen) {
            var station = FocusController.get().station();
            if (station != null) station.onEvent(new SceneEvent.InventoryDrawer(input.drawer().isOpen()));
        }
        // Lays out again with the new reveal; layout() earlier this frame used the previous value.
        layoutDrawer(drawer, drawerOut());
    }

    /**
     * Keeps compactSlots up to date for compact drawers: old entries drop out only at safe
     * moments, and new ones are added at the end.
     */
    private static void pickCompact(double mouseX, double mouseY) {
        var drawer = drawer();
        var station = FocusController.get().station();
        var player = Minecraft.getInstance().player;
        if (drawer == null || !drawer.compact() || station == null || player == null) return;
        if (compactFor != station) {
            compactFor = station;
            compactSlots.clear();
        }
        var inventory = player.getInventory();
        var filter = station.inventoryFilter();
        // Counts as carrying when FocusInput holds an item or the vanilla menu has a carried
        // stack.
        boolean carrying = FocusInput.get().carried() != null || !player.containerMenu.getCarried().isEmpty();
        // Empty or filtered-out slots leave the compact grid; survivors keep stable order.
        if (!carrying && isOverWorld(mouseX, mouseY)) compactSlots.removeIf(slot ->
            inventory.getItem(slot).isEmpty() || !filter.test(inventory.getItem(slot)));
        // Checks slots 0–35 (hotbar and main inventory) and appends newly filled matching slots,
        // keeping earlier ones where they are.
        for (int slot = 0; slot < 36; slot++) {
            var stack = inventory.getItem(slot);
            if (!stack.isEmpty() && filter.test(stack) && !compactSlots.contains(slot)) compactSlots.add(slot);
        }
        // A carried stack needs an empty slot to land in.
        if (carrying && compactSlots.stream().noneMatch(slot -> inventory.getItem(slot).isEmpty())) {
            // Adds only the first empty slot, and only when no shown slot is already empty.
            for (int slot = 0; slot < 36; slot++) {
                if (inventory.getItem(slot).isEmpty()) {
                    compactSlots.add(slot);
                    break;
                }
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Focus does not pause; the world keeps running behind it.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No backdrop: the live world stays visible.
    }

    @Override
    public void render(GuiGraphics graphics, int realMouseX, int realMouseY, float partialTick) {
        // Called first, before anything in the frame; removed() calls SmoothPass.release().
        SmoothPass.draw();
        // Truncates the forced position to whole pixels.
        int mouseX = forcedMouse != null ? (int)forcedMouse[0] : realMouseX;
        int mouseY = forcedMouse != null ? (int)forcedMouse[1] : realMouseY;
        // An overlay takes the cursor: nothing beneath it reacts.
        renderScreen(graphics, overlay != null ? OFF_SCREEN : mouseX, overlay != null ? OFF_SCREEN : mouseY);
        if (overlay != null) {
            graphics.pose().pushPose();
            // Z 400 sits above the carried item (232) and the drawer (100).
            graphics.pose().translate(0, 0, OVERLAY_Z);
            overlay.render(graphics, mouseX, mouseY, partialTick);
            graphics.pose().popPose();
        }
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY) {
        var drawer = drawer();
        // The hotbar path clears the panel fields so panel-based checks such as renderGains and
        // the panel draw skip it.
        if (keepsHotbar()) {
            HotbarLayout.update(FocusController.get().station(), Minecraft.getInstance().player.getInventory());
            panelLeft = NO_PANEL;
            panelTop = NO_PANEL;
        } else {
            // pickCompact must run before layout(), which sizes the compact panel from
            // compactSlots, and layout() must run before updateDrawer.
            pickCompact(mouseX, mouseY);
            layout();
            if (drawer != null) updateDrawer(drawer, mouseX, mouseY);
        }
        var input = FocusInput.get();
        // Reports the hover every frame, not only on mouse events, so hover follows a sliding
        // drawer even when the cursor stays still.
        int hoveredSlot = slotAt(mouseX, mouseY);
        input.mouseMoved(mouseX, mouseY, hoveredSlot);
        var player = Minecraft.getInstance().player;
        // The layout and input update above run even without a player; everything drawn below
        // needs one.
        if (player == null) return;
        // Glance hints draw beneath the inventory.
        renderGlanceHints(graphics, input, mouseX, mouseY);
        if (drawer != null) {
            renderDrawer(graphics, drawer, player.getInventory(), hoveredSlot, mouseX, mouseY);
        } else if (panelTop != NO_PANEL) {
            renderPanel(graphics, player.getInventory(), hoveredSlot);
        }
        renderGains(graphics, input);
        renderMeter(graphics, input, mouseX, mouseY);
        renderCaption(graphics);
        var carried = input.carried();
        if (carried != null) {
            if (carried.preview() != null) {
                // With a preview only the decorations follow the cursor.
                graphics.pose().pushPose();
                // Z 232 puts the carried stack above slot items drawn at Z 100.
                graphics.pose().translate(0, 0, 232);
                graphics.renderItemDecorations(font, carried.stack(), mouseX - 8, mouseY - 8);
                graphics.pose().popPose();
            } else if (!carried.inWorld()) {
                // The carried item follows the cursor, drawn above the slots.
                graphics.pose().pushPose();
                graphics.pose().translate(0, 0, 232);
                graphics.renderItem(carried.stack(), mouseX - 8, mouseY - 8);
                // A negative spreadLeft means no spread; the null count then lets the stack show
                // its own count.
                int left = input.spreadLeft();
                // A spent spread shows a yellow 0; during a spread, the count left;
                // otherwise the stack's own count.
                String count = left >= 0
                    ? (left == 0 ? ChatFormatting.YELLOW + "0" : String.valueOf(left))
                    : null;
                graphics.renderItemDecorations(font, carried.stack(), mouseX - 8, mouseY - 8, count);
                graphics.pose().popPose();
            }
            // While something is carried, no tooltip is drawn.
            return;
        }
        // No tooltip while input is busy.
        if (input.isBusy()) return;
        if (drawer != null && onTab(drawer, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.translatable("container.inventory"), mouseX, mouseY);
            return;
        }
        // This frame's hit test wins. Otherwise FocusInput's own hovered slot is used, which
        // covers slots it finds by other means.
        int inventorySlot = hoveredSlot >= 0 ? hoveredSlot : input.hoveredInventorySlot();
        if (inventorySlot >= 0) {
            var stack = player.getInventory().getItem(inventorySlot);
            if (!stack.isEmpty()) graphics.renderTooltip(font, stack, mouseX, mouseY);
            return;
        }
        var node = input.hovered();
        var station = FocusController.get().station();
        if (node == null || station == null) return;
        ItemStack shown = itemOf(station, node.definition());
        Component text = node.tooltip();
        // An item tooltip wins over the node's text.
        if (!shown.isEmpty()) {
            graphics.renderTooltip(font, shown, mouseX, mouseY);
        } else if (text != null && !text.getString().isEmpty()) {
            // Long text wraps to a box instead of one screen-wide line.
            graphics.renderTooltip(font, font.split(text, TOOLTIP_WIDTH), mouseX, mouseY);
        }
    }

    /** The station caption, at the scene's top or bottom edge. */
    private void renderCaption(GuiGraphics graphics) {
        var station = FocusController.get().station();
        var text = station == null ? null : station.caption();
        // A caption shows only when there is text and a scene to take the caption options from.
        if (text == null || station.scene() == null) return;
        var look = station.scene().definition().captions();
        int alpha = Math.round(station.captionAlpha() * 255);
        // Below alpha 8 the caption is skipped instead of drawn almost invisibly.
        if (alpha < 8) return;
        int textWidth = font.width(text);
        int x = (width - textWidth) / 2;
        int y = look.edge() == CaptionOptions.Edge.TOP
            ? CAPTION_MARGIN : height - CAPTION_MARGIN - font.lineHeight;
        // Scales the background's own alpha by the fade. 0x80 at a captionAlpha of 0.5 (alpha 128)
        // gives 0x80 * 128 / 255 = 64. The unsigned shift keeps the top byte positive.
        int background = ((look.background() >>> 24) * alpha / 255);
        if (background > 0) {
            graphics.fill(x - 6, y - 4, x + textWidth + 6, y + font.lineHeight + 3,
                background << 24 | (look.background() & 0xFFFFFF));
        }
        // The text colour's alpha is scaled the same way; RGB is kept and a shadow is drawn.
        graphics.drawString(font, text, x, y, ((look.color() >>> 24) * alpha / 255) << 24
            | (look.color() & 0xFFFFFF), true);
    }

    /** Edge hints for the scene's camera glances and for neighbouring stations. */
    private void renderGlanceHints(GuiGraphics graphics, FocusInput input, int mouseX, int mouseY) {
        // No hints while a station is not interactive or an object is held.
        var station = FocusController.get().station();
        if (station == null || station.scene() == null || !FocusController.get().isInteractive()
                || input.isHoldingObject()) return;
        // The cursor as screen fractions (0–1 on screen), the form Glance.distance takes.
        float u = (float)mouseX / width;
        float v = (float)mouseY / height;
        var look = input.look();
        CameraGlance current = look.current();
        float away = look.amount();
        for (var glance : station.scene().definition().camera().glances()) {
            if (!glance.hint() || glance.edge().isEmpty()) continue;
            // With no active glance, every glance that has a hint shows, fading out as the look
            // turns away.
            if (current == null) {
                renderHint(graphics, glance.hintColor(), glance.edge().get(), glance.zone(), 1F - away, HINT_FAR, u,
                    v);
            } else if (current == glance && glance.backZone() > 0) {
                // While glancing, the hint points back the way out.
                renderHint(graphics, glance.hintColor(), Glance.opposite(glance.edge().get()), glance.backZone(), away,
                    HINT_FAR, u, v);
            }
        }
        // Neighbour hints need permission to go over. Their faint value is 0, so they appear only
        // as the cursor nears.
        if (!input.mayGoOver()) return;
        for (var neighbor : input.neighbors().found().values()) {
            if (neighbor.rules().hint()) renderHint(graphics, neighbor.rules().hintColor(), neighbor.edge(),
                neighbor.rules().zone(), 1F - away, 0F, u, v);
        }
    }

    /** One edge hint: a small chevron at the middle of its edge, brighter as the cursor nears. */
    private void renderHint(GuiGraphics graphics, int hintColor, InventoryDrawer.Side edge, float zone, float shown,
            float faint, float u, float v) {
        // near is 1 inside the zone and falls to 0 at 0.3 beyond it. With shown 1, faint 0.35 and
        // the cursor far away, strength is 0.35 of the colour's alpha.
        float near = 1F - Math.min(1F, Math.max(0F, (Glance.distance(edge, u, v) - zone) / 0.3F));
        float strength = shown * (faint + (1F - faint) * near);
        int alpha = Math.round((hintColor >>> 24) * strength);
        // Near-invisible hints are not drawn.
        if (alpha < 4) return;
        int color = alpha << 24 | (hintColor & 0xFFFFFF);
        boolean horizontal = edge == InventoryDrawer.Side.TOP || edge == InventoryDrawer.Side.BOTTOM;
        int length = horizontal ? width : height;
        int across = horizontal ? height : width;
        boolean far = edge == InventoryDrawer.Side.BOTTOM || edge == InventoryDrawer.Side.RIGHT;
        // Draws 15 two-pixel-thick steps. Depth is 5 at the middle and 8 at the ends, so the
        // chevron points at its edge.
        for (int i = -HINT_HALF; i <= HINT_HALF; i++) {
            int depth = HINT_INSET + Math.abs(i) / 2;
            // On the bottom and right edges, depth is measured back from the far side.
            int from = far ? across - depth - 2 : depth;
            int along = length / 2 + i;
            if (horizontal) graphics.fill(along, from, along + 1, from + 2, color);
            else graphics.fill(from, along, from + 2, along + 1, color);
        }
    }

    /** The drawer's panel and its tab, or the hotbar layout. */
    private void renderDrawer(GuiGraphics graphics, InventoryDrawer drawer, Inventory inventory,
                              int hoveredSlot, int mouseX, int mouseY) {
        graphics.pose().pushPose();
        // Lifts the drawer above the world-layer hints drawn before it.
        graphics.pose().translate(0, 0, 100);
        if (keepsHotbar()) {
            HotbarLayout.render(
                graphics, font, FocusController.get().station(), inventory, hoveredSlot
            );
            graphics.pose().popPose();
            return;
        }
        // The body is drawn only when at least partly out. The tab below is always drawn, so a
        // closed drawer can still be found.
        if (drawerOut() > 0) {
            if (drawer.style() == InventoryDrawer.Style.MINIMAL || drawer.compact()) {
                renderMinimal(graphics, drawer, inventory, hoveredSlot);
            } else {
                renderPanel(graphics, inventory, hoveredSlot);
            }
        }
        renderTab(graphics, drawer, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /** The grab tab, lit when hovered or pinned. */
    private void renderTab(GuiGraphics graphics, InventoryDrawer drawer, int mouseX, int mouseY) {
        // Pinned drawers keep the tab lit even when the cursor is elsewhere.
        if (drawer.alwaysOpen()) return;
        var tab = tab(drawer);
        boolean lit = onTab(drawer, mouseX, mouseY) || FocusInput.get().drawer().isPinned();
        // Minimal drawers paint the tab flat in their own colour; others get a vanilla-style bevel.
        boolean minimal = drawer.style() == InventoryDrawer.Style.MINIMAL;
        int background = minimal ? drawer.background() : 0xFFC6C6C6;
        graphics.fill(tab[0], tab[1], tab[0] + tab[2], tab[1] + tab[3], background);
        if (minimal) {
            if (lit) {
                graphics.fill(tab[0], tab[1], tab[0] + tab[2], tab[1] + tab[3], 0x30FFFFFF);
            }
        } else {
            // White top and left lines and dark bottom and right lines give the raised look.
            graphics.fill(tab[0], tab[1], tab[0] + tab[2], tab[1] + 1, 0xFFFFFFFF);
            graphics.fill(tab[0], tab[1], tab[0] + 1, tab[1] + tab[3], 0xFFFFFFFF);
            graphics.fill(tab[0], tab[1] + tab[3] - 1, tab[0] + tab[2], tab[1] + tab[3], 0xFF555555);
            graphics.fill(tab[0] + tab[2] - 1, tab[1], tab[0] + tab[2], tab[1] + tab[3], 0xFF555555);
            if (lit) {
                graphics.fill(tab[0] + 1, tab[1] + 1, tab[0] + tab[2] - 1, tab[1] + tab[3] - 1, 0x40FFFFFF);
            }
        }
        // Centers a 16×16 icon in the tab: for a 22×26 tab the offsets are 3 and 5.
        int x = tab[0] + (tab[2] - 16) / 2;
        int y = tab[1] + (tab[3] - 16) / 2;
        if (drawer.iconTexture().isPresent()) {
            graphics.blit(drawer.iconTexture().get(), x, y, 0, 0F, 0F, 16, 16, 16, 16);
        } else {
            graphics.renderItem(new ItemStack(drawer.icon()), x, y);
        }
    }

    /** Minimal and compact drawers: a flat background with a square under each shown slot. */
    private void renderMinimal(GuiGraphics graphics, InventoryDrawer drawer, Inventory inventory, int hoveredSlot) {
        // Fills from panelY(), so the band hidden by a minimal drawer is not painted.
        graphics.fill(panelLeft, panelY(), panelLeft + panelWidth, panelTop + panelHeight,
            drawer.background());
        // A square goes under every slot with a real center; slotCenter decides which slots are
        // shown.
        for (int slot = 0; slot < 36; slot++) {
            int[] center = slotCenter(slot);
            if (center[0] != OFF_SCREEN) {
                graphics.fill(center[0] - 8, center[1] - 8, center[0] + 8, center[1] + 8,
                    drawer.slotColor());
            }
        }
        renderSlots(graphics, inventory, hoveredSlot);
    }

    /** The pour hold meter beside the cursor. */
    private void renderMeter(GuiGraphics graphics, FocusInput input, int mouseX, int mouseY) {
        var meter = input.pourMeter();
        // No meter unless FocusInput has one.
        if (meter == null) return;
        int x = mouseX + 12;
        int y = mouseY - METER_HEIGHT / 2;
        // Fills from the bottom up: a fill of 0.5 lights 13 of the 26 px.
        int fill = Math.round(meter.fill() * METER_HEIGHT);
        graphics.fill(x - 1, y - 1, x + METER_WIDTH + 1, y + METER_HEIGHT + 1, 0xA0000000);
        // The alpha is forced to full, so only the meter's RGB matters.
        graphics.fill(x, y + METER_HEIGHT - fill, x + METER_WIDTH, y + METER_HEIGHT,
            0xFF000000 | meter.color());
    }

    /** The vanilla inventory plate with its label and slots. */
    private void renderPanel(GuiGraphics graphics, Inventory inventory, int hoveredSlot) {
        // Two blits: the 3 px top border from v=0, then the inventory block from v=125. The label
        // is drawn at panelTop + 6.
        graphics.blit(PANEL, panelLeft, panelTop, 0, 0, PANEL_WIDTH, BORDER);
        graphics.blit(PANEL, panelLeft, panelTop + BORDER, 0, INVENTORY_V, PANEL_WIDTH, INVENTORY_HEIGHT);
        graphics.drawString(font, Component.translatable("container.inventory"),
            panelLeft + 8, panelTop + BORDER + 3, LABEL_COLOR, false);
        renderSlots(graphics, inventory, hoveredSlot);
    }

    /** Every shown slot: item, then highlight. */
    private void renderSlots(GuiGraphics graphics, Inventory inventory, int hoveredSlot) {
        // Walks all 36 slots and skips those slotCenter marks OFF_SCREEN, so one routine serves
        // the full and compact layouts.
        for (int slot = 0; slot < 36; slot++) {
            int[] center = slotCenter(slot);
            if (center[0] == OFF_SCREEN) continue;
            int x = center[0] - 8;
            int y = center[1] - 8;
            var stack = inventory.getItem(slot);
            // Spread previews are looked up per slot through an inventory target.
            var spread = FocusInput.get().spreadPreview(new StationAction.Target.Inventory(slot));
            if (!spread.isEmpty()) stack = spread; // a spread preview replaces the stack
            if (!stack.isEmpty()) {
                // Gains scale the item in its slot.
                float scale = FocusInput.get().gains().slotScale(slot);
                graphics.pose().pushPose();
                graphics.pose().translate(center[0], center[1], 0);
                // Scales about the slot center, so a gain grows the item in place.
                graphics.pose().scale(scale, scale, 1);
                graphics.renderItem(stack, -8, -8);
                graphics.renderItemDecorations(font, stack, -8, -8);
                graphics.pose().popPose();
            }
            // The highlight goes on after the item so it tints it.
            if (slot == hoveredSlot
                    || FocusInput.get().isSpreadTarget(new StationAction.Target.Inventory(slot))) {
                graphics.fillGradient(RenderType.guiOverlay(), x, y, x + 16, y + 16,
                    SLOT_HIGHLIGHT, SLOT_HIGHLIGHT, 0);
            }
        }
    }

    /** The item a node stands for: its station slot's or its output's. */
    private static ItemStack itemOf(ClientStation station, NodeDefinition node) {
        // A slot binding wins over an output binding; a node with neither stands for no item.
        if (node.slot().isPresent()) return station.state().getItem(node.slot().get().slot());
        if (node.output().isPresent()) return station.state().getOutput(node.output().get().output());
        return ItemStack.EMPTY;
    }

    /** The inventory slot under a cursor (-1 over the world, -2 on the tab or panel but no slot). */
    private static int slotAt(double mouseX, double mouseY) {
        // The hotbar layout does its own hit test and its own return codes.
        if (keepsHotbar()) {
            return HotbarLayout.slotAt(
                FocusController.get().station(),
                Minecraft.getInstance().player.getInventory(),
                mouseX,
                mouseY
            );
        }
        var drawer = drawer();
        // The tab is tested before the panel, so a cursor on it gets −2 even where the tab
        // overlaps the panel area.
        if (drawer != null && onTab(drawer, mouseX, mouseY)) return -2;
        if (isOverWorld(mouseX, mouseY)) return -1;
        for (int slot = 0; slot < 36; slot++) {
            int[] center = slotCenter(slot);
            // Each ±9 box is one pitch wide. OFF_SCREEN centers never match a real cursor.
            if (mouseX >= center[0] - 9 && mouseX < center[0] + 9
                    && mouseY >= center[1] - 9 && mouseY < center[1] + 9) return slot;
        }
        // Inside the panel but between or around slots.
        return -2;
    }

    static boolean shift() {
        // Shift, or its override.
        return forceShift || hasShiftDown();
    }

    /** Control, or its override. */
    static boolean control() {
        return forceControl || hasControlDown();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (overlay != null) {
            // When the overlay does not take the click, it is dismissed. The click is used up
            // either way and does not reach the scene.
            if (!overlay.mouseClicked(mouseX, mouseY, button)) showOverlay(null);
            return true; // the screen stays; the overlay owns the gesture
        }
        var drawer = drawer();
        // The tab pins or unpins the drawer only while input is idle.
        if (drawer != null && onTab(drawer, mouseX, mouseY) && !FocusInput.get().isBusy()) {
            FocusInput.get().drawer().togglePin();
            return true;
        }
        if (button != 0 && button != 1) {
            // Other buttons go to the menu pick at the slot under the cursor.
            FocusInput.get().mouseMoved(mouseX, mouseY, slotAt(mouseX, mouseY));
            FocusInput.get().menuPick(button);
        } else {
            // Left and right presses carry the shift state and the hit-tested slot into
            // FocusInput.
            FocusInput.get().press(mouseX, mouseY, button, shift(), slotAt(mouseX, mouseY));
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag and release pass this event's hit-tested slot, never the one from the last frame.
        FocusInput.get().drag(mouseX, mouseY, slotAt(mouseX, mouseY));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        FocusInput.get().release(mouseX, mouseY, button, slotAt(mouseX, mouseY));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double amount) {
        if (overlay != null) {
            // The overlay gets only the vertical amount.
            overlay.mouseScrolled(mouseX, mouseY, amount);
            return true;
        }
        FocusInput.get().scroll(mouseX, mouseY, amount);
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Keeps FocusInput's hover current between frames.
        FocusInput.get().mouseMoved(mouseX, mouseY, slotAt(mouseX, mouseY));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean inventoryKey =
            Minecraft.getInstance().options.keyInventory.matches(keyCode, scanCode);
        // Only Escape and the inventory key are taken from the overlay here. The station's own key
        // handling below is skipped while an overlay is open.
        if (overlay != null && (keyCode == InputConstants.KEY_ESCAPE || inventoryKey)) {
            // Escape or the inventory key closes the overlay, not Focus.
            showOverlay(null);
            return true;
        }
        var keyed = FocusController.get().station();
        if (overlay == null && keyed != null && keyed.key(keyCode, scanCode, modifiers)) return true;
        // The inventory key leaves Focus through onClose, after the station has had its chance at
        // it.
        if (Minecraft.getInstance().options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        if (FocusInput.get().menuKey(keyCode, scanCode, control())) return true;
        // Tab toggles the inventory view.
        if (keyCode == InputConstants.KEY_TAB && FocusInput.get().toggleInventory()) return true;
        var direction = edgeOf(keyCode, scanCode);
        // Set.add returns false for a key already held, so held or repeating directional keys are
        // swallowed after their first press, as are keys seeded in init.
        if (direction != null && !heldKeys.add(keyCode)) return true;
        if (direction != null && FocusInput.get().goOverByKey(direction)) return true;
        // Escape unpins a pinned drawer before anything else.
        if (keyCode == InputConstants.KEY_ESCAPE && drawer() != null
                && FocusInput.get().drawer().isPinned()) {
            FocusInput.get().drawer().setPinned(false);
            return true;
        }
        // Keys not handled above go to the vanilla handler, which sends Escape to onClose.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        var keyed = FocusController.get().station();
        // The station sees typed characters only while no overlay is open.
        if (overlay == null && keyed != null && keyed.typed(character, modifiers)) return true;
        return super.charTyped(character, modifiers);
    }

    /** A movement key's edge, or null for anything else. */
    private static InventoryDrawer.Side edgeOf(int keyCode, int scanCode) {
        var options = Minecraft.getInstance().options;
        // Arrow keys always count, and so do the player's movement bindings.
        if (keyCode == InputConstants.KEY_LEFT || options.keyLeft.matches(keyCode, scanCode)) return InventoryDrawer.Side.LEFT;
        if (keyCode == InputConstants.KEY_RIGHT || options.keyRight.matches(keyCode, scanCode)) return InventoryDrawer.Side.RIGHT;
        if (keyCode == InputConstants.KEY_UP || options.keyUp.matches(keyCode, scanCode)) return InventoryDrawer.Side.TOP;
        if (keyCode == InputConstants.KEY_DOWN || options.keyDown.matches(keyCode, scanCode)) return InventoryDrawer.Side.BOTTOM;
        return null;
    }

    /**
     * super is not called, so the screen does not close itself; the controller handles exit.
     */
    @Override
    public void onClose() {
        // Exit goes through the controller.
        FocusController.get().requestExit();
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Frees the key for the next press in keyPressed.
        heldKeys.remove(keyCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Clears the overlay and the static geometry, so static queries report no panel once the
        // screen is gone.
        SmoothPass.release();
        showOverlay(null); // an open overlay closes with the screen
        panelLeft = NO_PANEL;
        panelTop = NO_PANEL;
    }
}
