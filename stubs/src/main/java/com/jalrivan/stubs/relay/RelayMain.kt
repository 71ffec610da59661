// Stand-in for the JalriVan relay server (not in the project; rebuilt from the client code).
// Command-line entry: java ... com.jalrivan.stubs.relay.RelayMainKt [port]  (default 8787).
package com.jalrivan.stubs.relay

fun main(args: Array<String>) {
    val server = RelayServer(args.firstOrNull()?.toInt() ?: 8787)
    server.start()
    println("RELAY ${server.url}")
    Thread.currentThread().join()
}
