/*
 * Shows active pings on the minimap HUD. tick registers a Renderer on the minimap's over-map
 * handler whenever that handler instance changes. Each renderer owns one PingMapContext shared by
 * its three parts. preRender stores the map's dimension only when the player's level matches it
 * and the minimap shows the auto-detected world. Provider.begin then loads that dimension's pings
 * into the context iterator, Reader supplies world positions and fixed ±6 boxes, and renderElement
 * draws each ping as a PingMapMarker diamond.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.calmevia.vanilla_client_enhancements.features.ping.ActivePing;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;

import net.minecraft.client.Minecraft;

import xaero.common.HudMod;
import xaero.common.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.element.render.MinimapElementGraphics;
import xaero.hud.minimap.element.render.MinimapElementReader;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.MinimapElementRenderProvider;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.hud.minimap.element.render.over.MinimapElementOverMapRendererHandler;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.world.state.MinimapWorldState;
import xaero.hud.path.XaeroPath;
import xaero.lib.client.graphics.XaeroBufferProvider;

public final class MinimapPingIntegration implements PingMapIntegration {
    /**
     * Remembers the handler last given a Renderer, so a fresh Renderer is added only when a
     * different handler instance appears.
     */
    private final MapRendererRegistration<MinimapElementOverMapRendererHandler> registration =
            new MapRendererRegistration<>();

    @Override
    public void tick() {
        // Until the mod and its minimap exist, nothing is registered, and each later tick tries
        // again.
        var mod = HudMod.INSTANCE;
        if (mod == null || mod.getMinimap() == null) return;
        registration.update(mod.getMinimap()
                        .getOverMapRendererHandler(),
                handler -> handler.add(new Renderer()));
    }

    public static final class Renderer
            extends MinimapElementRenderer<ActivePing, PingMapContext> {
        public Renderer() {
            super(new Reader(), new Provider(), new PingMapContext());
        }

        /**
         * Draws only over the minimap, and only where the minimap's own waypoint renderer would
         * also render at that location.
         */
        public boolean shouldRender(MinimapElementRenderLocation location) {
            return location == MinimapElementRenderLocation.OVER_MINIMAP
                    && HudMod.INSTANCE.getMinimap()
                    .getWaypointMapRenderer()
                    .shouldRender(location);
        }

        public void preRender(
                MinimapElementRenderInfo info,
                XaeroBufferProvider buffers,
                MultiTextureRenderTypeRendererProvider textures
        ) {
            // Clearing first means every early return leaves the dimension null, so Provider.begin
            // yields no pings and Reader hides every element.
            context.dimension = null;
            var client = Minecraft.getInstance();
            MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
            if (client.level == null
                    || session == null
                    || info.mapDimension == null
                    || !client.level.dimension().equals(info.mapDimension)) return;
            MinimapWorldState world = session.getWorldState();
            XaeroPath detected = world.getAutoWorldPath();
            // Only show pings while the minimap displays the automatically detected world
            if (detected == null || !detected.equals(world.getCurrentWorldPath(detected))) return;
            // Stored as the identifier string so it compares directly with ActivePing.dimension().
            context.dimension = info.mapDimension.identifier().toString();
        }

        /**
         * Nothing to undo here; the iterator is reset in Provider.end.
         */
        public void postRender(
                MinimapElementRenderInfo info,
                XaeroBufferProvider buffers,
                MultiTextureRenderTypeRendererProvider textures
        ) {
        }

        @Override
        public boolean renderElement(
                ActivePing element,
                boolean highlighted,
                boolean outOfBounds,
                double depth,
                float scale,
                double partialX,
                double partialY,
                MinimapElementRenderInfo info,
                MinimapElementGraphics graphics,
                XaeroBufferProvider buffers
        ) {
            // Repeats the Reader's hidden test at draw time, since a ping can expire between
            // iteration and drawing; returning false reports nothing drawn.
            if (outOfBounds
                    || !element.dimension().equals(context.dimension)
                    || !PingFeature.isActive(element)) return false;
            PoseStack pose = graphics.pose();
            pose.pushPose();
            // try/finally keeps push and pop paired even if drawing throws, so later elements
            // start from an unchanged pose.
            try {
                // Moves to the element's projected spot and scales x and y by the element scale; z
                // keeps scale 1, leaving depth untouched.
                pose.translate(partialX, partialY, depth);
                pose.scale(scale, scale, 1);
                PingMapMarker.draw(
                        graphics::fill,
                        element.argb(System.currentTimeMillis())
                );
            } finally {
                pose.popPose();
            }
            return true;
        }
    }

    /**
     * Feeds the renderer from the context: begin loads the pings, hasNext and getNext walk the
     * shared iterator, and end resets it to empty.
     */
    private static final class Provider
            extends MinimapElementRenderProvider<ActivePing, PingMapContext> {
        @Override
        public void begin(
                MinimapElementRenderLocation location,
                PingMapContext context
        ) {
            context.begin();
        }

        @Override
        public boolean hasNext(
                MinimapElementRenderLocation location,
                PingMapContext context
        ) {
            return context.iterator.hasNext();
        }

        @Override
        public ActivePing getNext(
                MinimapElementRenderLocation location,
                PingMapContext context
        ) {
            // Calling this past the end throws NoSuchElementException, so it relies on hasNext
            // being checked first.
            return context.iterator.next();
        }

        @Override
        public void end(
                MinimapElementRenderLocation location,
                PingMapContext context
        ) {
            context.end();
        }
    }

    private static final class Reader
            extends MinimapElementReader<ActivePing, PingMapContext> {
        @Override
        public boolean isHidden(ActivePing element, PingMapContext context) {
            // Elements outside the stored dimension, or no longer active, are hidden; a null
            // dimension hides every element.
            return !element.dimension().equals(context.dimension)
                    || !PingFeature.isActive(element);
        }

        @Override
        public double getRenderX(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            // Raw world coordinates are used; partialTick is ignored, so there is no
            // interpolation.
            return element.position().x;
        }

        @Override
        public double getRenderY(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return element.position().y;
        }

        @Override
        public double getRenderZ(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return element.position().z;
        }

        /**
         * Interaction and render boxes are ±6 pixels. The unscaled marker spans x −5 to 6 and y −4
         * to 5, so it fits inside.
         */
        @Override
        public int getInteractionBoxLeft(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return -6;
        }

        @Override
        public int getInteractionBoxRight(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return 6;
        }

        @Override
        public int getInteractionBoxTop(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return -6;
        }

        @Override
        public int getInteractionBoxBottom(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return 6;
        }

        @Override
        public int getRenderBoxLeft(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return -6;
        }

        @Override
        public int getRenderBoxRight(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return 6;
        }

        @Override
        public int getRenderBoxTop(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return -6;
        }

        @Override
        public int getRenderBoxBottom(
                ActivePing element,
                PingMapContext context,
                float partialTick
        ) {
            return 6;
        }

        @Override
        public int getLeftSideLength(ActivePing element, Minecraft client) {
            return 6;
        }

        @Override
        public String getMenuName(ActivePing element) {
            // The sender's name serves as both the menu label and the filter key.
            return element.senderName();
        }

        @Override
        public String getFilterName(ActivePing element) {
            return element.senderName();
        }

        @Override
        public int getMenuTextFillLeftPadding(ActivePing element) {
            return 0;
        }

        @Override
        public int getRightClickTitleBackgroundColor(ActivePing element) {
            // Forces full alpha on the ping colour; e.g. colorRgb 0x3366CC gives 0xFF3366CC.
            return 0xFF00_0000 | element.colorRgb();
        }

        public boolean shouldScaleBoxWithOptionalScale() {
            return true;
        }
    }
}
