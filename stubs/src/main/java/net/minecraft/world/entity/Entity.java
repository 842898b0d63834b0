// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in a level with a type, a UUID and a position
// (no physics or AI here).
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.capabilities.EntityCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Entity extends AttachmentHolder implements CommandSource, SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean noGravity;
    private float yRot;
    private float xRot;
    private float bbWidth;
    private float bbHeight;
    protected final SynchedEntityData entityData;

    /** Builds the synched data from what {@link #defineSynchedData} declares. */
    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        refreshDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /** The entity's number, unique while the game runs (not saved). */
    public int getId() {
        return id;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 point) {
        return distanceToSqr(point.x, point.y, point.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    /** Takes the size from the entity type again. */
    public void refreshDimensions() {
        this.bbWidth = type.getWidth();
        this.bbHeight = type.getHeight();
    }

    public float getBbWidth() {
        return bbWidth;
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** Whether the entity is drawn invisible; nothing in the host makes an entity invisible. */
    public boolean isInvisible() {
        // Always false here, whereas Minecraft reads the invisible flag from the entity's synched
        // data.
        return false;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        // Only sets the flag, whereas Minecraft also records the removal reason and tells the
        // level's entity callback that the entity is gone.
        removed = true;
    }

    /** One game tick of the entity; nothing moves here. */
    public void tick() {
    }

    public Component getTypeName() {
        return type.getDescription();
    }

    public Component getName() {
        // There is no custom name here, whereas Minecraft returns the custom name when one is set
        // and the type name otherwise.
        return getTypeName();
    }

    public Component getDisplayName() {
        // Returns the bare name, whereas Minecraft adds team formatting, an entity hover event and
        // the UUID as click insertion.
        return getName();
    }

    /** Entities other than players ignore messages. */
    @Override
    public void sendSystemMessage(Component message) {
    }

    @Nullable
    public <T> T getCapability(EntityCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    @Nullable
    public <T, C> T getCapability(EntityCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }

    /** Position, UUID, attachments and the subclass data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Pos is a compound of x, y and z here, whereas Minecraft writes it as a list of three
        // doubles and also saves motion, rotation and other state left out here.
        CompoundTag position = new CompoundTag();
        position.putDouble("x", x);
        position.putDouble("y", y);
        position.putDouble("z", z);
        tag.put("Pos", position);
        tag.putUUID("UUID", uuid);
        if (level != null) {
            CompoundTag attachments = serializeAttachments(level.registryAccess());
            if (attachments != null) tag.put(ATTACHMENTS_NBT_KEY, attachments);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.contains("Pos")) {
            CompoundTag position = tag.getCompound("Pos");
            setPos(position.getDouble("x"), position.getDouble("y"), position.getDouble("z"));
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (level != null && tag.contains(ATTACHMENTS_NBT_KEY)) deserializeAttachments(level.registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + uuid + ", " + x + ", " + y + ", " + z + "]";
    }
}
