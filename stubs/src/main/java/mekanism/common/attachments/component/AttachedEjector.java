// Stand-in for Mekanism's mekanism.common.attachments.component.AttachedEjector: a machine item's saved ejector settings, only the members this mod calls.
package mekanism.common.attachments.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record AttachedEjector(boolean strictInput) {

    public static final Codec<AttachedEjector> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("strict_input").forGetter(AttachedEjector::strictInput)
    ).apply(instance, AttachedEjector::new));
}
