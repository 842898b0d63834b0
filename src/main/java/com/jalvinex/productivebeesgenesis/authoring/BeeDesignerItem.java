package com.jalvinex.productivebeesgenesis.authoring;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The bee designer. Using it in creative mode opens a designer session on the server; the
 * session lasts while the item stays in hand.
 */
public final class BeeDesignerItem extends Item {
    public BeeDesignerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isCreative()) return InteractionResultHolder.fail(stack);
        if (player instanceof ServerPlayer serverPlayer) BeeDesignerServer.open(serverPlayer);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
