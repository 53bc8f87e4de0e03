/*
 * Draws player pings as markers on the Xaero world map screen. The tick method passes the world
 * map's current element render handler to MapRendererRegistration.update, along with a callback
 * that adds a Renderer. Every Renderer built here shares one WorldMapPingInput with the
 * integration, so the key registered in initialize and the map state captured in preRender meet in
 * the same object. Each frame, preRender clears the shared context dimension and sets it again
 * only when the open map is the live map of the player's current level and waypoint rendering is
 * enabled. Provider then walks the pings through PingMapContext, Reader hides pings from other
 * dimensions and inactive pings, and renderElement draws the rest with a scaled pose.
 */
package com.calmevia.vanilla_client_enhancements.features.ping.map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.calmevia.vanilla_client_enhancements.features.ping.ActivePing;
import com.calmevia.vanilla_client_enhancements.features.ping.PingFeature;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import xaero.lib.client.config.ClientConfigManager;
import xaero.lib.client.graphics.XaeroBufferProvider;
import xaero.lib.common.config.option.ConfigOption;
import xaero.lib.common.config.profile.ConfigProfile;
import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.WorldMapSession;
import xaero.map.common.config.option.WorldMapProfiledConfigOptions;
import xaero.map.element.MapElementGraphics;
import xaero.map.element.MapElementRenderHandler;
import xaero.map.element.render.ElementReader;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;
import xaero.map.element.render.ElementRenderProvider;
import xaero.map.element.render.ElementRenderer;
import xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider;
import xaero.map.world.MapConnectionNode;
import xaero.map.world.MapDimension;
import xaero.map.world.MapWorld;

public final class WorldMapPingIntegration implements PingMapIntegration {
    /**
     * The marker is drawn at the map's scale times this factor, and Reader reports the same factor
     * as its box scale, so the drawn marker and its box grow together; at a map scale of 1.0 the
     * marker is 2.5 times its base size.
     */
    private static final float MARKER_SCALE = 2.5F;

    /**
     * Holds the registration state that tick passes to update each time, typed to the world map's
     * element render handler.
     */
    private final MapRendererRegistration<MapElementRenderHandler> registration =
        new MapRendererRegistration<>();
    /**
     * Chooses how waypointOptionEnabled resolves the config options, and is handed on to every
     * Renderer created in tick.
     */
    private final boolean minimapInstalled;
    /**
     * Shared with every Renderer created in tick, so the ping key registered in initialize works
     * with the map state those renderers capture.
     */
    private final WorldMapPingInput input = new WorldMapPingInput();

    public WorldMapPingIntegration(boolean minimapInstalled) {
        this.minimapInstalled = minimapInstalled;
    }

    @Override
    public void initialize(KeyMapping pingKey) {
        input.register(pingKey);
    }

    @Override
    public void tick() {
        // The handler field is read again on every call rather than stored, and the callback
        // builds a Renderer from this integration's flag and shared input.
        registration.update(
            WorldMap.mapElementRenderHandler,
            handler -> handler.add(new Renderer(minimapInstalled, input)));
    }

    public static final class Renderer extends ElementRenderer<ActivePing, PingMapContext, Renderer> {
        private final boolean minimapInstalled;
        private final WorldMapPingInput input;

        /**
         * Gets its own fresh WorldMapPingInput, so a Renderer built this way shares no input with
         * any integration's key registration.
         */
        public Renderer(boolean minimapInstalled) {
            this(minimapInstalled, new WorldMapPingInput());
        }

        private Renderer(boolean minimapInstalled, WorldMapPingInput input) {
            // The PingMapContext created here is the context field that preRender fills and that
            // renderElement, Provider and Reader read.
            super(new PingMapContext(), new Provider(), new Reader());
            this.minimapInstalled = minimapInstalled;
            this.input = input;
        }

        public boolean shouldRender(ElementRenderLocation location, boolean shadow) {
            // Markers appear only on the full world map and never in the shadow pass, which is why
            // renderElementShadow is empty.
            return !shadow && location == ElementRenderLocation.WORLD_MAP;
        }

        public boolean shouldBeDimScaled() {
            return false;
        }

        public boolean shouldRenderHovered(boolean shadow) {
            return false;
        }

        public void preRender(
            ElementRenderInfo info,
            XaeroBufferProvider buffers,
            MultiTextureRenderTypeRendererProvider textures,
            boolean shadow
        ) {
            // Clearing first means any early return below leaves the dimension null; no ping
            // dimension equals null, so Reader hides every ping and renderElement draws nothing
            // that frame.
            context.dimension = null;
            Minecraft client = Minecraft.getInstance();
            WorldMapSession session = WorldMapSession.getCurrentSession();
            // The map has to show the same dimension the client's level is in, so a map browsed on
            // another dimension gets no markers.
            if (client.level == null
                || session == null
                || info.mapDimension == null
                || !client.level.dimension().equals(info.mapDimension)) return;
            MapProcessor processor = session.getMapProcessor();
            // The processor must belong to this same level object and report its map world usable
            // before its data is trusted.
            if (processor == null
                || processor.getWorld() != client.level
                || !processor.isMapWorldUsable()) return;
            MapWorld world = processor.getMapWorld();
            MapDimension dimension = world == null
                ? null
                : world.getCurrentDimension();
            // The map world's current dimension id must also match the shown dimension and have a
            // current multiworld, because that multiworld name is checked next.
            if (dimension == null
                || !info.mapDimension.equals(world.getCurrentDimensionId())
                || dimension.getCurrentMultiworld() == null) return;
            MapConnectionNode playerMap = dimension.getPlayerMapKey();
            // Skips saved maps that are neither being recorded nor the player's own; for example,
            // displayed "a" passes when recording is true, or when the player's map is also "a".
            if (!WorldMapPingVisibility.isLiveMap(
                dimension.getCurrentMultiworld(),
                processor.isCurrentMultiworldWritable(),
                playerMap == null ? null : playerMap.getMw())) return;
            // Input is captured before the waypoint check, so ping input still works on a live map
            // even when markers are hidden.
            input.capture(info, processor);
            if (markersVisible()) {
                context.dimension = info.mapDimension.identifier().toString();
            }
        }

        public void postRender(
            ElementRenderInfo info,
            XaeroBufferProvider buffers,
            MultiTextureRenderTypeRendererProvider textures,
            boolean shadow
        ) {}

        /**
         * Both the waypoints option and the render-waypoints option must be on; either one false
         * hides pings the same way it hides waypoints.
         */
        private boolean markersVisible() {
            ClientConfigManager configs = WorldMap
                .INSTANCE
                .getConfigs()
                .getClientConfigManager();
            return waypointOptionEnabled(
                configs,
                (ConfigOption<Boolean>) WorldMapProfiledConfigOptions.WAYPOINTS
            ) && waypointOptionEnabled(
                configs,
                (ConfigOption<Boolean>) WorldMapProfiledConfigOptions.RENDER_WAYPOINTS
            );
        }

        private boolean waypointOptionEnabled(
            ClientConfigManager configs,
            ConfigOption<Boolean> option
        ) {
            // With the minimap present, the manager's effective value is used, and only an exact
            // TRUE counts, so a null result means disabled.
            if (minimapInstalled) {
                return Boolean.TRUE.equals(configs.getEffective(option));
            }
            // Without the minimap, resolve server-enforced value, then profile value, then default.
            ConfigProfile profile = configs.getCurrentProfile();
            // The server-synced value is used only when a level is loaded, the option can be
            // overridden, and the profile does not ignore server enforcement; otherwise it stays
            // null and falls through.
            Boolean serverValue = Minecraft.getInstance().level != null
                && option.isOverridable()
                && !configs.shouldIgnoreServerEnforcement(profile, option)
                ? configs.getServerSynced().getEffective(option)
                : null;
            Boolean profileValue = configs.getRaw(profile, option);
            // Server, then profile, then default: server null and profile false gives false;
            // server true and profile false gives true.
            return serverValue != null
                ? serverValue
                : profileValue != null
                    ? profileValue
                    : option.getDefaultValue();
        }

        @Override
        public void renderElementShadow(
            ActivePing ping,
            boolean hovered,
            float scale,
            double partialX,
            double partialY,
            ElementRenderInfo info,
            MapElementGraphics graphics,
            XaeroBufferProvider buffers,
            MultiTextureRenderTypeRendererProvider textures
        ) {}

        @Override
        public boolean renderElement(
            ActivePing ping,
            boolean hovered,
            double depth,
            float scale,
            double partialX,
            double partialY,
            ElementRenderInfo info,
            MapElementGraphics graphics,
            XaeroBufferProvider buffers,
            MultiTextureRenderTypeRendererProvider textures
        ) {
            // This repeats Reader.isHidden, so a ping that slips through still returns false
            // without touching the pose.
            if (!ping.dimension().equals(context.dimension)
                || !PingFeature.isActive(ping)) return false;
            PoseStack pose = graphics.pose();
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            pose.pushPose();
            try {
                // Moves to the element's map position with depth as z, then scales x and y only,
                // so z stays unchanged.
                pose.translate(partialX, partialY, depth);
                pose.scale(scale * MARKER_SCALE, scale * MARKER_SCALE, 1.0F);
                // The colour is computed from wall-clock milliseconds, so it can change from frame
                // to frame.
                int color = ping.argb(System.currentTimeMillis());
                PingMapMarker.draw(graphics::fill, color);
            } finally {
                pose.popPose();
            }
            return true;
        }
    }

    /**
     * begin and end bracket each pass, and hasNext and getNext read the iterator that
     * context.begin prepares, so it is only valid between those two calls.
     */
    private static final class Provider extends ElementRenderProvider<ActivePing, PingMapContext> {
        @Override
        public void begin(ElementRenderLocation location, PingMapContext context) {
            context.begin();
        }

        @Override
        public boolean hasNext(ElementRenderLocation location, PingMapContext context) {
            return context.iterator.hasNext();
        }

        @Override
        public ActivePing getNext(ElementRenderLocation location, PingMapContext context) {
            return context.iterator.next();
        }

        @Override
        public void end(ElementRenderLocation location, PingMapContext context) {
            context.end();
        }
    }

    private static final class Reader extends ElementReader<ActivePing, PingMapContext, Renderer> {
        @Override
        public boolean isHidden(ActivePing ping, PingMapContext context) {
            // Same test as renderElement: the dimension must equal the one set in preRender, and
            // the ping must still be active.
            return !ping.dimension().equals(context.dimension)
                || !PingFeature.isActive(ping);
        }

        @Override
        public double getRenderX(ActivePing ping, PingMapContext context, float ticks) {
            // Returns world coordinates taken straight from the ping; Y is used because
            // hasYCoordinate returns true.
            return ping.position().x;
        }

        @Override
        public double getRenderY(ActivePing ping, PingMapContext context, float ticks) {
            return ping.position().y;
        }

        @Override
        public double getRenderZ(ActivePing ping, PingMapContext context, float ticks) {
            return ping.position().z;
        }

        public boolean hasYCoordinate() {
            return true;
        }

        @Override
        public float getBoxScale(ElementRenderLocation location, ActivePing ping, PingMapContext context) {
            // Matches the factor renderElement draws with.
            return MARKER_SCALE;
        }

        @Override
        public int getInteractionBoxLeft(ActivePing ping, PingMapContext context, float ticks) {
            // Both the interaction box and the render box span −6 to 6 on each axis: a 12 by 12
            // square centred on the ping.
            return -6;
        }

        @Override
        public int getInteractionBoxRight(ActivePing ping, PingMapContext context, float ticks) {
            return 6;
        }

        @Override
        public int getInteractionBoxTop(ActivePing ping, PingMapContext context, float ticks) {
            return -6;
        }

        @Override
        public int getInteractionBoxBottom(ActivePing ping, PingMapContext context, float ticks) {
            return 6;
        }

        @Override
        public int getRenderBoxLeft(ActivePing ping, PingMapContext context, float ticks) {
            return -6;
        }

        @Override
        public int getRenderBoxRight(ActivePing ping, PingMapContext context, float ticks) {
            return 6;
        }

        @Override
        public int getRenderBoxTop(ActivePing ping, PingMapContext context, float ticks) {
            return -6;
        }

        @Override
        public int getRenderBoxBottom(ActivePing ping, PingMapContext context, float ticks) {
            return 6;
        }

        @Override
        public int getLeftSideLength(ActivePing ping, Minecraft client) {
            return 6;
        }

        @Override
        public String getMenuName(ActivePing ping) {
            return ping.senderName();
        }

        @Override
        public String getFilterName(ActivePing ping) {
            return ping.senderName();
        }

        @Override
        public int getMenuTextFillLeftPadding(ActivePing ping) {
            return 0;
        }

        @Override
        public int getRightClickTitleBackgroundColor(ActivePing ping) {
            // ORing in 0xFF000000 makes the colour fully opaque; for example, 0x3366CC becomes
            // 0xFF3366CC.
            return 0xFF000000 | ping.colorRgb();
        }

        public boolean shouldScaleBoxWithOptionalScale() {
            return true;
        }

        @Override
        public boolean isInteractable(ElementRenderLocation location, ActivePing ping) {
            // Pings can't be interacted with at any render location.
            return false;
        }
    }
}
