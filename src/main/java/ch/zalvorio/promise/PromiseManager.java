/*
 * Supplies a local executor; promises, deferreds and factories all expose one through getManager.
 */
package ch.zalvorio.promise;

import java.util.concurrent.Executor;

public interface PromiseManager {

    Executor getLocalExecutor();
}
