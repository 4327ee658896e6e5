// Stand-in for the companion brain's settings: no key is set here, so no provider is active.
package com.toast5.veritybrain.config;

public final class BrainConfig {
    public static volatile String geminiApiKey = "";

    public static boolean hasGeminiKey() { return !geminiApiKey.isBlank(); }

    public static AiProvider activeProvider() { return hasGeminiKey() ? AiProvider.GEMINI : null; }
}
