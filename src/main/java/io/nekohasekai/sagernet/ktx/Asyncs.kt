/*
 * Coroutine shortcuts: fire-and-forget jobs on the default, main and IO dispatchers, and a suspend
 * switch to the main thread that returns the block's result.
 */
package io.nekohasekai.sagernet.ktx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(DelicateCoroutinesApi::class)
fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Default, block = block)

@OptIn(DelicateCoroutinesApi::class)
fun runOnMainDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.Main.immediate, block = block)

@OptIn(DelicateCoroutinesApi::class)
fun runOnIoDispatcher(block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launch(Dispatchers.IO, block = block)

suspend fun <T> onMainDispatcher(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block = block)
