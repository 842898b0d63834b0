package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.client.ClientHost;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class GuiMekCentrifugeFactoryTest {
    @Test
    void usingAFactoryOpensTheFactoryScreen() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:elite_mek_centrifuge_factory");
            // The player right-clicks the factory: the server opens its menu and the client shows the factory screen.
            host.use(ClientHost.MACHINE);
            host.until(GuiMekCentrifugeFactory.class);
        }
    }
}
