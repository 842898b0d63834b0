/*
 * Exposes a resource account's FE balance to Mekanism as one extract-only energy container.
 * Amounts are converted with Mekanism's FE conversion factor, retained joules are added, and
 * results are capped at Long.MAX_VALUE. After invalidate() every read returns zero and extraction
 * yields nothing.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigDecimal;
import java.math.BigInteger;

import mekanism.api.Action;
import mekanism.api.energy.IEnergyConversionHelper;
import mekanism.api.energy.IStrictEnergyHandler;

final class ResourceStrictEnergyOutput implements IStrictEnergyHandler {
    private static final java.math.BigDecimal MAX_LONG=BigDecimal.valueOf(Long.MAX_VALUE);
    private ResourceOutputAccess port;
    ResourceStrictEnergyOutput(ResourceOutputAccess port){this.port=port;}
    void invalidate(){this.port=null;}
    private ResourceAccount account(){
        // Null when invalidated, when energy output is not allowed, when the account cannot
        // extract FE or when FE is unavailable.
        if (port==null||!port.outputAllowed(ResourceNativeType.ENERGY)) return null;
        var account=port.account();
        return account!=null&&account.canExtract(port.reference(),ResourceTypes.FE)
                &&ResourceTypes.available(ResourceTypes.FE)?account:null;
    }
    @Override public int getEnergyContainerCount(){return 1;}
    @Override public long getEnergy(int container){
        var account=container==0?account():null;
        if (account==null) return 0L;
        var raw=account.availableExact().getOrDefault(ResourceTypes.FE,BigInteger.ZERO);
        // For example, 100 FE at a factor of 2.5 plus 10 retained joules gives 260.
        return new BigDecimal(raw).multiply(conversion()).add(account.retainedEnergyJoules)
                .min(MAX_LONG).longValue();
    }
    public void setEnergy(int container,long energy){}
    @Override public long getMaxEnergy(int container){
        var account=container==0?account():null;
        return account==null?0L:BigDecimal.valueOf(port.capacity()).multiply(conversion())
                .add(account.retainedEnergyJoules).min(MAX_LONG).longValue();
    }
    public long getNeededEnergy(int container){return 0L;}
    /**
     * Returns the whole amount as the remainder, so nothing is ever accepted.
     */
    public long insertEnergy(int container,long amount,Action action){return amount;}
    @Override public long extractEnergy(int container,long amount,Action action){
        // Only container zero with a positive amount can extract; the last argument switches the
        // account to a simulated extraction.
        if (container!=0||amount<=0L) return 0L;var account=account();
        return account==null?0L:account.extractEnergyJoules(port.reference(),amount,conversion(),
                action.simulate());
    }
    private static BigDecimal conversion(){
        return BigDecimal.valueOf(IEnergyConversionHelper.INSTANCE.feConversion().getConversion());
    }
}
