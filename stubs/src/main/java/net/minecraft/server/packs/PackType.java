// Stand-in for Minecraft's net.minecraft.server.packs.PackType: resource packs (assets/) or data packs (data/).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
