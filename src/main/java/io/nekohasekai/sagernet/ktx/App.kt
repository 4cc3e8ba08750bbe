/*
 * The application as a Context, for code that runs outside any component.
 */
package io.nekohasekai.sagernet.ktx

import io.nekohasekai.sagernet.SagerNet

val app: SagerNet get() = SagerNet.application
