// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a core shader program. Constructing one reads its program definition (shaders/core/<name>.json) and fails like the game when it is missing; nothing is compiled without GL.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = vertexFormat;
        ResourceLocation definition = shaderLocation.withPath("shaders/core/" + shaderLocation.getPath() + ".json");
        Resource resource = provider.getResource(definition)
                .orElseThrow(() -> new FileNotFoundException(definition.toString()));
        JsonObject program;
        try (Reader reader = resource.openAsReader()) {
            program = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IOException("Invalid shader definition " + definition, exception);
        }
        for (String stage : new String[] {"vertex", "fragment"}) {
            if (!program.has(stage)) throw new IOException("Shader " + definition + " names no " + stage + " program");
            String extension = stage.equals("vertex") ? ".vsh" : ".fsh";
            ResourceLocation source = ResourceLocation.parse(program.get(stage).getAsString());
            ResourceLocation file = source.withPath("shaders/core/" + source.getPath() + extension);
            if (provider.getResource(file).isEmpty()) throw new FileNotFoundException(file.toString());
        }
    }

    public String getName() {
        return name;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    /** Binds the program and its uniforms; nothing to bind without GL. */
    public void apply() {}

    /** Unbinds the program's samplers; nothing to unbind without GL. */
    public void clear() {}

    @Override
    public void close() {}
}
