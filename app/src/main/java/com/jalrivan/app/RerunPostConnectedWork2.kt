/*
 * Suspending wrapper that hands off to the container's rerunPostConnectedWork.
 */
package com.jalrivan.app

private suspend fun rerunPostConnectedWork2(container: AppContainer) {
    container.rerunPostConnectedWork()
}
