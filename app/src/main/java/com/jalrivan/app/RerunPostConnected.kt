/*
 * Asks the container to run its post-connection work again.
 */
package com.jalrivan.app

suspend fun rerunPostConnected(container: AppContainer) {
    container.rerunPostConnectedWork()
}
