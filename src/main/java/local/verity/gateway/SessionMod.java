package local.verity.gateway;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod("verity_gateway")
public final class SessionMod {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue LOCAL_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<String> LOCAL_URL;
    public static final ForgeConfigSpec.ConfigValue<String> CREDENTIALS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // This flag has effect only on a dedicated server, as checked in ServerSessions.enabled().
        ENABLED = b.comment("Enable session issuance on a dedicated Forge server. Never synced to clients.")
                .define("serverSessionsEnabled", false);
        CREDENTIALS = b.comment("Private JSON file with gateway_url, server_id and admin_token. Relative to game folder.")
                .define("serverCredentialsFile", "config/verity-gateway-server-private.json");
        LOCAL_ENABLED = b.comment("Owner-only opt-in for a local gateway. Does not grant access to a remote server.")
                .define("allowLocalGateway", false);
        // The default points at loopback over HTTP, which validBase allows only on loopback hosts.
        LOCAL_URL = b.define("localGatewayUrl", "http://127.0.0.1:8880/v1");
        SPEC = b.build();
    }

    public SessionMod() {
        // A COMMON config so the same file serves client and dedicated server.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "verity-gateway-common.toml");
        // Packets are registered in the constructor so both sides have the channel before any
        // connection.
        SessionNetwork.init();
    }
}
