package com.jalvinex.productivebeesgenesis.mek;

/**
 * A centrifuge factory whose PB processing is delegated to a {@link PbRecipeProcessor} and a
 * {@link FactoryPbContextDelegate}.
 */
public interface IFactoryPbDelegateAccess extends PbRecipeContext, IMekCentrifugeTile {
    @Override
    PbRecipeProcessor productivebeesgenesis$getPbProcessor();

    FactoryPbContextDelegate productivebeesgenesis$getDelegate();

    /** Hook run before a process is shown as working; factories without per-process state ignore it. */
    default void productivebeesgenesis$onProcessActivated(int process) {
    }

    /** Hook run before a process is shown as idle. */
    default void productivebeesgenesis$onProcessDeactivated(int process) {
    }
}
