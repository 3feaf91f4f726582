/*
 * An empty implementation of libbox's CommandServerHandler, usable as the handler that a
 * CommandServer requires.
 */
package com.ty.flutter_singbox

import io.nekohasekai.libbox.CommandServerHandler

class PlatformHandler : CommandServerHandler
