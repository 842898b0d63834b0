// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: the tick profiler; this host records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};

    default void startTick() {}

    default void endTick() {}

    default void push(String name) {}

    default void pop() {}

    default void popPush(String name) {}
}
