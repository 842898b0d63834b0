// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.WorldCoordinates: three coordinates, each
// absolute or relative to the source ("~", "~2").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) implements Coordinates {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(Component.translatable("argument.pos3d.incomplete"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(Component.translatable("argument.pos.missing.int"));

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    /** Three whole-number coordinates (block positions), separated by spaces. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        return new WorldCoordinates(x, y, WorldCoordinate.parseInt(reader));
    }

    /** One coordinate: a number, or "~" with an optional offset from the source. */
    public record WorldCoordinate(boolean relative, double value) {
        public double get(double origin) {
            return relative ? value + origin : value;
        }

        public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') {
                if (relative) return new WorldCoordinate(true, 0);
                throw ERROR_EXPECTED_INT.createWithContext(reader);
            }
            // A relative offset is read as an int here, so "~0.5" fails; Minecraft's
            // WorldCoordinate reads the offset after "~" as a double, and it rejects a leading "^"
            // with a mixed-type error where this stub gives Brigadier's expected-integer error.
            return new WorldCoordinate(relative, reader.readInt());
        }
    }
}
