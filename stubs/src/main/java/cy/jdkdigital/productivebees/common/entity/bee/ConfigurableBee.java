// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee: a bee whose kind comes from loaded bee data, only the members this mod calls.
package cy.jdkdigital.productivebees.common.entity.bee;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ConfigurableBee extends ProductiveBee {
    /** The bee type id as a string, e.g. "productivebees:diamond". */
    public static final EntityDataAccessor<String> TYPE = SynchedEntityData.defineId(ConfigurableBee.class, EntityDataSerializers.STRING);

    public ConfigurableBee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TYPE, "productivebees:configurable_bee");
    }

    /** The bee type id, e.g. "productivebees:diamond"; saved as "type". */
    @Override
    public ResourceLocation getBeeType() {
        return ResourceLocation.parse(getEntityData().get(TYPE));
    }

    public void setBeeType(String type) {
        getEntityData().set(TYPE, type);
    }

    public void setBeeType(ResourceLocation type) {
        setBeeType(type.toString());
    }

    /** The loaded data of this bee's type, or null when the type is not loaded. */
    public @Nullable CompoundTag getNBTData() {
        return BeeReloadListener.INSTANCE.getData(getBeeType());
    }

    private CompoundTag data() {
        CompoundTag data = getNBTData();
        return data == null ? new CompoundTag() : data;
    }

    /** The bee data's "renderer" model name ("" for the default model). */
    @Override
    public String getRenderer() {
        return data().getString("renderer");
    }

    public boolean hasBeeTexture() {
        return data().contains("beeTexture");
    }

    /** The bee data's "beeTexture" (a texture path without ".png"). */
    public String getBeeTexture() {
        return data().getString("beeTexture");
    }

    /** True when the bee data gives colours ("primaryColor") rather than a fixed texture. */
    public boolean isColored() {
        return data().contains("primaryColor");
    }

    /** The ARGB colour of a body layer: layer 0 the bee data's "primaryColor", others its "secondaryColor". */
    public int getColor(int layer, float partialTicks) {
        return color(layer == 0 ? "primaryColor" : "secondaryColor");
    }

    /** The ARGB colour of the bee data's "tertiaryColor". */
    public int getTertiaryColor(float partialTicks) {
        return color("tertiaryColor");
    }

    /** The ARGB colour of the bee's particles, the bee data's "particleColor". */
    public int getParticleColor() {
        return color("particleColor");
    }

    /** A "#RRGGBB" colour of the bee data as opaque ARGB; opaque white when unset or not a colour. */
    private int color(String key) {
        String value = data().getString(key);
        if (!value.startsWith("#")) return 0xFFFFFFFF;
        try {
            return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
        } catch (NumberFormatException e) {
            return 0xFFFFFFFF;
        }
    }

    /** The bee data's "size" scale, 1 when unset. */
    public float getSizeModifier() {
        CompoundTag data = data();
        return data.contains("size") ? data.getFloat("size") : 1F;
    }

    /** True when the bee data sets "selfbreed". */
    public boolean canSelfBreed() {
        return data().getBoolean("selfbreed");
    }

    /** Whether the block at pos is one of this bee's flowers. */
    public boolean isFlowerValid(BlockPos pos) {
        return isFlowerBlock(level().getBlockState(pos));
    }

    /**
     * The bee data's "flowerBlock" (a block id) or "flowerTag" (a block tag id) names the flowers;
     * without either the bee takes #minecraft:flowers.
     */
    public boolean isFlowerBlock(BlockState state) {
        CompoundTag data = data();
        if (data.contains("flowerBlock")) return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString().equals(data.getString("flowerBlock"));
        String tag = data.contains("flowerTag") ? data.getString("flowerTag") : "minecraft:flowers";
        return state.is(TagKey.create(Registries.BLOCK, ResourceLocation.parse(tag)));
    }

    /** True when the stack is the bee data's "flowerItem". */
    public boolean isFlowerItem(ItemStack stack) {
        CompoundTag data = data();
        return data.contains("flowerItem") && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(data.getString("flowerItem"));
    }

    /** The bee data's "breedingItem", else #minecraft:flowers. */
    public Ingredient getBreedingIngredient() {
        CompoundTag data = data();
        ResourceLocation item = data.contains("breedingItem") ? ResourceLocation.tryParse(data.getString("breedingItem")) : null;
        if (item != null && BuiltInRegistries.ITEM.containsKey(item)) return Ingredient.of(BuiltInRegistries.ITEM.get(item));
        return Ingredient.of(ItemTags.create(ResourceLocation.withDefaultNamespace("flowers")));
    }

    /** The bee's tick (no AI here). */
    @Override
    public void tick() {
        super.tick();
    }

    /** The name of the bee's type: the bee data's "name", else the name key of the bee data's id (of the type id when the type has no data). */
    @Override
    public Component getTypeName() {
        CompoundTag data = getNBTData();
        if (data != null && data.contains("name")) return Component.literal(data.getString("name"));
        ResourceLocation type = data != null ? ResourceLocation.parse(data.getString("id")) : getBeeType();
        return Component.translatable(nameKey(type));
    }

    /** A configurable bee type's name key, whatever its namespace: "ns:ruby" and "ns:ruby_bee" name "entity.productivebees.ruby_bee". */
    public static String nameKey(ResourceLocation type) {
        return "entity.productivebees." + type.getPath().replace("_bee", "") + "_bee";
    }

    /** After pollinating; the world changes bees make on the way are the absent engine's part. */
    public void postPollinate() {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("type", getBeeType().toString());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("type")) setBeeType(tag.getString("type"));
    }
}
