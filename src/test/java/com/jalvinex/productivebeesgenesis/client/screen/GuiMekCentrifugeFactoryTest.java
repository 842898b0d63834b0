package com.jalvinex.productivebeesgenesis.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;

import mekanism.client.gui.element.gauge.GuiFluidGauge;
import mekanism.client.gui.element.progress.GuiProgress;

import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class GuiMekCentrifugeFactoryTest {
    @Test
    void usingAFactoryOpensTheFactoryScreenWhoseTanksWindowShowsTheLaneFluid() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:elite_mek_centrifuge_factory");
            host.onServer(() -> {
                ((IMultiFluidTankHost) host.level().getBlockEntity(ClientHost.MACHINE)).fluidOutputTank(0).setStack(new FluidStack(Fluids.WATER, 300));
                return null;
            });
            // The player right-clicks the factory: the server opens its menu and the client shows the factory screen.
            host.use(ClientHost.MACHINE);
            host.until(GuiMekCentrifugeFactory.class);
            // The menu keeps the client's tanks in step with the server's: the first lane's gauge shows its water.
            host.click(host.widget(GuiMultiFluidTanksTab.class));
            GuiFluidGauge gauge = ClientHost.find(GuiFluidGauge.class, host.widget(GuiMultiFluidTanksWindow.class).children()).getFirst();
            host.until("the lane's 300 mB of water on the client", () -> gauge.getTank().getFluidAmount() == 300
                    && gauge.getTank().getFluid().is(Fluids.WATER));
        }
    }

    /** Mekanism Extras is installed in the "client-ae2" JVM. */
    @Test
    @Tag("client-ae2")
    void usingAnExtrasFactoryOpensTheFactoryScreenAtItsHighTierWidthWithItsTanksTab() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:infinite_mek_centrifuge_factory");
            host.use(ClientHost.MACHINE);
            GuiMekCentrifugeFactory screen = host.until(GuiMekCentrifugeFactory.class);
            // All 17 process columns fit: 27 + 17 * 19 + 12 pixels wide, one progress bar each.
            assertEquals(362, screen.getXSize());
            assertEquals(17, host.widgets(GuiProgress.class).size());
            host.click(host.widget(GuiMultiFluidTanksTab.class));
            host.widget(GuiMultiFluidTanksWindow.class);
        }
    }
}
