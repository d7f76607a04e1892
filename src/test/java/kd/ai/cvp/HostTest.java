/*
 * Base for tests that need the host: it boots it once before the tests of each subclass run.
 */
package kd.ai.cvp;

import org.junit.jupiter.api.BeforeAll;

import stubs.host.Main;

/** Jobs' tests run on the stand-in platform as the example program boots it (in-memory state). */
public abstract class HostTest {

    @BeforeAll
    static void bootHost() throws Exception {
        Main.boot(null);
    }
}
