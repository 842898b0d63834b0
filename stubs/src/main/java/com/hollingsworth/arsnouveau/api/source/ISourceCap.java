// Stand-in for Ars Nouveau's com.hollingsworth.arsnouveau.api.source.ISourceCap: a block's source (magic energy) store, only the members this mod calls.
package com.hollingsworth.arsnouveau.api.source;

public interface ISourceCap {
    boolean canAcceptSource(int source);

    boolean canProvideSource(int source);

    int getMaxExtract();

    int getMaxReceive();

    int getSource();

    int getSourceCapacity();

    void setSource(int source);

    void setMaxSource(int max);

    /** Adds up to source (only pretends to when simulate) and returns what was or would be added. */
    int receiveSource(int source, boolean simulate);

    /** Takes up to source (only pretends to when simulate) and returns what was or would be taken. */
    int extractSource(int source, boolean simulate);
}
