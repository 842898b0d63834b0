// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterShadersEvent: mod-bus event where mods add core shaders while the client loads its shaders.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;
    private final BiConsumer<ShaderInstance, Consumer<ShaderInstance>> registry;

    /** registry receives each shader with the callback the client runs once the shader is in use. */
    public RegisterShadersEvent(ResourceProvider resourceProvider, BiConsumer<ShaderInstance, Consumer<ShaderInstance>> registry) {
        this.resourceProvider = resourceProvider;
        this.registry = registry;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        registry.accept(shader, onLoaded);
    }
}
