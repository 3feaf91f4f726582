package r3

import io.nekohasekai.libbox.CommandServerHandler

class PlatformHandler : CommandServerHandler
