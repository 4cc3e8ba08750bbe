/*
 * A closeable session that runs a block as a suspending call and can be cancelled.
 */
package io.nekohasekai.sagernet.bg.proto;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public interface SpeedTestNodeSession extends AutoCloseable {

    Object run(Function1 block, Continuation continuation);

    void cancel();
}
