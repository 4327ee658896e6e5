// Stand-in for the game's ResourceLocation.
package net.minecraft.resources;

public final class ResourceLocation {
    private final String text;

    /**
     * Unlike the game's, namespace and path are not validated.
     */
    public ResourceLocation(String namespace, String path) { text = namespace + ":" + path; }

    @Override
    public String toString() { return text; }
}
