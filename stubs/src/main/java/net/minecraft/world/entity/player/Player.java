// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player entity on either side, with its profile,
// inventory and open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final double DEFAULT_BLOCK_INTERACTION_RANGE = 4.5;
    public static final float DEFAULT_EYE_HEIGHT = 1.62F;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    /** The menu the player has open; the inventory menu when none is. */
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    /** Whether the player may change blocks (not in adventure or spectator mode). */
    public boolean mayBuild() {
        return !isSpectator();
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.getFirst();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    /** Shows a message on the player's screen (the action bar when {@code actionBar}); nothing on its own. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public double getEyeY() {
        return getY() + DEFAULT_EYE_HEIGHT;
    }

    public double blockInteractionRange() {
        return isCreative() ? 5.0 : DEFAULT_BLOCK_INTERACTION_RANGE;
    }

    /** Whether the block's cube lies within reach of the eyes, widened by {@code buffer}. */
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double reach = blockInteractionRange() + buffer;
        double dx = Math.max(Math.max(pos.getX() - getX(), 0), getX() - (pos.getX() + 1));
        double dy = Math.max(Math.max(pos.getY() - getEyeY(), 0), getEyeY() - (pos.getY() + 1));
        double dz = Math.max(Math.max(pos.getZ() - getZ(), 0), getZ() - (pos.getZ() + 1));
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /** Closes the open menu and goes back to the inventory menu. */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
