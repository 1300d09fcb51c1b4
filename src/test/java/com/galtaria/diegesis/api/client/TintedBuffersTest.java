package com.galtaria.diegesis.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;

import org.junit.jupiter.api.Test;

/** DiegesisClient.tinted: the tint multiplies every colour, and a see-through tint leaves the opaque layers. */
class TintedBuffersTest {

    @Test
    void aSeeThroughTintMovesCutoutGeometryToTheTranslucentSheetAndMultipliesItsColour() {
        List<RenderType> asked = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // Each request returns a fresh buffer whose addVertex only records the colour.
        MultiBufferSource sink = type -> {
            asked.add(type);
            return new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY) {
                @Override public void addVertex(float x, float y, float z, int color, float u, float v, int overlay,
                                                int light, float nx, float ny, float nz) { colors.add(color); }
            };
        };

        // The tint 0x80FF4000 times the vertex colour 0xFF808080, channel by channel in ARGB,
        // gives 0x80802000. Alpha 0x80 with 0xFF, red 0xFF with 0x80 and green 0x40 with 0x80,
        // each product scaled by 255, come to 0x80, 0x80 and 0x20, and blue stays 0.
        DiegesisClient.tinted(sink, 0x80FF4000).getBuffer(Sheets.cutoutBlockSheet())
                .addVertex(0, 0, 0, 0xFF808080, 0, 0, 0, 0, 0, 1, 0);

        // The cutout layer is only kept in use; the vertex goes to the translucent sheet.
        assertEquals(List.of(Sheets.cutoutBlockSheet(), Sheets.translucentItemSheet()), asked);
        // getLast reads the colour of the single vertex written.
        assertEquals(0x80802000, colors.getLast());
    }
}
