/*
 * Runs submitted tasks one at a time, in submission order, on a single daemon thread named
 * ai-write-history.
 */
package com.braberia.speedkeyboard.ai

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AiWriteHistoryIo : Executor { private val queue = Executors.newSingleThreadExecutor { Thread(it, "ai-write-history").apply { isDaemon = true } }; override fun execute(command: Runnable) { queue.execute(command) } }
