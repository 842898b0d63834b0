// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (an entity or the server),
// where (level and position) and with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(Component.translatable("permissions.requires.entity"));

    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final @Nullable Entity entity;
    private final @Nullable ServerLevel level;
    private final @Nullable Vec3 position;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server) {
        this(source, permissionLevel, textName, server, source instanceof Entity e ? e : null, null, null);
    }

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server,
                              @Nullable Entity entity, @Nullable ServerLevel level, @Nullable Vec3 position) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return entity != null ? entity.getDisplayName() : Component.literal(textName);
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** The level given to this source, else the entity's, else the overworld. */
    public ServerLevel getLevel() {
        if (level != null) return level;
        if (entity != null && entity.level() instanceof ServerLevel entityLevel) return entityLevel;
        return server.overworld();
    }

    /** The position given to this source, else the entity's, else the origin. */
    public Vec3 getPosition() {
        if (position != null) return position;
        return entity != null ? entity.position() : Vec3.ZERO;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    /** The same source acting as another entity (its level and position), as "execute as" does. */
    public CommandSourceStack withEntity(Entity entity) {
        String name = entity.getName().getString();
        return new CommandSourceStack(source, permissionLevel, name, server, entity, level, position);
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(source, permission, textName, server, entity, level, position);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, permissionLevel, textName, server, entity, level, position);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, permissionLevel, textName, server, entity, level, position);
    }

    /**
     * The broadcastToOps flag is ignored and the reply always goes to this source. The game also
     * relays the reply to online operators, and it skips the reply when the source does not accept
     * success messages.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        source.sendSystemMessage(message.get());
    }

    /**
     * The failure is sent unstyled and always delivered. The game colours it red and sends it only
     * when the source accepts failure messages.
     */
    public void sendFailure(Component message) {
        source.sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}
