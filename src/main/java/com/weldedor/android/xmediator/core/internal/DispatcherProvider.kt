/*
 * Hands out the main and IO coroutine dispatchers, each looked up only on its first read.
 */
package com.weldedor.android.xmediator.core.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DispatcherProvider {
    val main: Lazy<CoroutineDispatcher> = lazy { Dispatchers.Main }
    val io: Lazy<CoroutineDispatcher> = lazy { Dispatchers.IO }
}
