/*
 * Reruns the post-connection work by delegating to the container's rerun routine.
 */
package com.jalrivan.app

suspend fun runPostConnectedWork(container: AppContainer) {
    container.rerunPostConnectedWork()
}
