package com.jalvinex.productivebeesgenesis.apiary;

/**
 * The upgrade and routing settings one production batch runs with, taken at once so the batch
 * sees a single consistent set. Compared by value to tell whether a prepared plan is still valid.
 */
record ApiaryBatchUpgradeSnapshot(
        float productivityMultiplier,
        boolean hasCombBlockUpgrade,
        int geneSamplerCount,
        boolean geneTypeOnly,
        boolean geneFullPurity,
        boolean discardUselessByproducts,
        boolean essenceConversion,
        boolean directAeOutputEnabled,
        boolean directContainerOutputEnabled,
        boolean centrifugeDirectTransferEnabled) {

    static ApiaryBatchUpgradeSnapshot capture(TileEntityMekApiary tile, ApiaryUpgradeHandler upgrades) {
        return new ApiaryBatchUpgradeSnapshot(
                upgrades.getProductivityMultiplier(),
                upgrades.hasCombBlockUpgrade(),
                upgrades.getGeneSamplerCount(),
                tile.getPbUpgradeInstalledCount(PbUpgradeType.GENE_TYPE_ONLY) > 0,
                tile.getPbUpgradeInstalledCount(PbUpgradeType.GENE_FULL_PURITY) > 0,
                tile.getPbUpgradeInstalledCount(PbUpgradeType.USELESS_BYPRODUCT) > 0,
                tile.getPbUpgradeInstalledCount(PbUpgradeType.ESSENCE_CONVERSION) > 0,
                tile.isDirectAeOutputEnabled(),
                tile.isDirectContainerOutputEnabled(),
                tile.isCentrifugeDirectTransferEnabled());
    }
}
